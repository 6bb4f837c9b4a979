/*
 * Turns server JSON into Post, Profile and NearbyPlace objects, flattens posts and profiles into
 * ContentValues keyed by column name, and joins post ids into comma-separated strings. The other
 * helpers check the location providers and can prompt the user to open settings. They also compute
 * distance from the device position stored in preferences, export a chat through an email chooser,
 * convert dip sizes and color part of a TextView. The last group starts the FetchAdminMessages
 * service, either once or through repeating alarms that carry different admin_id extras.
 */
package com.solvora.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvora.R;
import com.solvora.SolvoraApplication;
import com.solvora.model.NearbyPlace;
import com.solvora.model.Post;
import com.solvora.model.Profile;
import com.solvora.services.FetchAdminMessages;
import com.solvora.ui.HomeScreen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared across screens. Most of them read SolvoraApplication.context, so it must be
 * set before they are called.
 */
public class Methods {

    /**
     * Joins the ids in list order with commas and no trailing comma; ids 5 and 9 give "5,9", and
     * an empty list gives an empty string.
     */
    public static String getPostIDs(ArrayList<Post> postArrayList) {
        String ids = "";
        for (int i = 0; i < postArrayList.size(); i++) {
            ids = ids + postArrayList.get(i).id + ",";
        }

        // Drops the comma left by the last pass; the length check matters because substring(0, -1)
        // would throw on an empty result.
        if (ids.length() > 0)
            ids = ids.substring(0, ids.length() - 1);

        return ids;
    }

    /**
     * Joins ids the same way as getPostIDs, but over the map's keys, so the order follows HashMap
     * iteration rather than insertion or id order.
     */
    public static String getPostIDsFromMap(HashMap<Integer, Post> postMap) {
        String ids = "";
        Set<Integer> keys = postMap.keySet();
        Iterator<Integer> it = keys.iterator();
        while (it.hasNext()) {
            ids = ids + it.next() + ",";
        }

        if (ids.length() > 0)
            ids = ids.substring(0, ids.length() - 1);

        return ids;
    }

    /**
     * Builds one post row from the Post plus the caller's sync time and page number, while
     * post_distance is always "0" and post_title always empty here.
     */
    public static ContentValues getPostContentValues(Post post, long postSyncTime, int pageNumber) {
        ContentValues values = new ContentValues();
        values.put("post_comment_count", post.postCommentCount);
        values.put("post_distance", "0");
        values.put("post_flags", post.flagCount);
        values.put("post_id", post.id);
        values.put("post_image", post.postImage);
        values.put("post_latitude", post.latitude);
        values.put("post_longitude", post.longititude);
        values.put("post_user_name", post.userName);
        values.put("post_page_number", pageNumber);
        values.put("post_rec_id", post.recId);
        values.put("post_sync_time", postSyncTime);
        values.put("post_text", post.postText);
        values.put("post_timestamp", post.timestamp);
        values.put("post_title", "");
        values.put("post_type", post.postType);
        values.put("post_updated_time", post.updatedTime);
        values.put("post_user_id", post.userId);
        values.put("post_user_number", post.userNumber);
        values.put("post_user_pic", post.userPicture);

        return values;
    }

    /**
     * Text fields that are null or empty are left out of the values entirely, and gender goes in
     * only inside -1..1, so a gender of 2 adds no user_gender key. user_name is the exception and
     * is always present, falling back to an empty string.
     */
    public static ContentValues getProfileContentValues(Profile profile) {
        ContentValues contentValues = new ContentValues();

        if (profile.getGender() >= -1 && profile.getGender() <= 1) {
            contentValues.put("user_gender", profile.getGender());
        }

        if (profile.getBirthdays() != null && profile.getBirthdays().length() > 0)
            contentValues.put("bday", profile.getBirthdays());

        if (profile.getLatitude() != null && profile.getLatitude().length() > 0)
            contentValues.put("user_lati", profile.getLatitude());

        if (profile.getLongitude() != null && profile.getLongitude().length() > 0)
            contentValues.put("user_longi", profile.getLongitude());

        if (profile.getUser_status() != null && profile.getUser_status().length() > 0)
            contentValues.put("user_status", profile.getUser_status());

        if (profile.getImg() != null && profile.getImg().length() > 0)
            contentValues.put("user_image", profile.getImg());

        if (profile.getName() != null && profile.getName().length() > 0)
            contentValues.put("user_name", profile.getName());
        else
            contentValues.put("user_name", "");

        if (profile.getNumber() != null && profile.getNumber().length() > 0)
            contentValues.put("user_profile_number", profile.getNumber());

        // The visibility flags and the update time are written on every call, whatever their
        // values.
        contentValues.put("show_my_bd", profile.getShowMyBirthday());
        contentValues.put("show_last", profile.getShowLastSeen());
        contentValues.put("show_nearby", profile.getShowInNearby());
        contentValues.put("show_my_number", profile.getShowMyNumber());
        contentValues.put("show_profile_pic", profile.getShowMyPicture());
        contentValues.put("last_update_time", profile.getLast_updated_time());

        return contentValues;
    }

