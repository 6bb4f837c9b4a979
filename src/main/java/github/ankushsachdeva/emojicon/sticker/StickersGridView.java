/*
 * Builds the grid view for one sticker package and forwards sticker taps to the popup. The grid
 * adapter receives the package's image names and path. A tapped name is prefixed with the package
 * ID and a pipe before it reaches the popup's listener.
 */
package github.ankushsachdeva.emojicon.sticker;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.R;

public class StickersGridView {
    public View rootView;
    EmojiconsPopup emojiconsPopup;

    StickerPackage stickerPackage;

    public StickersGridView(Context context, StickerPackage seletedStickerProduct, final EmojiconsPopup popup) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        emojiconsPopup = popup;
        rootView = inflater.inflate(R.layout.sticker_grid, null);
        GridView stickerGridView = (GridView) rootView.findViewById(R.id.stickerGridView);
        stickerPackage = seletedStickerProduct;
        StickerGridAdapter adapter = new StickerGridAdapter(context, stickerPackage.stickersList, stickerPackage.packagePath);
        adapter.setStickerClickListener(new OnStickerClickedListener() {

            @Override
            public void onStickerClicked(String path) {
                Log.d("StickerGridView", "Selected Sticker:: " + path);
                // The popup's listener is read on every tap, so one set after this grid is built
                // still receives taps, and with none set the tap is only logged. For package pk1
                // and image a.png, the listener receives pk1|a.png.
                if(emojiconsPopup.onStickerClickedListener != null){
                    path = stickerPackage.packageID+"|"+path;
                    emojiconsPopup.onStickerClickedListener.onStickerClicked(path);
                }

            }
        });

        // Three columns, matching the adapter's cell width of one third of the screen.
        stickerGridView.setNumColumns(StickerHelper.COLUMNS_COUNT);
        stickerGridView.setAdapter(adapter);
    }

    public interface OnStickerClickedListener {
        void onStickerClicked(String path);
    }
}
