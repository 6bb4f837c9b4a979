/*
 * Keeps one process-wide list of wallpaper packages, each a WallpaperInfo holding a name, a
 * preview icon and image paths. Building the manager seeds the list with a package made from the
 * app's bundled "wallpapers" assets. Downloaded packages are added later by reading one JSON
 * descriptor per subfolder of files/wallpaper in internal storage, and every path taken from a
 * descriptor is checked to stay under that folder. New packages go to the front of the list and
 * are skipped when their package id matches an existing one, ignoring case. Clearing drops both
 * the list and the shared instance, so the next getInstance() rebuilds from the assets.
 */
package com.solvora.providers;

import com.solvora.R;
import com.solvora.SolvoraApplication;
import com.solvora.model.WallpaperInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperManager {
    /**
     * Ordered newest first, since every add inserts at index 0; set to null only by
     * clearALlCachedWallpapers.
     */
    private ArrayList<WallpaperInfo> wallpaperPackages = null;

    public WallpaperManager() {
        // The list must exist before loadDefaultPackage runs, because that call ends in
        // addWallpaperPackage.
        wallpaperPackages = new ArrayList<WallpaperInfo>();
        loadDefaultPackage();
    }

    private static WallpaperManager wallpaperManager = null;

    public static WallpaperManager getInstance() {

        // Lazily creates the shared instance; the second null check inside the lock stops two
        // threads that both saw null from building two managers.
        if (wallpaperManager == null) {
            synchronized (WallpaperManager.class) {
                if (wallpaperManager == null) {
                    wallpaperManager = new WallpaperManager();
                }
            }
        }
        return wallpaperManager;
    }

    /**
     * The wallpaper package is added to List of Available Wallpaper
     *
     * @param wallpaperInfo
     */
    public void addWallpaperPackage(WallpaperInfo wallpaperInfo) {
        // A package whose id matches one already listed, ignoring case, is dropped rather than
        // replacing the earlier entry.
        if (!packageAlreadyAdded(wallpaperInfo)) {
            wallpaperPackages.add(0, wallpaperInfo);
        }
    }

    /**
     * @param wallpaperInfo The Wallpaper Package to be Compared
     * @return if same package already added , same should not be added again
     */
    private boolean packageAlreadyAdded(WallpaperInfo wallpaperInfo) {
        // Linear scan comparing package ids case-insensitively; for a null or empty list it
        // returns false without reading the argument.
        boolean alreadyAdded = false;
        if (wallpaperPackages != null && wallpaperPackages.size() > 0) {
            for (int i = 0; i < wallpaperPackages.size(); i++) {
                if (wallpaperPackages.get(i).getPackageId().equalsIgnoreCase(wallpaperInfo.getPackageId())) {
                    alreadyAdded = true;
                    break;
                }
            }
        }
        return alreadyAdded;
    }


    private void loadDefaultPackage() {
        // Builds the bundled package from the file names under assets/wallpapers, prefixed with
        // "wallpapers/" so they stay asset-relative. Slot 0 is fixed to default_en.png and becomes
        // the preview icon. For example, assets a.png, b.png and c.png give
        // {"wallpapers/default_en.png", "wallpapers/b.png", "wallpapers/c.png"}: the first listed
        // name is replaced, not shifted, so the array length always equals the asset count.
        String[] preLoadedWallpapers = null;
        try {
            final String rootPath = "wallpapers";
            String[] wallpapers = SolvoraApplication.context.getAssets().list(rootPath);
            preLoadedWallpapers = new String[wallpapers.length];
            preLoadedWallpapers[0] = "wallpapers/default_en.png";
            for (int counter = 1; counter < wallpapers.length; counter++) {
                preLoadedWallpapers[counter] = "wallpapers/" + wallpapers[counter];
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }


        WallpaperInfo wallpaperInfo = new WallpaperInfo();
        // The display name comes from a string resource; no package id is set here.
        wallpaperInfo.setPackageName(SolvoraApplication.context.getString(R.string.co_default_wallpaper));
        wallpaperInfo.setPreviewIconPath(preLoadedWallpapers[0]);
        wallpaperInfo.setWallpapers(preLoadedWallpapers);
        wallpaperInfo.setNumberOfItemsInPackage(preLoadedWallpapers.length);
        addWallpaperPackage(wallpaperInfo);
    }

    public ArrayList<WallpaperInfo> getAllWallpaperPackages() {
        // Returns the live list itself, so callers see later additions and a clear.
        return wallpaperPackages;
    }


    public boolean loadCurrentRCSModelFromJSON(final String jsonString, final String filesDir) {
        // Parses a descriptor with packageID, packageName, icon and an images array, and resolves
        // each image and the icon under filesDir/packageID/. Returns false only when parsing or a
        // path check fails, and then nothing is added; a null string returns true with nothing
        // added.
        boolean success = true;
        if (jsonString != null) {
            try {
                JSONObject reader = new JSONObject(jsonString);
                String packageID = reader.getString("packageID");
                String packageName = reader.getString("packageName");
                String packageIcon = reader.getString("icon");

                // Every path handed to WallpaperInfo is built from this prefix, so the checks
                // below are made against it.
                String wallpaperDir = filesDir + "/" + packageID + "/";
                // Keeps the package folder itself under filesDir before any names inside it are
                // checked.
                requireInside(filesDir, packageID);


                JSONArray imageArray = reader.getJSONArray("images");

                String[] finalWallpapers = new String[imageArray.length()];
                for (int counter = 0; counter < imageArray.length(); counter++) {
                    // The cast requires every array entry to be a JSON string.
                    String imageName = (String) imageArray.get(counter);
                    requireInside(wallpaperDir, imageName);
                    finalWallpapers[counter] = wallpaperDir + imageName;

                }

                requireInside(wallpaperDir, packageIcon);
                WallpaperInfo wallpaperInfo = new WallpaperInfo();
                wallpaperInfo.setPreviewIconPath(wallpaperDir + packageIcon);
                wallpaperInfo.setPackageName(packageName);
                wallpaperInfo.setNumberOfItemsInPackage(finalWallpapers.length);
                wallpaperInfo.setPackageId(packageID);
                wallpaperInfo.setWallpapers(finalWallpapers);
                addWallpaperPackage(wallpaperInfo);

            } catch (final JSONException e) {
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. With base
     * /data/files/wallpaper, "p1/a.png" passes, while "../x" resolves to /data/files/x and is
     * rejected; the appended separator also rejects a sibling such as /data/files/wallpaper2. A
     * name that resolves to the base itself is allowed. Failures are raised as JSONException so
     * the caller's single catch reports them as a bad descriptor.
     */
    private static void requireInside(final String baseDir, final String name) throws JSONException {
        try {
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
                throw new JSONException("Path outside package directory: " + name);
            }
        } catch (final IOException e) {
            throw new JSONException("Invalid path: " + name);
        }
    }

    /**
     * For each entry under <filesDir>/files/wallpaper, reads <entry>/<entry>.json and loads it
     * with the wallpaper folder as the base, so a package's images resolve under
     * wallpaper/<packageID>/. The return value reflects only the last entry processed, and a
     * missing or empty folder returns false.
     */
    public boolean loadDownloadedWallpaperPackageJSONStringfromSDCard() {

        boolean isAdded = false;

        File pictureDirectory = new File(SolvoraApplication.context.getFilesDir() + "/", "files/wallpaper");

        int files = 0;
        if (pictureDirectory != null && pictureDirectory.exists()) {
            files = pictureDirectory.list().length;
        }
        if (pictureDirectory != null && pictureDirectory.exists()) {

            for (int i = 0; i < files; i++) {

                // The descriptor is expected inside each folder and named after that folder.
                File myFile = new File(SolvoraApplication.context.getFilesDir() + "/files/wallpaper/", pictureDirectory.listFiles()[i].getName() + "/" + pictureDirectory.listFiles()[i].getName() + ".json");
                StringBuilder sb = new StringBuilder();
                BufferedReader br;

                try {
                    br = new BufferedReader(new FileReader(myFile));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        // Newlines are kept between lines; the JSON parser ignores them.
                        sb.append('\n');
                    }
                    isAdded = loadCurrentRCSModelFromJSON(sb.toString(), pictureDirectory.toString());
                    if (br != null) {
                        try {
                            br.close();
                        } catch (final Exception f) {
                        }
                    }
                } catch (final IOException e) {
                    // A missing or unreadable descriptor marks this entry as not added, and the
                    // loop moves on to the next folder.
                    e.printStackTrace();
                    isAdded = false;
                }
            }
        }
        return isAdded;

    }

    public void clearALlCachedWallpapers() {

        // After this, the next getInstance() constructs a new manager that reloads the bundled
        // package.
        if (wallpaperPackages != null && wallpaperPackages.size() > 0) {
            wallpaperPackages.clear();
        }
        wallpaperPackages = null;
        wallpaperManager = null;
    }

}
