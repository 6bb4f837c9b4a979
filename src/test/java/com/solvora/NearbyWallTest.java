/*
 * Robolectric tests that drive the people nearby grid, a stranger's profile, the Around me places
 * list, the wall, sharing and editing posts, and the comments screen against the backend reached
 * through TestSupport.api. Each test logs in a fresh number and seeds other users with stranger(),
 * which places them a little north of this instance's random spot. It then builds activities and
 * polls with waitFor until background requests fill the views. The helpers read text back from
 * adapters and laid-out views, deliver pushes by calling the push service directly, and query wall
 * rows through DBHelper. The only state the tests share is the random lat/lng of the instance and
 * the app-wide setup that TestSupport.newPhone does before each test.
 */
package com.solvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.solvora.adapters.PostsAdapter;
import com.solvora.db.DBHelper;
import com.solvora.fragments.NearByProfileFragment;
import com.solvora.fragments.SharePostFragment;
import com.solvora.gcm.GcmMessageListenerService;
import com.solvora.im.IMHandler;
import com.solvora.model.Post;
import com.solvora.ui.CommentsActivity;
import com.solvora.ui.HomeScreen;
import com.solvora.ui.NearbyPlaces;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.solvora.TestSupport.api;
import static com.solvora.TestSupport.loginAs;
import static com.solvora.TestSupport.newNumber;
import static com.solvora.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyWallTest {

    /** Each test's people nearby meet at a spot of their own, away from every other test's users. */
    private final double lat = -60 + 120 * Math.random(), lng = -170 + 340 * Math.random();

    /** The phone is on Wi-Fi with location on. */
    @Before
    public void wifiAndLocationOn() {
        // Prepares the app for a new test before location is switched on, so each test starts as a
        // freshly set up phone.
        TestSupport.newPhone();
        Application app = RuntimeEnvironment.getApplication();
        // Marks the GPS provider as enabled on the shadow LocationManager, so screens that check
        // for location find it on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Job 24: people nearby shows the users around, nearest first, and the filters pick by gender. */
    @Test
    public void peopleNearbyGridAndFilters() throws Exception {
        // Alice is 0.001 degrees north and Bob 0.002, so Alice is nearer and must be listed first;
        // gender "1" is the one the Female filter keeps.
        stranger("Alice", "1", lat + 0.001);
        stranger("Bob", "0", lat + 0.002);
        // Logs in after the strangers exist, so the first nearby request already finds them.
        loginAt(lat, lng);
        PeopleNearby activity = Robolectric.buildActivity(PeopleNearby.class).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.id_nearby_gv_People);
        // Waits for at least two cells rather than exactly two, because the grid may also hold
        // other users who happen to be near the random spot.
        waitFor("people nearby", () -> grid.getAdapter().getCount() >= 2);
        // Only the two nearest cells are compared, which keeps the check independent of anyone
        // farther away.
        assertEquals(Arrays.asList("Alice", "Bob"), shown(grid).subList(0, 2));
        // No toast means the nearby request returned without any error or "no users" message.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The filters act on the list already loaded, so each click is checked right away without
        // waiting.
        activity.findViewById(R.id.idtvFilterMale).performClick();
        assertTrue(shown(grid).contains("Bob") && !shown(grid).contains("Alice"));
        activity.findViewById(R.id.idtvFilterFemale).performClick();
        assertTrue(shown(grid).contains("Alice") && !shown(grid).contains("Bob"));
        activity.findViewById(R.id.idtvFilterAll).performClick();
        assertEquals(Arrays.asList("Alice", "Bob"), shown(grid).subList(0, 2));
    }

    /** Job 24: a short last page that a later scroll finds full is listed once, not twice. */
    @Test
    public void peopleNearbyRetriedLastPage() throws Exception {
        // This test needs the count of users already on the backend, because its page arithmetic
        // depends on the exact total.
        loginAt(lat, lng);
        int total = 0;
        // Pages through getnearby until a page holds fewer than 20 users, adding each page's size
        // to total; pages of 20 and 3 stop with total 23.
        for (int page = 0, got = 20; got == 20; page++, total += got) {
            got = api("api", "getnearby", "sessionid", PreferenceUtils.getFromPrefs("session-id", ""), "lat", "" + lat,
                    "long", "" + lng, "page_number", "" + page).getJSONArray("nearby").length();
        }
        // Enough users that the short last page runs past the screen, so only a scroll asks again.
        for (; total < 25 || total % 20 == 0; total++) {
            // Adds users until the total is at least 25 and not a multiple of 20, so the last page
            // is short: 0 grows to 25 (a last page of 5), and 40 grows to 41.
            stranger("Pat", "1", lat + 0.001);
        }
        // The activity is built only after seeding, so its first page comes back full and later
        // pages appear only when the grid is scrolled.
        PeopleNearby activity = Robolectric.buildActivity(PeopleNearby.class).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.id_nearby_gv_People);
        // Scrolls and waits for the adapter to grow after each scroll, until every user counted
        // above is listed.
        for (int shown = grid.getAdapter().getCount(); shown < total; shown = grid.getAdapter().getCount()) {
            final int before = shown;
            scrollDown(grid);
            waitFor("next page", () -> grid.getAdapter().getCount() > before);
        }
        // Fills the short last page up to 20: with total 25 it adds 15 users, from i = 5 up to 19.
        for (int i = total % 20; i < 20; i++) {
            stranger("Sam", "0", lat + 0.002);
        }
        // Copies total into a final local so that the lambda below can read it.
        final int listed = total;
        scrollDown(grid);
        // The count must change because the page that was short is now fetched again in full.
        waitFor("last page again", () -> grid.getAdapter().getCount() != listed);
        // Full pages plus the refilled last page: with 25 listed, 25 / 20 * 20 + 20 = 40, so the
        // first 5 users on that page are not added a second time.
        assertEquals(listed / 20 * 20 + 20, grid.getAdapter().getCount());
    }

    /** Job 25: a stranger's profile and timeline from people nearby; add them as a friend, message them. */
    @Test
    public void strangerProfileFriendRequestAndMessage() throws Exception {
        // Carol is 0.0005 degrees north, nearer than anyone else that this test creates, so she
        // should be the first cell.
        String[] carol = stranger("Carol", "1", lat + 0.0005);
        api("api", "addpost", "sessionid", carol[1], "text", "Carol's first post");
        // Opens an XMPP connection as Carol, using her number and PIN, so the test can receive
        // what the app sends her.
        XMPPTCPConnection phone = TestSupport.peer(carol[0], carol[2]);
        // Collects every Message stanza arriving on Carol's connection, from the moment before the
        // app logs in.
        PacketCollector inbox = phone.createPacketCollector(new StanzaTypeFilter(Message.class));
        loginAt(lat, lng);
        // Starts the app's own XMPP login so that the message to Carol can be sent over chat.
        IMHandler.getInstance().startXmppLogin(false, true);
        PeopleNearby activity = Robolectric.buildActivity(PeopleNearby.class).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.id_nearby_gv_People);
        // Waits until Carol is the nearest user listed, because the click below uses position 0.
        waitFor("people nearby", () -> shown(grid).indexOf("Carol") == 0);
        grid.performItemClick(null, 0, 0);
        // Runs the pending fragment transaction that the click queued, so the profile fragment is
        // attached before it is looked up.
        idle();
        Fragment profile = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(profile instanceof NearByProfileFragment);
        final View view = profile.getView();
        final LinearLayout posts = (LinearLayout) view.findViewById(R.id.ll_posts_container);
        // Waits for two separate background results: the timeline with Carol's single post, and
        // her profile stored in the local database.
        waitFor("profile and timeline", () -> posts.getChildCount() == 1
                && "Carol".equals(DBHelper.getInstance().getProfile(carol[0]).getName()));
        assertEquals("Carol", text(view, R.id.tv_name));
        assertEquals("Carol's first post", text(posts.getChildAt(0), R.id.tv_postContent));

        // The friend request is checked at three levels: the button label, the local contact and
        // user rows, and the push sent to Carol.
        view.findViewById(R.id.tv_add_as_friend).performClick();
        assertEquals("Request sent", text(view, R.id.tv_add_as_friend));
        // Looks for a contact row in which both number columns hold Carol's number and
        // friend_status is 1.
        Cursor request = DBHelper.getInstance().query("tb_contact_data", null,
                "contact_e_number=? AND contact_number=? AND friend_status=1", new String[]{carol[0], carol[0]}, null);
        assertEquals(1, request.getCount());
        assertEquals(1, DBHelper.getInstance().getUser(carol[0]).status);
        // Polls the pushes the backend recorded for Carol until one of them contains the code
        // 1011.
        waitFor("request pushed", () -> TestSupport.pushesTo(carol[0]).toString().contains("1011"));

        // Opens the message box to the stranger before any text is typed into it.
        view.findViewById(R.id.tv_message).performClick();
        ((EditText) view.findViewById(R.id.etMessageToStranger)).setText("Hi Carol");
        view.findViewById(R.id.btnSendMessageToStranger).performClick();
        // The toast is checked at once, but the chat message arrives asynchronously, so it is read
        // from the collector with a 10-second timeout.
        assertEquals(activity.getString(R.string.toast_message_sent), ShadowToast.getTextOfLatestToast());
        Message received = (Message) inbox.nextResult(10000);
        // The app sends the typed text with "subscription->" in front of it, and the test checks
        // the full body.
        assertEquals("subscription->Hi Carol", received.getBody());
        // Closes Carol's connection so that it does not stay open after the test.
        phone.disconnect();
    }

    /** Job 26: a category of Around me lists the places of its types from the Places search, nearest first. */
    @Test
    public void placesAroundMeNearestFirst() throws Exception {
        // Fixed coordinates rather than the random spot, so the Places results and the distances
        // asserted below are always the same.
        loginAt(51.5007, -0.1246);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // Opens the Around me tab, and idle() lets its view inflate before the category is
        // clicked.
        home.findViewById(R.id.home_nav_around_me).performClick();
        idle();
        home.findViewById(R.id.tv_nightlife).performClick();
        // Takes the Intent the category click started, so NearbyPlaces can be built with the same
        // extras.
        Intent started = shadowOf(home).getNextStartedActivity();
        NearbyPlaces places = Robolectric.buildActivity(NearbyPlaces.class, started).setup().get();
        final ListView list = (ListView) places.findViewById(R.id.lv_places);
        // Waits for exactly two places, because the search for this category returns two near
        // these coordinates.
        waitFor("places", () -> list.getAdapter().getCount() == 2);
        assertEquals("Nightlife", places.getSupportActionBar().getTitle().toString());
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals("Soho Night Owl Club", text(first, R.id.tv_place_name));
        assertEquals("Mayfair Lucky Star Casino", text(second, R.id.tv_place_name));
        // Distances are shown with two decimals followed by "KM", and the nearer place comes
        // first.
        assertEquals("1.53KM", text(first, R.id.tv_distance));
        assertEquals("1.93KM", text(second, R.id.tv_distance));

        home.findViewById(R.id.tv_hotel_motel).performClick();
        // A second category is opened from the same home screen, this time with the Intent that
        // its click starts.
        NearbyPlaces hotels = Robolectric.buildActivity(NearbyPlaces.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The progress dialog closing marks the end of the search, whether or not anything was
        // found.
        waitFor("hotels searched", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((ListView) hotels.findViewById(R.id.lv_places)).getAdapter().getCount()); // no restaurant
        // Polls until no thread from the Volley package is left alive, so the requests of these
        // searches have ended before the test returns.
        waitFor("searches' threads ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith("com.android.volley.")));
    }

    /** Job 27: the wall lists the rows pushes stored, a like updates only its post, a picture opens, one is deleted. */
    @Test
    public void myWallListsPushesAndDeletes() throws Exception {
        // The wall test needs no location, so it logs in as a new user without setting any
        // coordinates.
        loginAs(newNumber(), "Me");
        // photoId takes the nanosecond clock modulo 100000, and statusId appends "1", so the two
        // ids differ: 4217 gives 42171.
        String friend = newNumber(), photoId = "" + System.nanoTime() % 100000, statusId = photoId + "1";
        // Each push goes straight to the push service, which stores it as a wall row keyed by its
        // type and notification id.
        push(map("type", "1009", "from", friend, "title", "Ann's new photo", "photo_url", "dp.png",
                "notification_id", photoId));
        push(map("type", "1013", "from", friend, "title", "Ann is at the beach", "status_msg", "At the beach",
                "notification_id", statusId));
        // The like has its own type, but it carries the photo's notification_id and counter 3,
        // which is meant to update the photo's row.
        push(map("type", "1012", "from", friend, "title", "Ann liked your photo", "photo_url", "dp.png",
                "notification_id", photoId, "counter", "3"));
        // The photo row now holds counter 3, and the status row keeps 0, so the like changed only
        // the post it refers to.
        assertEquals(3, counter("1009", photoId));
        assertEquals(0, counter("1013", statusId));

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        final RecyclerView list = (RecyclerView) home.findViewById(R.id.list_activities);
        // All three titles must be laid out as rows, so rows() measures the list tall enough to
        // show them.
        waitFor("wall rows", () -> rows(list).containsAll(Arrays.asList("Ann liked your photo", "Ann is at the beach",
                "Ann's new photo")));
        row(list, "Ann's new photo").findViewById(R.id.wall_row_picture).performClick();
        // Clicking a row's picture shows the enlarged image view on the home screen.
        assertEquals(View.VISIBLE, home.findViewById(R.id.expanded_image).getVisibility());

        row(list, "Ann is at the beach").performLongClick();
        // Long-clicking opens a list dialog whose first item is taken to be delete, followed by a
        // confirmation dialog whose positive button is pressed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("row deleted", () -> !rows(list).contains("Ann is at the beach"));
        // A counter of -1 means that no tb_mywall row is left for that type and id.
        assertEquals(-1, counter("1013", statusId));
    }

    /** Job 27: home closed (Back) while the wall is still being read: the read ends without a crash. */
    @Test
    public void wallReadEndingAfterHomeClosed() throws Exception {
        loginAs(newNumber(), "Me");
        // Stack traces from any thread are gathered here, because the late wall read fails on a
        // background thread and not in the test thread.
        List<String> crashes = Collections.synchronizedList(new ArrayList<>());
        // Keeps the previous default handler so that it can be restored once the test has
        // finished.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(Arrays.toString(e.getStackTrace())));
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        // Keeps the database inside an open transaction, so the wall read started by HomeScreen
        // cannot finish until endTransaction runs after the activity is destroyed.
        db.beginTransaction();
        ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
        idle();
        // Checks that the wall list was created, meaning its fragment started before home is
        // closed.
        assertNotNull(home.get().findViewById(R.id.list_activities));
        // The flag is set to true here; the wall read clearing it to false is what the wait below
        // looks for.
        PreferenceUtils.putBooleanInPrefs("pref_load_data", true);
        // Takes home through its whole teardown while the read is still blocked.
        home.pause().stop().destroy();
        db.endTransaction();
        waitFor("wall read", () -> !PreferenceUtils.getBooleanFromPrefs("pref_load_data", true));
        // Gives the finishing read time to call back into the destroyed fragment before the crash
        // list is checked.
        Thread.sleep(300);
        Thread.setDefaultUncaughtExceptionHandler(before);
        // Only crashes whose stack mentions MyWallFragment fail the test; the whole list is
        // printed as the failure message.
        assertFalse(crashes.toString(), crashes.toString().contains("MyWallFragment"));
    }

    /** Job 28: share a post with and without a picture (api=addpost), view the picture, edit the post (api=editpost). */
    @Test
    public void sharePostWithAndWithoutPictureAndEdit() throws Exception {
        String session = login(newNumber());
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // The first share opens the share screen from the menu; the picture is attached before the
        // second share.
        share(home, "Hello wall");
        pickAndCrop(home);
        share(home, "Sunset");
        // The timeline lists the newest post first, so index 0 is "Sunset" with its picture and
        // index 1 is the post without one.
        JSONArray timeline = api("api", "gettimeline", "sessionid", session).getJSONArray("post_object");
        assertEquals("Sunset", timeline.getJSONObject(0).getString("post_text"));
        assertFalse(timeline.getJSONObject(0).getString("post_img").isEmpty());
        assertEquals("", timeline.getJSONObject(1).getString("post_img"));

        ArrayList<Post> posts = new ArrayList<>(Arrays.asList(Methods.parseForPost(timeline.getJSONObject(0))));
        // Clears the activities started earlier, so the next one read is the one that the picture
        // click starts.
        shadowOf(home).clearNextStartedActivities();
        // The adapter is built with null parent and null for the other arguments, and this click
        // path does not use them.
        View row = new PostsAdapter(home, posts, null, null, null).getView(0, null, null);
        row.findViewById(R.id.iv_postPic).performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer URI is BACKEND, then "/solvora/", then the image path that the post holds.
        assertEquals(Uri.parse(TestSupport.BACKEND + "/solvora/" + posts.get(0).postImage), view.getData());

        Post hello = Methods.parseForPost(timeline.getJSONObject(1));
        // Opens the share screen with an existing post, which puts it in edit mode with the old
        // text filled in.
        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, SharePostFragment.getInstance("public", hello)).addToBackStack(null).commit();
        idle();
        assertEquals("Hello wall", text(home, R.id.et_share_title));
        // share() finds the share screen already open, so it only replaces the text and presses
        // share again.
        share(home, "Hello again");
        assertEquals("Hello again", api("api", "gettimeline", "sessionid", session)
                .getJSONArray("post_object").getJSONObject(1).getString("post_text"));
        // The edit must also reach the local tb_app_posts table, as one row with the same post_id.
        Cursor stored = DBHelper.getInstance().query("tb_app_posts", null, "post_id=?", new String[]{"" + hello.id}, null);
        assertTrue(stored.moveToFirst() && stored.getCount() == 1);
        assertEquals("Hello again", stored.getString(stored.getColumnIndex("post_text")));
    }

    /** Job 29: the comments screen lists a post's comments and posts a new one (api=getcomments, postcomment). */
    @Test
    public void commentsListedAndPosted() throws Exception {
        // Dan posts twice, and only his second post gets the comment, so the screen has to use the
        // post id it is given.
        String[] dan = stranger("Dan", "0", lat + 0.003);
        api("api", "addpost", "sessionid", dan[1], "text", "Dan's first post");
        String postId = api("api", "addpost", "sessionid", dan[1], "text", "Dan's post")
                .getJSONObject("post_object").getString("id");
        api("api", "postcomment", "sessionid", dan[1], "postid", postId, "comment", "First!");
        // A different user opens the comments, so the list comes from the backend and not from
        // Dan's local data.
        login(newNumber());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification whose id equals the post id; opening the post's comments must
        // cancel it.
        notifications.notify(Integer.parseInt(postId), new Notification());
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
                new Intent().putExtra("key-post-id", postId)).setup().get();
        assertNull(shadowOf(notifications).getNotification(Integer.parseInt(postId)));
        final ListView list = (ListView) comments.findViewById(R.id.comments_list);
        // Two items are expected, the post and its one comment, with the comment at position 1.
        waitFor("comments", () -> list.getAdapter().getCount() == 2);
        assertEquals("First!", text(list.getAdapter().getView(1, null, list), R.id.tv_text));

        ((EditText) comments.findViewById(R.id.et_comment)).setText("Nice one");
        comments.findViewById(R.id.iv_send).performClick();
        waitFor("comment posted", () -> list.getAdapter().getCount() == 3);
        assertEquals(comments.getString(R.string.toast_comment_posted_successfully), ShadowToast.getTextOfLatestToast());
        // The backend returns the newest comment first, so "Nice one" is at index 0.
        JSONArray stored = api("api", "getcomments", "sessionid", dan[1], "postid", postId).getJSONArray("post_object");
        assertEquals("Nice one", stored.getJSONObject(0).getString("comment_text"));

        // Deleting Dan's account removes his post, so the next comment is refused by the backend.
        api("api", "deleteaccount", "sessionid", dan[1]);
        // Clears the earlier toast so that the wait below reacts only to the answer to this
        // comment.
        ShadowToast.reset();
        ((EditText) comments.findViewById(R.id.et_comment)).setText("Still there?");
        comments.findViewById(R.id.iv_send).performClick();
        waitFor("comment refused", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No post found", ShadowToast.getTextOfLatestToast());
        // A refused comment leaves the list at the three items it had before.
        assertEquals(3, list.getAdapter().getCount());
    }

    /** Jobs 24 and 28: no location known and an empty post give their messages; nothing is posted. */
    @Test
    public void emptyInputAndUnknownLocation() throws Exception {
        // This user never gets a location in prefs, so people nearby has no coordinates to search
        // with.
        String session = login(newNumber());
        PeopleNearby nearby = Robolectric.buildActivity(PeopleNearby.class).setup().get();
        waitFor("nearby answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your location is not known yet", ShadowToast.getTextOfLatestToast());
        nearby.findViewById(R.id.idtvFilterMale).performClick();
        // A filter on an empty list shows the "no users" toast instead of filtering.
        assertEquals(nearby.getString(R.string.toast_no_users_found), ShadowToast.getTextOfLatestToast());

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.onMenuItemClick(new RoboMenuItem(R.id.home_menu_share_post));
        idle();
        // Pressing share with the title left empty is refused before any request is made, so the
        // timeline checked below stays empty.
        home.findViewById(R.id.btn_share_post).performClick();
        assertEquals(home.getString(R.string.toast_can_not_post_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, api("api", "gettimeline", "sessionid", session).getJSONArray("post_object").length());
    }

    // ------------------------------------------------------------------ helpers

    /** A user signed up on the backend with a name, gender and location; {number, session, pin}. */
    private String[] stranger(String name, String gender, double lat) throws Exception {
        // Signs up through the SMS flow: sendsms, then the PIN from the backend's SMS record, then
        // verifysms, which returns the session.
        String number = newNumber();
        api("api", "sendsms", "username", number);
        String pin = TestSupport.lastPin(number);
        String session = api("api", "verifysms", "username", number, "pin", pin).getString("sessionid");
        api("api", "saveprofile", "sessionid", session, "name", name, "gender", gender);
        // Uses the lat argument with this instance's lng, so every stranger sits due north of the
        // test's spot.
        api("api", "updatelocation", "sessionid", session, "lat", "" + lat, "long", "" + lng);
        return new String[]{number, session, pin};
    }

    /**
     * Logs in through TestSupport under the name "Me" and returns the session id that the login
     * stored in prefs.
     */
    private static String login(String number) throws Exception {
        loginAs(number, "Me");
        return PreferenceUtils.getFromPrefs("session-id", "");
    }

    /**
     * Stores the coordinates in the same prefs keys from which the app reads the current location.
     */
    private static void loginAt(double lat, double lng) throws Exception {
        login(newNumber());
        PreferenceUtils.putInPrefs("latitude", "" + lat);
        PreferenceUtils.putInPrefs("longitude", "" + lng);
    }

    /**
     * Reads the text of each cell's id_nearby_tv_distance view, in adapter order; the tests
     * compare these texts with user names.
     */
    private static List<String> shown(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Asks the adapter for a new view per position, so cells need not be on screen.
            names.add(text(grid.getAdapter().getView(i, null, grid), R.id.id_nearby_tv_distance));
        }
        return names;
    }

    private static String text(Object parent, int id) {
        // Accepts either an Activity, which is searched from its decor view, or a View.
        View root = parent instanceof Activity ? ((Activity) parent).getWindow().getDecorView() : (View) parent;
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as fragment transactions and posted
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> m = new HashMap<>();
        // Takes arguments as key, value pairs; an odd count fails on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /** The push host delivering a "notification" JSON to the app's push service. */
    private static void push(Map<String, String> notification) {
        Map<String, String> data = new HashMap<>();
        // The service expects the notification JSON as a string under the "notification" key of
        // the message data.
        data.put("notification", new JSONObject(notification).toString());
        // Calls onMessageReceived directly on a freshly created service, so the row is stored
        // before push returns.
        Robolectric.buildService(GcmMessageListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** The likes counter of the wall row, -1 when there is none. */
    private static int counter(String type, String notificationId) {
        Cursor c = DBHelper.getInstance().query("tb_mywall", new String[]{"counter"},
                "notification_type=? AND notification_id=?", new String[]{type, notificationId}, null);
        // Reads only the first matching row.
        return c.moveToFirst() ? c.getInt(0) : -1;
    }

    private static List<String> rows(RecyclerView list) {
        // Measures and lays out the list at 480 by 4000 so it binds rows for its items; only
        // laid-out children are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), R.id.wall_row_text));
        }
        return texts;
    }

    /** Scrolls the grid down to its last item, which asks for the next page, and back up. */
    private static void scrollDown(GridView grid) {
        // A layout 100000 tall lays out every cell including the last, which asks for the next
        // page, and the 100 pass shrinks the grid back.
        for (int height : new int[]{100000, 100}) {
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, height);
        }
    }

    private static View row(RecyclerView list, String text) {
        // When the text is missing, indexOf gives -1, and getChildAt(-1) returns null.
        return list.getChildAt(rows(list).indexOf(text));
    }

    /** Picks a picture from the gallery and confirms the crop screen, as SharePostFragment asks. */
    private static void pickAndCrop(HomeScreen home) throws Exception {
        // Writes the PNG constant's bytes into the cache folder, so the gallery result can point
        // at a real file.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sunset.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(Base64.getDecoder().decode(PNG));
        }
        home.onMenuItemClick(new RoboMenuItem(R.id.home_menu_share_post));
        idle();
        // The image button opens a chooser dialog, whose item 1 is the gallery.
        home.findViewById(R.id.iv_share_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
        // Returns the file URI as the gallery result, after which the fragment starts the crop
        // screen.
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity cropScreen = Robolectric.buildActivity(
                eu.janmuller.android.simplecropimage.CropImage.class, crop).setup().get();
        // Confirms the crop with button1, and the result of the crop screen is passed back to home
        // as the crop request's result.
        cropScreen.findViewById(android.R.id.button1).performClick();
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
    }

    /** Types the text in the share screen (opened from the menu when none is open) and shares it. */
    private static void share(HomeScreen home, String title) throws Exception {
        // The share screen is opened only when its text field is not already on screen, so an open
        // edit screen is reused.
        if (home.findViewById(R.id.et_share_title) == null) {
            home.onMenuItemClick(new RoboMenuItem(R.id.home_menu_share_post));
            idle();
        }
        // Resets toasts so that the wait below sees this share's success toast and not one left
        // from an earlier share.
        ShadowToast.reset();
        ((EditText) home.findViewById(R.id.et_share_title)).setText(title);
        home.findViewById(R.id.btn_share_post).performClick();
        // Waits for the success toast, which comes after the backend answers.
        waitFor("posted", () -> home.getString(R.string.toast_post_successfull).equals(ShadowToast.getTextOfLatestToast()));
        // Runs the main-looper work that follows the share before returning.
        idle();
    }

    /**
     * Base64 text of the picture that pickAndCrop writes to a file.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
}
