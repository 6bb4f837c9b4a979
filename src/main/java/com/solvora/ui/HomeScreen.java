package com.solvora.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.solvora.R;
import com.solvora.SolvoraApplication;
import com.solvora.fragments.AllContactsFragment;
import com.solvora.fragments.AroundMeFragment;
import com.solvora.fragments.ContactsFragment;
import com.solvora.fragments.Dashboard;
import com.solvora.fragments.NotificationsFragment;
import com.solvora.fragments.SharePostFragment;
import com.solvora.listners.IMessageListener;
import com.solvora.listners.IWallListener;
import com.solvora.listners.ScrollCallbacks;
import com.solvora.util.APIValues;
import com.solvora.util.ActionUtils;
import com.solvora.util.Constants;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The main screen: the Dashboard (chat and wall tabs) in R.id.frame_container, and a bottom menu
 * that leads to every other part of the app. Fragments shown over the Dashboard go on the back
 * stack; the title each one covered is kept on a stack (pushTitle) and restored when it is popped.
 */
public class HomeScreen extends AppCompatActivity implements ScrollCallbacks, View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {

    private static final String TAG_DASHBOARD = "dashboard";
    /**
     * Shared with PeopleNearby and the fragments, so it works whether or not a HomeScreen runs.
     */
    private static final Deque<String> titles = new ArrayDeque<>();

    private IMessageListener messageListener;
    private IWallListener wallListener;
    private View bottomMenu;
    private boolean touching = false;

    public static void pushTitle(String title) {
        titles.push(title == null ? "" : title);
    }

    /**
     * Returns the title pushed last, or the app name when none is left.
     */
    public static String popTitle() {
        return titles.isEmpty() ? SolvoraApplication.context.getString(R.string.app_name) : titles.pop();
    }

    /**
     * Pops the top fragment of activity's back stack and restores the title it covered. Returns
     * false when the back stack is empty.
     */
    public static boolean popFragment(AppCompatActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0)
            return false;
        fm.popBackStack();
        String title = popTitle();
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null)
            ab.setTitle(title);
        return true;
    }

    /**
     * Methods.checkForLocationEnable starts the location settings from the activity, so the
     * support library does not hand the result to a fragment; this passes it to the fragments in
     * frame_container (NearByFragment reloads on it).
     */
    public static void forwardLocationResult(FragmentActivity activity, int requestCode, int resultCode,
                                             Intent data) {
        if (requestCode != Constants.REQUEST_CODE_LOCATION_ENABLE)
            return;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.frame_container)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AccountSettings comes back here with this extra after wiping the account.
        if (getIntent().getBooleanExtra("delete_account", false)) {
            titles.clear();
            startActivity(new Intent(this, SignupScreen.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_home);
        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        bottomMenu = findViewById(R.id.home_bottom_menu);
        for (int id : new int[]{R.id.home_nav_home, R.id.home_nav_contacts, R.id.home_nav_notifications,
                R.id.home_nav_around_me, R.id.home_nav_more}) {
            findViewById(id).setOnClickListener(this);
        }
        if (savedInstanceState == null) {
            titles.clear();
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, Dashboard.newInstance(false), TAG_DASHBOARD).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(updateChatThreads,
                new IntentFilter(ActionUtils.ACTION_UPDATE_CHAT_THREADS));
        registerReceiver(updateWall, new IntentFilter(ActionUtils.ACTION_MY_WALL_REFRESH));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateChatThreads);
        unregisterReceiver(updateWall);
    }

    public void setMessageUpdateListener(IMessageListener listener) {
        messageListener = listener;
    }

    public void setWallUpdateListener(IWallListener listener) {
        wallListener = listener;
    }

    /**
     * Sent by IMHandler after it stored a message. Listeners and tabs that are not resumed reload
     * on their own resume.
     */
    private final BroadcastReceiver updateChatThreads = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i("HomeScreen:: update chat threads");
            if (isResumed(messageListener))
                messageListener.onUpdateMessageHistory();
            Dashboard dashboard = getDashboard();
            if (dashboard != null)
                dashboard.getMessagesUnreadCount();
        }
    };

    /**
     * The global "solvora_my_wall_refresh", sent after a wall row was stored.
     */
    private final BroadcastReceiver updateWall = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i("HomeScreen:: update wall");
            if (isResumed(wallListener))
                wallListener.onWallUpdate();
            Dashboard dashboard = getDashboard();
            if (dashboard != null)
                dashboard.getWallUnreadCount();
        }
    };

    private static boolean isResumed(Object listener) {
        return listener instanceof Fragment && ((Fragment) listener).isResumed();
    }

    private Dashboard getDashboard() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_DASHBOARD);
        return fragment != null && fragment.isResumed() ? (Dashboard) fragment : null;
    }

    @Override
    public void onClick(View v) {
        navigate(v.getId(), v);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        navigate(item.getItemId(), null);
        return true;
    }

    /**
     * The bottom menu (home_nav_*) and the "more" popup (home_menu_*).
     */
    private void navigate(int id, View anchor) {
        switch (id) {
            case R.id.home_nav_home:
                showHome();
                break;
            case R.id.home_nav_contacts:
                showFragment(new ContactsFragment(), null);
                break;
            case R.id.home_nav_notifications:
                showFragment(new NotificationsFragment(), null);
                break;
            case R.id.home_nav_around_me:
                showFragment(AroundMeFragment.getInstance(), getString(R.string.home_nav_around_me));
                break;
            case R.id.home_nav_more:
                PopupMenu popup = new PopupMenu(this, anchor);
                popup.inflate(R.menu.home_menu);
                popup.setOnMenuItemClickListener(this);
                popup.show();
                break;
            case R.id.home_menu_share_post:
                showFragment(SharePostFragment.getInstance(APIValues.POSTTYPE_PUBLIC, null), null);
                break;
            case R.id.home_menu_all_contacts:
                showFragment(new AllContactsFragment(), null);
                break;
            case R.id.home_menu_profile:
                startActivity(new Intent(this, ProfileScreen.class)
                        .putExtra("user-number", PreferenceUtils.getFromPrefs("user-name", "")));
                break;
            case R.id.home_menu_broadcast:
                startActivity(new Intent(this, ContactsSelectionScreen.class));
                break;
            case R.id.home_menu_settings:
                // SettingScreen passes its extras on to HelpSettings, so they must not be null.
                startActivity(new Intent(this, SettingScreen.class).putExtras(new Bundle()));
                break;
            case R.id.home_menu_shop:
                startActivity(new Intent(this, Shop.class));
                break;
        }
    }

    private void showHome() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        titles.clear();
        getSupportActionBar().setTitle(R.string.app_name);
        Methods.setVisibility(bottomMenu, View.VISIBLE);
    }

    /**
     * Shows fragment alone over the Dashboard; Back returns to the Dashboard. Fragments that set
     * their own title on attach get a null title.
     */
    private void showFragment(Fragment fragment, String title) {
        showHome();
        pushTitle(getString(R.string.app_name));
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment)
                .addToBackStack(null).commit();
        if (title != null)
            getSupportActionBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        if (!popFragment(this))
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        forwardLocationResult(this, requestCode, resultCode, data);
    }

    /**
     * Lists call onHideBottomMenu on every scroll callback, also on their first layout; only a
     * scroll the user is dragging hides the menu, and it comes back when scrolling stops.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onHideBottomMenu() {
        if (touching)
            Methods.setVisibility(bottomMenu, View.GONE);
    }

    @Override
    public void onShowBottomMenu() {
        Methods.setVisibility(bottomMenu, View.VISIBLE);
    }
}
