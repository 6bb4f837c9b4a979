/*
 * Shows the user's wall notifications in a RecyclerView, loading them from the local database on a
 * background thread and appending one Appodeal native ad. A reload starts at first view creation,
 * on resume when the "pref_load_data" preference is set, on a wall-update callback from
 * HomeScreen, and after a confirmed delete. The volatile isLoadingData flag keeps these triggers
 * from starting a second load while one is running. After each load the worker hands the items to
 * the adapter on the UI thread, then shows a cached native ad or sets up Appodeal so its callback
 * brings one later.
 */
package com.solvora.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.Native;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.appodeal.ads.utils.Log;
import com.solvora.R;
import com.solvora.adapters.MyWallAdapter;
import com.solvora.db.DBHelper;
import com.solvora.listners.IContextMenuResultListener;
import com.solvora.listners.IWallListener;
import com.solvora.model.WallItem;
import com.solvora.ui.HomeScreen;
import com.solvora.util.Logger;
import com.solvora.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class MyWallFragment extends Fragment implements NativeCallbacks, IContextMenuResultListener, IWallListener {
    /**
     * Static, so it is shared by every instance in the process: only the first onNativeLoaded
     * shows its ad at once, and each later one waits 15 seconds.
     */
    private static boolean firstImpression = true;
    /**
     * Item id a context-menu entry must carry, together with UNIQUE_FRAGMENT_GROUP_ID, to be
     * treated as a delete request by onContextItemSelected.
     */
    public static final int UNIQUE_MENU_DELETE = 2010;
    public static final int UNIQUE_FRAGMENT_GROUP_ID = 1010;
    MyWallAdapter adapter;
    LinearLayoutManager layoutManager = null;
    /**
     * Set on the UI thread before the worker starts and cleared by the worker once the cursor is
     * read, so a trigger that arrives during a load is dropped with a log line.
     */
    private volatile boolean isLoadingData = false;
    /**
     * Kept as a field so the button listeners of the delete dialog can dismiss the dialog that
     * created them.
     */
    private AlertDialog dialog;
    private FragmentActivity mActivity;

    public final static long FETCH_MORE_TIME_DIFF = 30 * 1000;

    public static MyWallFragment getInstance() {
        return new MyWallFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		/*
         * Inflate the layout for this fragment, i.e. attach layout file to this
		 * fragment
		 */
        setHasOptionsMenu(true);
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view. The activity is cached here for the layout manager and Appodeal.initialize.
        View view = inflater.inflate(R.layout.frag_activities, null);
        mActivity = getActivity();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds the list and starts the first load once the view hierarchy exists.
        InitializeViews(view);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.i("MyWallFragment::onAttach");
        Logger.i("Setting Update Listener");
        ((HomeScreen) activity).setWallUpdateListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.i("MyWallFragment::onDetach");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.i("MyWallFragment::onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i("MyWallFragment::onResume");
        if (getActivity() != null) {
            Appodeal.onResume(getActivity(), Appodeal.NATIVE);
        }
        // The worker clears this flag after each load, so it asks for exactly one reload on the
        // next resume.
        if (PreferenceUtils.getBooleanFromPrefs("pref_load_data",
                false)) {
            loadWallData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i("MyWallFragment::onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * this method used to initialize all the views
     */
    private void InitializeViews(View view) {
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list_activities);
        ImageView expandedImage = (ImageView) view.findViewById(R.id.expanded_image);
        // The load starts before the adapter is assigned, but its result is posted from the worker
        // with runOnUiThread, so it runs after this UI-thread method returns and the adapter is
        // set by then.
        loadWallData();
        adapter = new MyWallAdapter(getActivity(), expandedImage, view.findViewById(R.id.parentView));
        layoutManager = new LinearLayoutManager(mActivity);
        adapter.setContextMenuResultListener(this);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        SwipeRefreshLayout container = (SwipeRefreshLayout) view.findViewById(R.id.container);
        // Pull-to-refresh is turned off; reloading only happens through the triggers listed for
        // loadWallData.
        container.setEnabled(false);
        registerForContextMenu(list);
    }

    /**
     * Reads every wall row into WallItem objects off the UI thread, then passes the whole list to
     * the adapter at once, replacing what it showed. Returns at once if a load is already running.
     */
    private void loadWallData() {
        if (isLoadingData) {
            Logger.i("Already Loading Data.");
            return;
        }
        Logger.i("Going to load data.");
        isLoadingData = true;
        Thread threadLoadData = new Thread(new Runnable() {
            @Override
            public void run() {
                // Lowers the worker's priority so the database read does not compete with UI
                // rendering.
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Cursor cursorWall = DBHelper.getInstance()
                        .getMyWallNotifications();

                final List<WallItem> wallItems = new ArrayList<>();

                // A null cursor or one with no rows gives an empty list, which is still passed to
                // the adapter and clears the wall.
                if (cursorWall != null && cursorWall.moveToFirst()) {
                    do {
                        WallItem item = new WallItem();

                        item._id = cursorWall.getInt(cursorWall
                                .getColumnIndex("_id"));
                        item.notificationType = cursorWall.getInt(cursorWall
                                .getColumnIndex("notification_type"));
                        item.userName = cursorWall.getString(cursorWall
                                .getColumnIndex("name"));
                        // Falls back to the user_name column when name is null or empty, so an
                        // item with an empty display name shows the stored user name instead.
                        if (item.userName == null || item.userName.length() <= 0) {
                            item.userName = cursorWall
                                    .getString(cursorWall
                                            .getColumnIndex("user_name"));
                        }
                        item.itemDescription = cursorWall.getString(cursorWall
                                .getColumnIndex("description"));
                        item.userStatus = cursorWall.getString(cursorWall
                                .getColumnIndex("status"));
                        item.timeStamp = cursorWall.getLong(cursorWall
                                .getColumnIndex("datetime"));
                        item.photoUrl = cursorWall.getString(cursorWall
                                .getColumnIndex("photo_url"));
                        // notification_id is read as text and parsed, so the column must hold a
                        // decimal number; Long.parseLong throws NumberFormatException on null or
                        // any other text, which ends the worker before the flag is cleared.
                        item.notificationID = Long.parseLong(cursorWall
                                .getString(cursorWall
                                        .getColumnIndex("notification_id")));
                        item.readStatus = cursorWall.getInt(cursorWall
                                .getColumnIndex("readstatus"));
                        item.userDPUrl = cursorWall.getString(cursorWall
                                .getColumnIndex("user_image"));
                        item.e164FormatedNumber = cursorWall.getString(cursorWall
                                .getColumnIndex("user_number"));
                        item.likesCounter = cursorWall.getInt(cursorWall
                                .getColumnIndex("counter"));
                        Logger.i("Wall Description:: " + item.itemDescription);
                        wallItems.add(item);

                    } while (cursorWall.moveToNext());
                }
                if (cursorWall != null) {
                    cursorWall.close();
                }
                Logger.i("Total Wall Items:: " + wallItems.size());
                // Cleared before the UI hand-off, so a new trigger can start another load while
                // this result is still queued for the UI thread.
                isLoadingData = false;
                PreferenceUtils.putBooleanInPrefs("pref_load_data", false);
                // Adapter updates must happen on the UI thread, so the list built here is handed
                // over through runOnUiThread; a fragment that has left its activity meanwhile
                // shows nothing.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.updateWallData(wallItems);
                        }
                        // If an ad is already cached it is shown right away; otherwise Appodeal is
                        // configured with auto-caching and image-only native ads, and this
                        // fragment is registered so onNativeLoaded runs when one arrives.
                        if (Appodeal.isLoaded(Appodeal.NATIVE)) {
                            onNativeLoaded();
                        } else {

                            Appodeal.setAutoCache(Appodeal.NATIVE, true);
                            Appodeal.setAutoCacheNativeIcons(true);
                            Appodeal.setAutoCacheNativeMedia(false);
                            Appodeal.setTesting(false);
                            Appodeal.setLogLevel(Log.LogLevel.verbose);
                            Appodeal.setNativeAdType(Native.NativeAdType.NoVideo);
                            Appodeal.setNativeCallbacks(MyWallFragment.this);
                            Appodeal.initialize(mActivity, "YOUR_APPODEAL_APP_KEY", Appodeal.NATIVE);
                        }
                    }
                });
            }
        });

        threadLoadData.start();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Logger.i("MyWallFragment onContextItemSelected");
        boolean result = false;
        // Handles only items in this fragment's group, returning true for them and false for all
        // others, so other fragments still get theirs.
        if (item.getGroupId() == UNIQUE_FRAGMENT_GROUP_ID) {
            switch (item.getItemId()) {
                case UNIQUE_MENU_DELETE:
                    Logger.i("Delete Notification");
                    // The adapter keeps the position of the row whose context menu was opened; an
                    // out-of-range position is expected to return null, which skips the dialog.
                    int selectedPositionDelete = adapter.getPosition();
                    WallItem wallItem = adapter.getItemAtPosition(selectedPositionDelete);
                    if (wallItem != null) {
                        Logger.i("Item Id " + wallItem._id);
                        createDeleteThreadDialog(String.valueOf(wallItem._id));
                    }
                    break;
            }
            // Any item in this group counts as handled, even one whose id matches no case.
            result = true;
        }
        return result;
    }

    /**
     * Asks for confirmation before deleting; itemId is the row's _id as text. Only when the
     * database reports a successful delete is the wall reloaded, so a failed delete leaves the
     * list unchanged.
     */
    public void createDeleteThreadDialog(final String itemId) {

        dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setPositiveButton(getString(R.string.hf_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                boolean isDeleted = DBHelper.getInstance().deleteWallNotification(itemId);
                dialog.dismiss();
                Logger.i("isDeleted:: " + isDeleted);
                if (isDeleted) {
                    loadWallData();
                }
            }
        }).setNegativeButton(getString(R.string.hf_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dialog.dismiss();
            }
        }).setTitle(getString(R.string.delete_notification_title))
                .setMessage(getString(R.string.delete_notification_prompt)).show();
    }

    @Override
    public void onContextMenu(MenuItem item) {
        // The adapter reports menu selections through this listener, and they go through the same
        // group and item checks as the system callback.
        onContextItemSelected(item);
    }

    @Override
    public void onWallUpdate() {
        Logger.i("Going to update wall");
        loadWallData();
    }

    @Override
    public void onNativeLoaded() {
        Logger.e("onNativeLoaded");
        if (firstImpression) {
            firstImpression = false;
            showNative();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNative();
                }
            }, 15000);
        }
    }

    /**
     * Takes one cached native ad and gives it to the adapter. Nothing happens if no ad is cached
     * or the activity is gone or finishing, which a delayed call can meet.
     */
    public void showNative() {
        if (Appodeal.isLoaded(Appodeal.NATIVE)) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            final NativeAd nativeAd = Appodeal.getNativeAds(1).get(0);
            // runOnUiThread runs the update at once when already on the UI thread and posts it
            // otherwise, so the adapter is only changed on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.updateAdsData(nativeAd);
                    }
                }
            });
        }
    }

    @Override
    public void onNativeFailedToLoad() {
        Logger.e("onNativeFailedToLoad");
    }

    @Override
    public void onNativeShown(NativeAd nativeAd) {
        Logger.e("onNativeShown");
    }

    @Override
    public void onNativeClicked(NativeAd nativeAd) {
        Logger.e("onNativeClicked");
    }
}
