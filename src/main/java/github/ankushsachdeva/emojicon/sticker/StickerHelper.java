/*
 * Holds the process-wide list of sticker packages read from the app's assets and builds the row of
 * package icons used to switch between them. loadStickersModel walks the asset folder tree, parses
 * each package's JSON descriptor and appends packages that are not already listed.
 * populateStickersHeader must run after it, since it creates one icon per listed package and keeps
 * the container it fills. Icon clicks and setSelectedCategory move the highlight within that
 * container and report the index to the package change listener. getScaledDimension sizes a bitmap
 * for the grid adapter.
 */
package github.ankushsachdeva.emojicon.sticker;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import github.ankushsachdeva.emojicon.R;
import github.ankushsachdeva.emojicon.utils.ImageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerHelper {
    public static final int COLUMNS_COUNT = 3;
    /**
     * Created lazily by getInstance; the lock and the second null check keep two threads from each
     * creating an instance.
     */
    private static StickerHelper instance;
    private final String STICKER_PATH = "files";
    public static final String BASE_STICKER_PATH = "assets://files/stickers/";

    /**
     * Shared with every caller of getData; entries are appended in load order and never removed
     * here, and list order is the icon order in the header.
     */
    private List<StickerPackage> stickerPackageList = new ArrayList<StickerPackage>();
    private LinearLayout categoryContainer;
    private OnPackageChangeListener onPackageChangeListener;
    /**
     * Index of the highlighted icon; populateStickersHeader resets it to 0, and
     * setSelectedCategory reads it to clear the old highlight.
     */
    int selectedCategoryIndex = 0;

    private StickerHelper() {
    }

    public static StickerHelper getInstance() {
        if (instance == null) {
            synchronized (StickerHelper.class) {
                if (instance == null) {
                    instance = new StickerHelper();
                }
            }
        }
        return instance;
    }

    public List<StickerPackage> getData() {
        return stickerPackageList;
    }

    /**
     * Expects the layout files/<category>/<package>/<package>.json, with each JSON named after its
     * own folder. isCompleted is overwritten for each package, so the result is that of the last
     * descriptor parsed; it stays false when no package folders exist and becomes false on any
     * read error, which also stops the walk.
     */
    public boolean loadStickersModel(Context context) {
        AssetManager am = context.getAssets();
        boolean isCompleted = false;
        try {
            String[] catStickers = am.list(STICKER_PATH);
            for (int catIndex = 0; catIndex < catStickers.length; catIndex++) {
                String[] folderList = am.list(STICKER_PATH + "/" + catStickers[catIndex]);
                for (int packageIndex = 0; packageIndex < folderList.length; packageIndex++) {
                    String currentFolder = folderList[packageIndex];
                    InputStream str;
                    str = am.open(STICKER_PATH + "/" + catStickers[catIndex] + "/" + currentFolder + "/" + currentFolder + ".json");
                    int size = str.available();

                    // Read the entire asset into a local byte buffer.
                    byte[] buffer = new byte[size];
                    str.read(buffer);
                    str.close();
                    String json = new String(buffer);
                    // Passes the category folder, not the package folder; loadPackageFromJson
                    // rebuilds the package path from packageID.
                    isCompleted = loadPackageFromJson(json, STICKER_PATH + "/" + catStickers[catIndex]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            isCompleted = false;
        }
        return isCompleted;
    }

    /**
     * Requires packageID, packageName, type and icon; a missing key throws JSONException, the
     * package is skipped and false is returned. Image names are read only when the type is
     * sticker, ignoring case, so packages of other types keep an empty list.
     */
    private boolean loadPackageFromJson(String json, String packagePath) {
        boolean isLoaded = false;
        if (json != null) {
            JSONObject obj;
            StickerPackage pacakge = new StickerPackage();
            try {
                obj = new JSONObject(json);
                pacakge.packageID = obj.getString("packageID");
                pacakge.packageName = obj.getString("packageName");
                pacakge.packageType = obj.getString("type");
                pacakge.packageIcon = obj.getString("icon");
                // The trailing slash lets image and icon names be appended directly; for example,
                // files/cat and pk1 give files/cat/pk1/.
                pacakge.packagePath = packagePath + "/" + pacakge.packageID + "/";

                if (pacakge.packageType.equalsIgnoreCase("sticker")) {
                    JSONArray stickerArray = obj.getJSONArray("images");
                    for (int index = 0; index < stickerArray.length(); index++) {
                        pacakge.stickersList.add(stickerArray.getString(index));
                    }
                }

                boolean isPackagePresent = false;
                for (int i = 0; i < stickerPackageList.size(); i++) {
                    // Only the same ID counts as present, so loading again adds no duplicate.
                    if (stickerPackageList.get(i).packageID.equals(pacakge.packageID)) {
                        isPackagePresent = true;
                    }
                }
                if (!isPackagePresent) {
                    stickerPackageList.add(pacakge);
                }
                // True even when a package with this ID was already listed and nothing was added.
                isLoaded = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isLoaded;
    }

    public void setPackageChangeListener(OnPackageChangeListener changeListener) {
        onPackageChangeListener = changeListener;
    }

    /**
     * Removes icons left by a previous call, then adds one per package in list order, with the
     * first highlighted. Packages whose path starts with files have their icons read from assets
     * at 1.2 times the density size; all others are read as a file path at 0.5 times.
     */
    public void populateStickersHeader(View stickerGridView) {
        Context context = stickerGridView.getContext();
        categoryContainer = (LinearLayout) stickerGridView.findViewById(R.id.stickers_tab);
        if (categoryContainer != null && categoryContainer.getChildCount() > 0) {
            categoryContainer.removeAllViews();
        }
        int stickerCategoryCount = stickerPackageList.size();
        LayoutInflater inflater;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Bitmap currentCategoryBitmap;
        for (int categoryIndex = 0; categoryIndex < stickerCategoryCount; categoryIndex++) {
            // Copied to a final local so each click handler keeps its own index.
            final int packageIndex = categoryIndex;
            StickerPackage currentPackage = stickerPackageList.get(categoryIndex);
            if (currentPackage.packagePath.startsWith("files")) {
                currentCategoryBitmap = getImageBitmap(currentPackage.getIconPath(), context);
            } else {
                currentCategoryBitmap = getImageBitmapfromSDCard(currentPackage.getIconPath(), context);
            }
            View view = inflater.inflate(R.layout.category_item, null, false);
            ImageView imgView = (ImageView) view.findViewById(R.id.img);
            imgView.setImageBitmap(currentCategoryBitmap);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The highlight moves before the listener is told, so the listener already
                    // sees the new index from getStickerPackageSelectedIndex.
                    setSelectedCategory(packageIndex);
                    if (onPackageChangeListener != null)
                        onPackageChangeListener.OnPackageChanged(packageIndex);

                }
            });
            if (categoryIndex == 0) {
                imgView.setBackgroundResource(R.drawable.cat_col_sel);
                selectedCategoryIndex = 0;
            } else {
                imgView.setBackgroundResource(R.drawable.cat_col_unsel);
            }
            view.setTag(currentPackage);
            categoryContainer.addView(view);
        }
    }

    /**
     * Does nothing before populateStickersHeader has run or when the index is beyond the icons
     * shown. The old icon is cleared before the new one is set, so passing the current index
     * leaves it highlighted.
     */
    public void setSelectedCategory(int categoryIndex) {
        if (categoryContainer != null && categoryIndex < categoryContainer.getChildCount()) {
            Log.d("EmojiLibrary", "Selected package " + stickerPackageList.get(categoryIndex).packageName);
            categoryContainer.getChildAt(selectedCategoryIndex).findViewById(R.id.img).setBackgroundResource(R.drawable.cat_col_unsel);
            categoryContainer.getChildAt(categoryIndex).findViewById(R.id.img).setBackgroundResource(R.drawable.cat_col_sel);
            selectedCategoryIndex = categoryIndex;
            categoryContainer.invalidate();
        }
    }

    public int getStickerPackageSelectedIndex() {
        return selectedCategoryIndex;
    }

    public Bitmap getImageBitmap(String path, Context context) {
        InputStream str = null;
        AssetManager am = context.getAssets();
        try {
            if (path.contains("assets")) {
                str = am.open(path.substring(path.indexOf("files"), path.length()));
            } else {
                str = am.open(path);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ImageUtils.getImageBitmapHandlingOOME(str, getScaledValueRespectiveToScreen(1.2f, context));

    }

    public Bitmap getImageBitmapfromSDCard(String path, Context context) {
        return ImageUtils.getImageBitmapHandlingOOME(path, getScaledValueRespectiveToScreen(0.5f, context));
    }

    /**
     * The result is expectedScale times 30 at 160 dpi, 40 at 240 dpi, 65 above 320, 80 above 480
     * and 100 above 640 dpi. Other densities, 320 included, return 45 unscaled. For example, 1.2
     * at 480 dpi gives 78.
     */
    private float getScaledValueRespectiveToScreen(float expectedScale, Context context) {
        float valueToScaleFinally = 45.0f;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics.densityDpi == 160) {
            valueToScaleFinally = expectedScale * 30.0f;
        } else if (metrics.densityDpi == 240) {
            valueToScaleFinally = expectedScale * 40.0f;
        } else if (metrics.densityDpi > 640) {
            valueToScaleFinally = expectedScale * 100.0f;
        } else if (metrics.densityDpi > 480) {
            valueToScaleFinally = expectedScale * 80.0f;
        } else if (metrics.densityDpi > 320) {
            valueToScaleFinally = 65.0f * expectedScale;
        }
        return valueToScaleFinally;
    }

    /**
     * Returns {maxWidth, height}, with the height scaled to keep the aspect ratio and then
     * truncated; for example, 300 by 200 with maxWidth 228 gives ratio 1.5 and height 152.
     */
    public static float[] getScaledDimension(int realImageWidth, int realImageHeight, float maxWidth) {

        float[] dimen = {maxWidth, 0};

        // The cast makes the division floating point; a zero height gives an infinite ratio and a
        // height of 0, and 0 by 0 gives NaN, which the int cast also turns into 0.
        double ratio = (double) realImageWidth / realImageHeight;

        dimen[1] = (int) (dimen[0] / ratio);

        return dimen;
    }

    /**
     * Receives the index of the tapped icon, which is also the package's index in getData.
     */
    public interface OnPackageChangeListener {
        void OnPackageChanged(int position);
    }
}
