/*
 * Shows the wallpaper saved under the pref_selected_wallpaper preference at the top and, below it,
 * each wallpaper package from WallpaperManager as a heading, a preview icon and rows of up to
 * three square thumbnails. Tapping a thumbnail or picking an image from the gallery through
 * ImageChooserManager writes its path to that preference and redraws the top image from it, so
 * that preference is the state both paths share. setupWallpapers builds every view and records
 * each image view with its path in wallpaperStructures, then starts a one-shot Timer whose task,
 * 500 ms later, posts an ImageLoader load for every recorded view. onDestroy cancels the timer and
 * shuts down the thread pool.
 */
package com.solvora.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.adapters.WallpapersAdapter;
import com.solvora.model.WallpaperInfo;
import com.solvora.providers.WallpaperManager;
import com.solvora.util.FileUtils;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelectWallpaperScreen extends AppCompatActivity implements ImageChooserListener {

    WallpapersAdapter wallpapersAdapter = null;
    /**
     * Fixed pool of five threads created in onCreate; onDestroy shuts it down and sets it back to
     * null.
     */
    public ExecutorService executorService = null;

    /**
     * Side length in pixels of each square thumbnail, set in setupWallpapers to a third of the
     * screen width left after 93dp of spacing.
     */
    int itemWidth = 0;
    private ImageChooserManager imageChooserManager = null;
    /**
     * Every image view to load, with its path and size, in build order: each package's preview
     * icon, then its thumbnails. The timer task walks this list from a background thread, so it
     * must be complete before startTimer runs.
     */
    ArrayList<WallpaperStructure> wallpaperStructures = new ArrayList<>();
    private String currentWallpaper = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wallpaper);

        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.nav_logo);
            getSupportActionBar().setTitle(getString(R.string.title_activity_select_wallpaper));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        executorService = Executors.newFixedThreadPool(5);

        // Empty when nothing has been chosen yet; setCurrentWallpaper then falls back to the
        // bundled default image.
        currentWallpaper = PreferenceUtils.getFromPrefs("pref_selected_wallpaper", "");
        Logger.i("Original Wallpaper:: " + currentWallpaper);
        Logger.i("Current Wallpaper:: " + currentWallpaper);

        setupWallpapers();
    }

    private void setupWallpapers() {
        setCurrentWallpaper();

        LinearLayout wallpaperLayout = (LinearLayout) findViewById(R.id.idsvWallpaperLayout);
        int screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        // Subtracts 31dp for each of three gaps before dividing; for example at 1080px wide and
        // density 3, 93dp is 279px, leaving 801px and an itemWidth of 267.
        screenWidth -= (int) Methods.dipToPixels(31.0f * 3.0f);
        itemWidth = screenWidth / 3;

        ArrayList<WallpaperInfo> wallpaperPackages = WallpaperManager.getInstance().getAllWallpaperPackages();

        for (int i = 0; i < wallpaperPackages.size(); i++) {
            // Slot (0, 1 or 2) in the current row for the next thumbnail; reset to 0 each time a
            // row is added.
            int itemIndex = 0;

            WallpaperInfo wallpaperInfo = wallpaperPackages.get(i);

            View wallpaperPackageLayout = LayoutInflater.from(SelectWallpaperScreen.this).inflate(R.layout.wallpaper_items_layout, null);
            ImageView wallpaperPreview = (ImageView) wallpaperPackageLayout.findViewById(R.id.wallpaper_preview_icon);
            TextView wallpaperHeadTextView = (TextView) wallpaperPackageLayout.findViewById(R.id.wallpaper_heading);
            LinearLayout wallpaperItems_layout = (LinearLayout) wallpaperPackageLayout.findViewById(R.id.wallpaper_items_layout);
            wallpaperHeadTextView.setText(wallpaperInfo.getPackageName());

            // The preview icon keeps its size from the layout XML and its load is posted now,
            // while the thumbnails below are only recorded and wait for the timer.
            setWallpaperItem(wallpaperPreview, wallpaperInfo.getPreviewIconPath(), wallpaperPreview.getLayoutParams().width, wallpaperPreview.getLayoutParams().height);

            WallpaperStructure ws = new WallpaperStructure();
            ws.setIv(wallpaperPreview);
            ws.setPath(wallpaperInfo.getPreviewIconPath());
            ws.setWidth(wallpaperPreview.getLayoutParams().width);
            ws.setHeight(wallpaperPreview.getLayoutParams().height);

            wallpaperStructures.add(ws);

            // Row with three slots, item1 to item3; it is filled slot by slot and replaced by a
            // fresh inflate once it is added.
            View wallpaperRow = LayoutInflater.from(SelectWallpaperScreen.this).inflate(R.layout.wallpaper_item, null);

            for (int k = 0; k < wallpaperInfo.getWallpapers().length; k++) {
                ImageView imgView = null;
                // Each branch shows the slots up to the current one and hides the rest, so a
                // partial last row shows only its filled slots.
                if (itemIndex == 0) {
                    imgView = (ImageView) wallpaperRow.findViewById(R.id.item1);
                    wallpaperRow.findViewById(R.id.item1).setVisibility(View.VISIBLE);
                    wallpaperRow.findViewById(R.id.item2).setVisibility(View.GONE);
                    wallpaperRow.findViewById(R.id.item3).setVisibility(View.GONE);
                } else if (itemIndex == 1) {
                    imgView = (ImageView) wallpaperRow.findViewById(R.id.item2);
                    wallpaperRow.findViewById(R.id.item1).setVisibility(View.VISIBLE);
                    wallpaperRow.findViewById(R.id.item2).setVisibility(View.VISIBLE);
                    wallpaperRow.findViewById(R.id.item3).setVisibility(View.GONE);
                } else if (itemIndex == 2) {
                    imgView = (ImageView) wallpaperRow.findViewById(R.id.item3);
                    wallpaperRow.findViewById(R.id.item1).setVisibility(View.VISIBLE);
                    wallpaperRow.findViewById(R.id.item2).setVisibility(View.VISIBLE);
                    wallpaperRow.findViewById(R.id.item3).setVisibility(View.VISIBLE);
                }

                WallpaperStructure wallpaperStructure = new WallpaperStructure();
                wallpaperStructure.setIv(imgView);
                wallpaperStructure.setPath(wallpaperInfo.getWallpapers()[k]);
                wallpaperStructure.setWidth(itemWidth);
                wallpaperStructure.setHeight(itemWidth);

                // The plain tag holds the raw path that onItemClicked saves to preferences.
                imgView.setTag(wallpaperStructure.getPath());

                String wallpaperName = wallpaperStructure.getPath();
                // Keeps only the part after the last slash, so wallpapers/pack/a.png gives a.png;
                // a slash at index 0 leaves the name unchanged.
                if (wallpaperName.contains("/")) {
                    Logger.i("Wallpaper Name Full:: " + wallpaperName);
                    int index = wallpaperName.lastIndexOf("/");
                    if (index > 0) {
                        wallpaperName = wallpaperName.substring(index + 1);
                    }
                }

                Logger.i("Package Name:: " + wallpaperInfo.getPackageName());
                Logger.i("Wallpaper Name:: " + wallpaperName);

                imgView.setTag(R.string.key_wallpaper_package_name, wallpaperInfo.getPackageName());
                imgView.setTag(R.string.key_wallpaper_name, wallpaperName);
                wallpaperStructures.add(wallpaperStructure);

                // A row holds three items; add it when full or at the last wallpaper
                if (itemIndex % 2 == 0 && k != 0 && (k + 1) % 3 == 0 || k == wallpaperInfo.getWallpapers().length - 1) {
                    // Trace: k=0 and k=1 only advance itemIndex to 1 and 2; at k=2 itemIndex is 2
                    // and (k+1)%3 is 0, so the row is added; k=3 to 5 repeat this. With five
                    // wallpapers, k=4 is the last one and adds a row with two visible slots.
                    wallpaperItems_layout.addView(wallpaperRow);
                    wallpaperRow = LayoutInflater.from(SelectWallpaperScreen.this).inflate(R.layout.wallpaper_item, null);
                    itemIndex = 0;
                } else {
                    itemIndex++;
                }
            }
            wallpaperLayout.addView(wallpaperPackageLayout);
        }

        // Started only after the loop, so the timer thread sees the full wallpaperStructures list.
        startTimer();
    }

    private void setCurrentWallpaper() {
        ImageView currentWallpaperView = (ImageView) findViewById(R.id.current_wallpaper);
        String wallpaperPath = PreferenceUtils.getFromPrefs("pref_selected_wallpaper", "");
        if (wallpaperPath != null && wallpaperPath.length() > 0 && !wallpaperPath.startsWith("default_")) {

            if (wallpaperPath.contains("wallpapers/")) {
                wallpaperPath = "assets://" + wallpaperPath;
            } else {
                wallpaperPath = "file://" + wallpaperPath;
            }

            Logger.i("Wallpaper Path:: " + wallpaperPath);
            // Clears the old bitmap so the previous wallpaper is not shown while ImageLoader
            // fetches the new one.
            currentWallpaperView.setImageBitmap(null);
            ImageLoader.getInstance().displayImage(wallpaperPath, currentWallpaperView);
        } else {
            //Set Default Wallpaper
            wallpaperPath = "assets://wallpapers/default_en.png";
            Logger.i("Default Wallpaper Path:: " + wallpaperPath);
            currentWallpaperView.setImageBitmap(null);
            ImageLoader.getInstance().displayImage(wallpaperPath, currentWallpaperView);
        }
    }

    /**
     * One-shot: the task runs once, 500 ms after scheduling, and is not repeated.
     */
    public void startTimer() {
        timer = new Timer();
        initializeTimerTask();
        timer.schedule(timerTask, 500);
    }

    /**
     * Takes a View so it can serve as a click handler; onDestroy passes null. Once timer is
     * nulled, further calls do nothing.
     */
    public void stoptimertask(View view) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stoptimertask(null);
        executorService.shutdownNow();
        executorService = null;
    }

    Timer timer;
    TimerTask timerTask;

    /**
     * Initialise the timer task.
     */
    public void initializeTimerTask() {
        // Runs on the Timer's own thread, so it leaves view work to setWallpaperItem, which posts
        // each load to its view. Preview icons are loaded a second time here along with the
        // thumbnails.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                for(int i = 0; i < wallpaperStructures.size(); i++){
                    WallpaperStructure ws = wallpaperStructures.get(i);
                    setWallpaperItem(ws.getIv(), ws.getPath(), ws.getWidth(), ws.getHeight());
                }
            }
        };
    }

    private void setWallpaperItem(final ImageView iv, String path, int w, int h) {
        if (path.contains("wallpapers/")) {
            path = "assets://" + path;
        }
        Logger.i("setWallpaperItem fileName:: " + path);

        final String fileName = path;
        iv.post(new Runnable() {
            public void run() {
                ImageLoader.getInstance().displayImage(fileName, iv);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // app icon in action bar clicked; goto parent activity.
                finish();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onItemClicked(View v) {
        // v must be a thumbnail built in setupWallpapers; that method sets its plain tag to the
        // raw wallpaper path and also sets both keyed tags.
        currentWallpaper = v.getTag().toString();
        Logger.i("CurrentWallpaper:: " + currentWallpaper);

        String wallpaperName = v.getTag(R.string.key_wallpaper_name).toString();
        String packageName = v.getTag(R.string.key_wallpaper_package_name).toString();

        Logger.i("ChangedWallpaper:: " + wallpaperName);
        Logger.i("ChangedWallpaperPackageName:: " + packageName);

        // The preference is the hand-off: setCurrentWallpaper rereads it rather than using
        // currentWallpaper.
        PreferenceUtils.putInPrefs("pref_selected_wallpaper", currentWallpaper);
        setCurrentWallpaper();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results for request codes 291 and 294 reach the chooser; anything else
        // is ignored.
        if ((resultCode != RESULT_OK) || (requestCode != 291 && requestCode != 294)) return;

        try {
            // The manager is gone when this screen was recreated while the gallery was open.
            if (imageChooserManager == null) {
                imageChooserManager = new ImageChooserManager(this, 291, FileUtils.getWallpapersDir(), false);
                imageChooserManager.setImageChooserListener(this);
            }
            // The manager parses the returned data and reports back to this activity, which is
            // registered as its listener.
            imageChooserManager.submit(requestCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Select Image from Gallery
     */
    private void selectFromGallery() {
        // Created lazily with request code 291 and the wallpapers directory from FileUtils, then
        // reused for later picks.
        if (imageChooserManager == null) {
            imageChooserManager = new ImageChooserManager(this, 291, FileUtils.getWallpapersDir(), false);
            imageChooserManager.setImageChooserListener(this);
        }
        try {
            imageChooserManager.choose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageChosen(ChosenImage chosenImage) {

        String imageFilePath = null;

        try {
            // A null chosenImage returns without a toast; a null or empty path from the chooser
            // falls through to the can-not-find-file toast.
            if (chosenImage == null) return;
            imageFilePath = chosenImage.getFilePathOriginal();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imageFilePath == null || imageFilePath.length() == 0) {
            ToastNotifUtils.showToastMessage(this, getString(R.string.toast_can_not_find_file));
            return;
        }

        try {
            Logger.i("SelectedWallPaper::" + imageFilePath);
            currentWallpaper = imageFilePath;
            PreferenceUtils.putInPrefs("pref_selected_wallpaper", currentWallpaper);
            // The redraw is wrapped in runOnUiThread so that this callback may arrive on a thread
            // other than the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SelectWallpaperScreen.this.setCurrentWallpaper();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String s) {
        ToastNotifUtils.showToastMessage(this, getString(R.string.toast_can_not_find_file));
    }

    public void onGalleryClicked(View v) {
        selectFromGallery();
    }

    /**
     * Holder pairing an image view with its raw path and the size recorded for it, with one
     * instance per preview icon and per thumbnail.
     */
    public static class WallpaperStructure {
        ImageView iv;
        String path;
        int width;
        int height;

        public ImageView getIv() {
            return iv;
        }

        public void setIv(ImageView iv) {
            this.iv = iv;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
