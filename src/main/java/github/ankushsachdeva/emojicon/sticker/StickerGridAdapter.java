package github.ankushsachdeva.emojicon.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import github.ankushsachdeva.emojicon.R;

import java.util.List;

class StickerGridAdapter extends ArrayAdapter<String> {


    /**
     * Decodes to RGB_565, which drops alpha and uses half the memory per pixel of ARGB_8888, and
     * caches in memory only, never on disk.
     */
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    /**
     * Height in pixels given to each loaded cell; 45 stays when the screen density matches none of
     * the constructor's cases.
     */
    private float actualScale = 45f;
    /**
     * One third of the screen width in pixels, matching the three grid columns; for example, 1080
     * px gives 360.
     */
    private float cellWidth;
    private float[] dimen;
    private StickersGridView.OnStickerClickedListener stickerClickedListener;
    private Context mContext;
    private String stickerPath;

    public void setStickerClickListener(StickersGridView.OnStickerClickedListener onStickerClickListener) {
        stickerClickedListener = onStickerClickListener;
    }

    public StickerGridAdapter(Context context, List<String> data, String stickerPath) {
        super(context, R.layout.sticker_item, data);
        this.displayOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true).cacheOnDisk(false).build();
        imageLoader = ImageLoader.getInstance();
        cellWidth = context.getResources().getDisplayMetrics().widthPixels / 3.0f;
        mContext = context;
        this.stickerPath = stickerPath;

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        // Densities are matched exactly, except the range 230 to 245, so 240 dpi gives 156 while
        // 400 dpi keeps the default 45.
        if (metrics.densityDpi == 160) {
            actualScale = 60f;
        } else if (metrics.densityDpi >= 230 && metrics.densityDpi <= 245) {
            actualScale = 156f;
        } else if (metrics.densityDpi == 560) {
            actualScale = 420f;
        } else if (metrics.densityDpi == 320) {
            actualScale = 228f;
        } else if (metrics.densityDpi == 420) {
            actualScale = 295f;
        } else if (metrics.densityDpi == 480) {
            actualScale = 315f;
        } else if (metrics.densityDpi == 640) {
            actualScale = 590f;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.sticker_item, null);
            ViewHolder holder = new ViewHolder();
            holder.stickerImage = (ImageView) convertView.findViewById(R.id.sticker_image);
            convertView.setTag(holder);
        }
        // getItem gives the bare image name, so a package path of files/cat/pkg/ and an item a.png
        // give files/cat/pkg/a.png.
        String path = stickerPath + getItem(position);
        Log.d("EmojiLib", "Emoji processing:: " + path);

        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if (path.startsWith("files")) {
            path = "assets://" + path;
        } else if (path.contains(mContext.getFilesDir().toString()) && !path.startsWith("file://")) {
            path = "file://" + path;
        }

        // Clears the image left by a recycled cell so the old sticker is not shown while the new
        // one loads.
        viewHolder.stickerImage.setImageBitmap(null);
        // Set before loading, as a cached image completes at once. A load for a sticker this view
        // no longer shows is dropped when it completes.
        viewHolder.path = path;
        imageLoader.loadImage(path, displayOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                Log.d("EmoticonsGridAdapter", "Failed " + s);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                if (!s.equals(viewHolder.path))
                    return;
                try {
                    final ImageView stickerImage = viewHolder.stickerImage;
                    // dimen[0] is actualScale itself, so the cell becomes cellWidth wide and
                    // actualScale tall, for example 360 by 228 on a 1080 px, 320 dpi screen; the
                    // aspect ratio only affects dimen[1], which is not read here.
                    dimen = StickerHelper.getScaledDimension(bitmap.getWidth(), bitmap.getHeight(), actualScale);
                    stickerImage.getLayoutParams().width = (int) cellWidth;
                    stickerImage.getLayoutParams().height = (int) dimen[0];
                    stickerImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
        // The listener is set again on each bind so a recycled cell reports its current position;
        // it passes the bare image name, not the URI, and needs setStickerClickListener to have
        // been called first, since it is used without a null check.
        viewHolder.stickerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stickerClickedListener.onStickerClicked(getItem(position));
            }
        });
        return convertView;
    }

    /**
     * Kept in each cell's tag so recycled views skip findViewById; path records the URI the cell
     * currently expects.
     */
    class ViewHolder {
        ImageView stickerImage;
        String path;
    }
}
