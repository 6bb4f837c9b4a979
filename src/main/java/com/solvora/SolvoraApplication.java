package com.solvora;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solvora.util.ImageUtils;

/**
 * Holds the application context that preferences, the database, the network helpers, receivers
 * and services read, and sets up the image loader before any component runs.
 */
public class SolvoraApplication extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(ImageUtils.getDefaultDisplayOptions())
                .build());
    }
}
