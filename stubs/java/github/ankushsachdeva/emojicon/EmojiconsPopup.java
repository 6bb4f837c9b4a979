// Stands in for github.ankushsachdeva.emojicon.EmojiconsPopup of the emojicon library (not served by
// any registry here; its sticker part is in src/main/java). A small working replacement built in
// code: a popup over the soft keyboard's place with a page area, and below it an emoji tab, one tab
// per sticker package of StickerHelper (each opening a StickersGridView, which reports taps to
// onStickerClickedListener as "<packageID>|<file>") and a backspace button.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.sticker.StickerHelper;
import github.ankushsachdeva.emojicon.sticker.StickersGridView;

/**
 * Holds a single page of fixed emoji beside the sticker pages, where the library's popup pages
 * through several emoji categories and a recents page; sticker pages are built on the first choice
 * of their tab and cached by position in stickerPages.
 */
public class EmojiconsPopup extends PopupWindow {

    /** Called by StickersGridView with "<packageID>|<file>" when a sticker is tapped. */
    public StickersGridView.OnStickerClickedListener onStickerClickedListener;
    EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;

    private final View rootView;
    private final Context context;
    private final FrameLayout pages;
    private final View emojiPage;
    private final SparseArray<View> stickerPages = new SparseArray<View>();
    private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
    private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
    private boolean keyBoardOpen;
    private boolean pendingOpen;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        this.context = context;

        pages = new FrameLayout(context);
        emojiPage = new EmojiconGridView(context, this).rootView;
        showPage(emojiPage);

        LinearLayout stickerTabs = new LinearLayout(context);
        stickerTabs.setId(R.id.stickers_tab);
        HorizontalScrollView stickerTabsScroll = new HorizontalScrollView(context);
        stickerTabsScroll.addView(stickerTabs);
        TextView emojiTab = newTab(new String(Character.toChars(0x1F600)), "emoji");
        emojiTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(emojiPage);
            }
        });
        TextView backspace = newTab("\u232B", "backspace");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEmojiconBackspaceClickedListener != null) {
                    onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(emojiTab);
        bar.addView(stickerTabsScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(backspace);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFF2F2F2);
        content.addView(pages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(content);

        final StickerHelper stickerHelper = StickerHelper.getInstance();
        if (stickerHelper.getData().isEmpty()) {
            stickerHelper.loadStickersModel(context);
        }
        stickerHelper.populateStickersHeader(content);
        stickerHelper.setPackageChangeListener(new StickerHelper.OnPackageChangeListener() {
            @Override
            public void OnPackageChanged(int position) {
                if (stickerPages.get(position) == null) {
                    stickerPages.put(position, new StickersGridView(EmojiconsPopup.this.context,
                            stickerHelper.getData().get(position), EmojiconsPopup.this).rootView);
                }
                showPage(stickerPages.get(position));
            }
        });

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(dp(250));
    }

    /**
     * Watches the root view's visible frame: a gap of more than 100 dp below it is the soft
     * keyboard, whose height the popup takes and which is reported to the open/close listener.
     */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int keyboardHeight = rootView.getRootView().getHeight() - visible.bottom;
                // The gap here is measured against 100 dp and keeps the status bar in it, whereas
                // the library takes off the status bar height and compares the rest against 100
                // pixels.
                if (keyboardHeight > dp(100)) {
                    setHeight(keyboardHeight);
                    if (!keyBoardOpen) {
                        keyBoardOpen = true;
                        if (onSoftKeyboardOpenCloseListener != null) {
                            onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyboardHeight);
                        }
                    }
                    if (pendingOpen) {
                        showAtBottom();
                    }
                } else if (keyBoardOpen) {
                    keyBoardOpen = false;
                    if (onSoftKeyboardOpenCloseListener != null) {
                        onSoftKeyboardOpenCloseListener.onKeyboardClose();
                    }
                }
            }
        });
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        onEmojiconClickedListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        onEmojiconBackspaceClickedListener = listener;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        onSoftKeyboardOpenCloseListener = listener;
    }

    public boolean isKeyBoardOpen() {
        return keyBoardOpen;
    }

    public void showAtBottom() {
        pendingOpen = false;
        if (!isShowing()) {
            showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Shows the popup once the soft keyboard is open; if no keyboard has opened within half a
     * second (a hardware keyboard, or none at all), it is shown at its own height.
     */
    public void showAtBottomPending() {
        if (isKeyBoardOpen()) {
            showAtBottom();
            return;
        }
        pendingOpen = true;
        // This half-second fallback exists only in the stub; the library's showAtBottomPending
        // just sets pendingOpen and waits for a keyboard to open.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingOpen) {
                    showAtBottom();
                }
            }
        }, 500);
    }

    /**
     * The library's dismiss also saves the recent emoji, while this stub keeps no recents and only
     * clears pendingOpen so that a later keyboard opening does not show the popup.
     */
    @Override
    public void dismiss() {
        pendingOpen = false;
        super.dismiss();
    }

    private void showPage(View page) {
        pages.removeAllViews();
        pages.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private TextView newTab(String text, String description) {
        TextView tab = new TextView(context);
        tab.setText(text);
        tab.setContentDescription(description);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        tab.setPadding(dp(12), dp(6), dp(12), dp(6));
        return tab;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }
}