    /**
     * Returns true only when the activity and application context exist and at least one of the
     * GPS and network providers is on. Otherwise it returns false, and when both providers are off
     * and showDialog is true it also asks the user to open location settings.
     */
    public static boolean checkForLocationEnable(final Activity activity, boolean showDialog) {
        boolean isLocationEnable = false;

        if (activity != null && SolvoraApplication.context != null) {

            LocationManager locationManager = (LocationManager) SolvoraApplication.context.getSystemService(Context.LOCATION_SERVICE);

            boolean networkEnabled = false;
            boolean gpsEnabled = false;

            // Each provider is queried in its own try, so a failure on one still lets the other be
            // checked; a failed query counts as disabled.
            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            try {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (!gpsEnabled && !networkEnabled) {
                // notify user
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                // The builder takes the activity, because a dialog needs an activity window, while
                // the texts come from the application context.
                dialog.setTitle(SolvoraApplication.context.getString(R.string.alert));
                dialog.setMessage(SolvoraApplication.context.getString(R.string.turn_on_location));
                dialog.setPositiveButton(SolvoraApplication.context.getString(R.string.hf_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // This request code is what the activity receives in onActivityResult
                        // after the settings screen closes.
                        activity.startActivityForResult(myIntent, Constants.REQUEST_CODE_LOCATION_ENABLE);
                    }
                });
                dialog.setNegativeButton(SolvoraApplication.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // The dialog is built either way but shown only on request, so callers can probe
                // the state silently with showDialog false.
                if (showDialog)
                    dialog.create().show();
            } else {
                isLocationEnable = true;
            }
        }
        return isLocationEnable;
    }

    /**
     * Copies only keys present in the JSON and leaves other Profile fields as the constructor sets
     * them. When both img and picture are present, picture is read second and wins. The default 1
     * for the show_* flags and -1 for last_update_time apply only when the key exists but its
     * value is not numeric.
     */
    public static Profile ParseProfileResponse(JSONObject jsonObject, String userNumber) throws JSONException {

        Profile profile = new Profile();

        if (jsonObject.has("name")) {
            profile.setName(jsonObject.optString("name"));
        }
        if (jsonObject.has("img")) {
            profile.setImg(jsonObject.optString("img"));
        }
        if (jsonObject.has("picture")) {
            profile.setImg(jsonObject.optString("picture"));
        }
        if (jsonObject.has("gender")) {
            profile.setGender(jsonObject.optInt("gender"));
        }
        if (jsonObject.has("bday")) {
            profile.setBirthdays(jsonObject.optString("bday"));
        }
        if (jsonObject.has("latitude")) {
            profile.setLatitude(jsonObject.optString("latitude"));
        }
        if (jsonObject.has("longitude")) {
            profile.setLongititude(jsonObject.optString("longitude"));
        }
        if (jsonObject.has("user_status")) {
            profile.setUser_status(jsonObject.optString("user_status"));
        }
        if (jsonObject.has("show_last")) {
            profile.setShowLastSeen(jsonObject.optInt("show_last", 1));
        }
        if (jsonObject.has("show_profile_pic")) {
            profile.setShowMyPicture(jsonObject.optInt("show_profile_pic", 1));
        }
        if (jsonObject.has("show_my_bd")) {
            profile.setShowMyBirthday(jsonObject.optInt("show_my_bd", 1));
        }
        if (jsonObject.has("show_my_number")) {
            profile.setShowMyNumber(jsonObject.optInt("show_my_number", 1));
        }
        if (jsonObject.has("show_nearby")) {
            profile.setShowInNearby(jsonObject.optInt("show_nearby", 1));
        }
        if (jsonObject.has("last_update_time")) {
            profile.setLast_updated_time(jsonObject.optLong("last_update_time", -1));
        }

        // The number always comes from the caller, never from the JSON.
        profile.setNumber(userNumber);

        return profile;
    }

    /**
     * Parses each element with the same field mapping as parseForPost and keys it by the id cast
     * to int, so a later row with the same id replaces the earlier one. A null array yields an
     * empty map, and an element that is not an object makes getJSONObject throw.
     */
    public static HashMap<Integer, Post> getPostsMap(JSONArray responseArray) throws Exception {
        HashMap<Integer, Post> postHashMap = new HashMap<>();

        if (responseArray != null) {
            for (int i = 0; i < responseArray.length(); i++) {

                Post post = new Post();
                JSONObject row = responseArray.getJSONObject(i);

                post.id = row.optLong("id");
                post.postText = row.optString("post_text");

                // Android's optString returns the text "null" for a JSON null, so that text is
                // mapped to an empty string as well.
                String postImage = row.optString("post_img");

                if (postImage == null || postImage.equalsIgnoreCase("null"))
                    postImage = "";
                post.postImage = postImage;
                post.postCommentCount = row.optInt("comment_count");
                post.latitude = row.optString("latitude");
                post.longititude = row.optString("longitude");
                post.timestamp = row.optLong("timestamp");
                post.updatedTime = row.optLong("update_time");
                post.flagCount = row.optInt("flag");
                post.postType = row.optString("post_type");
                post.userId = row.optLong("user_id");
                post.userName = row.optString("name");
                post.userNumber = row.optString("username");
                post.userPicture = row.optString("picture");
                post.recId = row.optLong("receiver_id");

                postHashMap.put((int) post.id, post);
            }
        }
        return postHashMap;
    }

    /**
     * Field mapping for a single post row; getPostsMap repeats it inline, so the two must be
     * changed together.
     */
    public static Post parseForPost(JSONObject row) throws Exception {
        Post post = new Post();

        post.id = row.optLong("id");
        post.postText = row.optString("post_text");

        String postImage = row.optString("post_img");

        if (postImage == null || postImage.equalsIgnoreCase("null"))
            postImage = "";
        post.postImage = postImage;
        post.postCommentCount = row.optInt("comment_count");
        post.latitude = row.optString("latitude");
        post.longititude = row.optString("longitude");
        post.timestamp = row.optLong("timestamp");
        post.updatedTime = row.optLong("update_time");
        post.flagCount = row.optInt("flag");
        post.postType = row.optString("post_type");
        post.userId = row.optLong("user_id");
        post.userName = row.optString("name");
        post.userNumber = row.optString("username");
        post.userPicture = row.optString("picture");
        post.recId = row.optLong("receiver_id");

        return post;
    }

    /**
     * Hands the action bar's current title to HomeScreen.pushTitle; nothing happens when the
     * activity or its action bar is absent.
     */
    public static void pushTitle(AppCompatActivity activity) {
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null)
                HomeScreen.pushTitle(actionBar.getTitle().toString());
        }
    }

    /**
     * Calls setVisibility only when the value actually changes; a null view is ignored.
     */
    public static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility)
            view.setVisibility(visibility);
    }

    /**
     * Reads an asset as UTF-8. readLine strips line endings, so the lines are concatenated with no
     * separator. Any exception is logged and the text read up to that point, possibly empty, is
     * returned.
     */
    public static String readFileFromAssets(String filename) {
        StringBuilder buf = new StringBuilder();
        try {
            InputStream json = SolvoraApplication.context.getAssets().open(filename);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * Accepts the response only when its status is "ok" in any letter case; any other status gives
     * an empty list. A JSONException, including one raised in parsePlace, stops parsing but keeps
     * the places already added, and the list is then sorted by distance in kilometres, nearest
     * first.
     */
    public static List<NearbyPlace> parseNearbyPlaces(String responseString) {
        List<NearbyPlace> nearbyPlaceList = new ArrayList<>();

        try {
            JSONObject mainObject = new JSONObject(responseString);
            if (mainObject.optString("status").equalsIgnoreCase("ok")) {
                JSONArray resultArray = mainObject.getJSONArray("results");

                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject placeJSON = resultArray.getJSONObject(i);

                    nearbyPlaceList.add(parsePlace(placeJSON));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses explicit less and greater tests instead of subtracting the doubles, which would
        // need rounding to an int result.
        Collections.sort(nearbyPlaceList, new Comparator<NearbyPlace>() {
            @Override
            public int compare(NearbyPlace nearbyPlace, NearbyPlace nearbyPlace1) {
                return (nearbyPlace.getDistance() < nearbyPlace1.getDistance() ? -1
                        : (nearbyPlace.getDistance() > nearbyPlace1.getDistance() ? 1 : 0));
            }
        });

        return nearbyPlaceList;
    }

    /**
     * The name is optional, but geometry.location.lat and lng are required and throw when missing.
     * The distance is measured from the device position kept in preferences, which is 0,0 when
     * nothing is stored.
     */
    private static NearbyPlace parsePlace(JSONObject placeJSON) throws JSONException {
        NearbyPlace place = new NearbyPlace();

        place.setPlaceName(placeJSON.optString("name"));

        JSONObject geometryJSON = placeJSON.getJSONObject("geometry");
        JSONObject locationJSON = geometryJSON.getJSONObject("location");


        place.setLatitude(locationJSON.getDouble("lat"));
        place.setLongitude(locationJSON.getDouble("lng"));

        Logger.d("Distance:: Lat " + PreferenceUtils.getFromPrefs("latitude", "0") + "--" + locationJSON.getDouble("lat"));

        Logger.d("Distance:: LONG " + PreferenceUtils.getFromPrefs("longitude", "0") + "--" + locationJSON.getDouble("lng"));

        place.setDistance(calculateDistance(Methods.getMyLatitude(), Methods.getMyLongitutude(), place.getLatitude(), place.getLongitude()));
        return place;
    }

    /**
     * Location.distanceBetween stores metres in element 0 and bearings in elements 1 and 2. Only
     * the metres are used, divided by 1000 to give kilometres, so 2500 m becomes 2.5.
     */
    private static double calculateDistance(double w_lat, double w_lon, double p_lat, double p_lon) {
        float distance[] = {0, 0, 0};
        double d = 0;

        Logger.d("Coordinates:: " + w_lat + "--" + w_lon + "--" + p_lat + "--" + p_lon);

        Location.distanceBetween(w_lat, w_lon, p_lat, p_lon, distance);

        if (distance.length > 0) {
            Logger.i("Distance Found:: ");
            for (int i = 0; i < distance.length; i++)
                Logger.d("Distance Found:: " + distance[i]);

            d = distance[0] / 1000;
        }
        return d;
    }

    /**
     * Parses the stored latitude; with nothing stored the default "0" gives 0.0, and a non-numeric
     * stored value makes parseDouble throw.
     */
    public static double getMyLatitude() {
        return Double.parseDouble(PreferenceUtils.getFromPrefs("latitude", "0"));
    }

    /**
     * Same parsing as getMyLatitude, for the stored longitude.
     */
    public static double getMyLongitutude() {
        return Double.parseDouble(PreferenceUtils.getFromPrefs("longitude", "0"));
    }

    /**
     * Renders the cursor's messages as text and saves them to a cache file named after the number
     * with a .txt suffix. It then opens a chooser for an email intent that carries that file. A
     * failed file write is only logged, and when no app can handle the intent a short toast is
     * shown.
     */
    public static void sendChatViaEmail(final Context context, final String toNumber, Cursor cursor) {
        EmailConversation emailConversation = new EmailConversation(cursor, toNumber);
        String chatText = emailConversation.emailConversation();

        try {
            String filePath = EmailConversation.createCachedFile(context, toNumber + ".txt", chatText);

            context.startActivity(Intent.createChooser(EmailConversation.getSendEmailIntent(
                    context.getString(R.string.chat_email_subject, context.getString(R.string.app_name), toNumber),
                    "See attached", filePath), "Send Email"));
            Logger.i("Finished sending email...");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "Gmail is not available on this device.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts density-independent pixels to pixels with the current display metrics; 16 dip at
     * density 2.0 gives 32.
     */
    public static float dipToPixels(float dipValue) {
        Resources resources = SolvoraApplication.context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Colors the first occurrence of subtext inside fulltext, and also bolds it when strong is
     * set; the span range comes from indexOf, so subtext must occur in fulltext.
     */
    public static void setTextColorMulti(TextView textView, String fulltext, String subtext, int color, boolean strong) {
        if (textView != null) {
            // The SPANNABLE buffer type makes getText return a Spannable, so spans can be added in
            // place.
            textView.setText(fulltext, TextView.BufferType.SPANNABLE);
            Spannable str = (Spannable) textView.getText();
            int i = fulltext.indexOf(subtext);
            str.setSpan(new ForegroundColorSpan(color), i, i + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (strong)
                str.setSpan(new StyleSpan(Typeface.BOLD), i, i + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Lollipop (API 21) and later get solvora_logo_tm; older versions get app_icon.
     */
    public static int getApplicationIcon() {

        // Android 5 Lollipop and above
        boolean isAboveAndroid5 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        if (isAboveAndroid5)
            return R.drawable.solvora_logo_tm;
        else
            return R.drawable.app_icon;
    }

    /**
     * Starts FetchAdminMessages with admin_id 1 now and then about every fifteen minutes. Request
     * code 100 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call, so a repeat
     * call replaces the alarm rather than adding a second one.
     */
    public static void scheduleAlarm(Context context) {
        // Construct an intent that will start the FetchAdminMessages service
        Intent intent = new Intent(context, FetchAdminMessages.class);
        intent.putExtra("admin_id", 1);
        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getService(context, 100,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Setup periodic alarm every fifteen minutes from this point onwards
        long firstMillis = System.currentTimeMillis(); // alarm is set right away
        // RTC_WAKEUP counts wall-clock time and wakes the device; the inexact variant lets the
        // system batch deliveries, so the actual times drift.
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // First parameter is the type: ELAPSED_REALTIME, ELAPSED_REALTIME_WAKEUP, RTC_WAKEUP
        // Interval can be INTERVAL_FIFTEEN_MINUTES, INTERVAL_HALF_HOUR, INTERVAL_HOUR, INTERVAL_DAY
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pIntent);
    }

    /**
     * Starts FetchAdminMessages with admin_id 2 roughly once a day at 6 AM (today's 6 AM, so at once
     * if that has passed). Its own request code 5011 keeps it apart from scheduleAlarm's, because
     * intents that differ only in extras match as the same PendingIntent.
     */
    public static void scheduleDigestAlarm(Context context) {
        // Set digest time for 6 AM
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Zeroing the minute, second and millisecond fields makes the trigger exactly 06:00:00.000
        // local time.
        calendar.set(Calendar.MILLISECOND, 0);

        // Construct an intent that will start the FetchAdminMessages service
        Intent intent = new Intent(context, FetchAdminMessages.class);
        intent.putExtra("admin_id", 2);
        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getService(context, 5011,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Setup periodic alarm every day from the digest time onwards
        long firstMillis = calendar.getTimeInMillis();
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // First parameter is the type: ELAPSED_REALTIME, ELAPSED_REALTIME_WAKEUP, RTC_WAKEUP
        // Interval can be INTERVAL_FIFTEEN_MINUTES, INTERVAL_HALF_HOUR, INTERVAL_HOUR, INTERVAL_DAY
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis,
                AlarmManager.INTERVAL_DAY, pIntent);
    }

    /**
     * Starts the service once, immediately, with the caller's id and outside any alarm; the two
     * alarms use ids 1 and 2.
     */
    public static void fetchAdminMessages(Context context, int id) {
        Intent serviceIntent = new Intent(context, FetchAdminMessages.class);
        serviceIntent.putExtra("admin_id", id);
        context.startService(serviceIntent);
    }
}
