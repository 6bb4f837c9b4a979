// Stands in for github.ankushsachdeva.emojicon.EmojiconGridView of the emojicon library (not served
// by any registry here): the emoji page of EmojiconsPopup, a grid of a few Unicode emoji built in
// code; tapping one hands it to the popup's OnEmojiconClickedListener.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * Shows one fixed grid of 24 emoji and passes a tap straight to the popup's listener, where the
 * library's grid shows one emoji category and also adds the tapped emoji to its recents list,
 * which this stub lacks.
 */
public class EmojiconGridView {

    private static final int[] CODE_POINTS = {0x1F600, 0x1F602, 0x1F60A, 0x1F60D, 0x1F618, 0x1F609, 0x1F60E,
            0x1F622, 0x1F62D, 0x1F621, 0x1F631, 0x1F914, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x2764, 0x1F389,
            0x1F525, 0x2728, 0x1F339, 0x2600, 0x1F382, 0x1F44B};

    public final View rootView;

    public EmojiconGridView(Context context, final EmojiconsPopup popup) {
        final Emojicon[] emojicons = new Emojicon[CODE_POINTS.length];
        for (int i = 0; i < CODE_POINTS.length; i++) {
            emojicons[i] = new Emojicon(new String(Character.toChars(CODE_POINTS[i])));
        }
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics()));
        grid.setAdapter(new ArrayAdapter<Emojicon>(context, 0, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView != null ? (TextView) convertView : new TextView(getContext());
                view.setGravity(Gravity.CENTER);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                view.setText(getItem(position).getEmoji());
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (popup.onEmojiconClickedListener != null) {
                    popup.onEmojiconClickedListener.onEmojiconClicked(emojicons[position]);
                }
            }
        });
        rootView = grid;
    }

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
