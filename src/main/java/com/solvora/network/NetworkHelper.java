/*
 * Gives each screen a single static call per server request, and the result reaches the
 * ApiResultListener passed in. Most server calls follow the same path: check connectivity, add the
 * stored user name and session id through InsertAuth, then give the Bundle, progress flag and
 * listener to a new JsonFetcher and execute it against Utils.BASE_URL. Every such call posts to
 * that one URL, so they differ only in the Bundle they send and, for uploads, a file path. The
 * nearby-place calls instead build a query string from stored coordinates and start an
 * AroundMeFetcher. No state is kept between calls; user data is read from preferences each time.
 */
package com.solvora.network;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.solvora.R;
import com.solvora.SolvoraApplication;
import com.solvora.listners.ApiResultListener;
import com.solvora.location.AroundMeFetcher;
import com.solvora.util.Logger;
import com.solvora.util.NetworkUtils;
import com.solvora.util.PhoneNumberUtils;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;

/**
 * Has no fields, and all but getNearbyPlacesNext are static, so most requests need no instance and
 * share nothing except the preferences they read.
 */
public class NetworkHelper {

    /**
     * Posts params exactly as given, with no username or sessionid added. When offline it only
     * shows the unstable-network toast, and the listener is never called because it is never
     * handed to a fetcher.
     */
    public static void sendSMSAPI(Activity context, Bundle params, ApiResultListener listener,
                                  boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(params);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Same flow as sendSMSAPI: no InsertAuth, so the caller must put every field the request needs
     * into params itself.
     */
    public static void doPost(Activity context, Bundle params, ApiResultListener listener,
                              boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(params);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Takes a plain Context and makes no connectivity check, so it can run outside an Activity and
     * always hands the request to the fetcher, even offline, with no toast.
     */
    public static void syncContactsAPI(Context context, Bundle params, ApiResultListener listener,
                                       boolean isShowProgress) {
        Bundle mBasiParms = InsertAuth(params);
        String url = Utils.BASE_URL;
        JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
        fetcher.setParams(mBasiParms);
        fetcher.setOnApiListener(listener);
        fetcher.execute(url);
    }

    /**
     * Adds credentials, then replaces the "phonenumbers" entry with its
     * PhoneNumberUtils.convertToE164 form, so the caller must put that entry in params first. It
     * is the only call that gives the fetcher a progress message, "Sending invites...", where the
     * others pass null.
     */
    public static void inviteContactsAPI(final Activity context, Bundle params,
                                         ApiResultListener listener, boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            // InsertAuth writes into params itself, so the caller's Bundle also carries username
            // and sessionid after this line.
            Bundle mBasiParms = InsertAuth(params);
            mBasiParms.putString("phonenumbers",
                    PhoneNumberUtils.convertToE164(mBasiParms.getString("phonenumbers")));

            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, "Sending invites...");
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Sends params without stored credentials, like sendSMSAPI; the caller supplies whatever the
     * login request carries.
     */
    public static void loginAPI(Activity context, Bundle params, ApiResultListener listener,
                                boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(params);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Puts the stored "user-name" under "username", prefixing "+" when it lacks one, and the
     * stored "session-id" under "sessionid", then returns the same Bundle it was given, not a
     * copy. For example a stored 4915112345 is sent as +4915112345, while +4915112345 is sent
     * unchanged. The startsWith check runs on a value read with a null default, so every caller
     * requires a user name to have been saved already.
     */
    private static Bundle InsertAuth(Bundle params) {
        String userName = PreferenceUtils.getFromPrefs("user-name", null);
        if (!userName.startsWith("+")) {
            userName = "+" + userName;
        }

        params.putString("username", userName);
        params.putString("sessionid",
                PreferenceUtils.getFromPrefs("session-id", null));

        return params;
    }

    /**
     * The standard authenticated flow: offline shows the toast and sends nothing; otherwise
     * credentials are added and a fetcher without a progress message is started.
     */
    public static void GetProfileAPI(Activity context, Bundle params, ApiResultListener listener,
                                     boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            Bundle mBasiParms = InsertAuth(params);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Same authenticated flow as GetProfileAPI; only the contents of params set this request
     * apart.
     */
    public static void DeletePostAPI(Activity context, Bundle params, ApiResultListener listener,
                                     boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            Bundle mBasiParms = InsertAuth(params);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Same authenticated flow as GetProfileAPI, with the caller's params and InsertAuth's
     * credentials as the whole request.
     */
    public static void AddAsFriendAPI(Activity context, Bundle params,
                                      ApiResultListener listener, boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            Bundle mBasiParms = InsertAuth(params);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Same authenticated flow as GetProfileAPI; the isShowProgress flag is passed straight to the
     * fetcher.
     */
    public static void getWallAPI(Activity context, Bundle params, ApiResultListener listener,
                                  boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            Bundle mBasiParms = InsertAuth(params);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * The condition is inverted compared with the calls around it: offline, the method just
     * returns with no toast and no listener call, so callers must not rely on a callback to clear
     * any waiting state.
     */
    public static void getAdminMessages(Activity context, Bundle params, ApiResultListener listener,
                                        boolean isShowProgress) {
        if (NetworkUtils.isNetworkConnected()) {
            Bundle mBasiParms = InsertAuth(params);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Adds only sessionid, read through the Context overload of getFromPrefs, and no username, so
     * the request carries whatever user identity the caller already put in params.
     */
    public static void GetTimelineAPI(Activity context, Bundle params, ApiResultListener listener,
                                      boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            String sessionId = PreferenceUtils.getFromPrefs(context, "session-id", null);
            params.putString("sessionid", sessionId);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(params);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Same authenticated flow as GetProfileAPI.
     */
    public static void GetCommentsAPI(Activity context, Bundle params, ApiResultListener listener,
                                      boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            Bundle mBasiParms = InsertAuth(params);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Same authenticated flow as GetProfileAPI; params is modified in place by InsertAuth.
     */
    public static void GetUserProfilesAPI(Activity context, Bundle params,
                                          ApiResultListener listener, boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            Bundle mBasiParms = InsertAuth(params);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Builds its own Bundle instead of taking one: "api" is set to "blockuser", InsertAuth adds
     * credentials, then friendid and status come from the arguments. It always passes false for
     * progress, so nothing is shown while it runs.
     */
    public static void blockUser(Activity context, String friendNumber, String status,
                                 ApiResultListener listener) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            Bundle api = new Bundle();
            api.putString("api", "blockuser");
            Bundle mBasiParms = InsertAuth(api);

            mBasiParms.putString("friendid", friendNumber);
            mBasiParms.putString("status", status);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, false, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Has no Activity parameter and uses SolvoraApplication.context, so it can run with no screen
     * open. There is no connectivity check, so the fetcher is started even offline.
     */
    public static void UpdateLocationAPI(Bundle params, ApiResultListener listener,
                                         boolean isShowProgress) {
        Bundle mBasiParms = InsertAuth(params);
        String url = Utils.BASE_URL;
        Context context = SolvoraApplication.context;
        JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
        fetcher.setParams(mBasiParms);
        fetcher.setOnApiListener(listener);
        fetcher.execute(url);
    }

    /**
     * Same authenticated flow as GetProfileAPI.
     */
    public static void GetNearByAPI(Activity context, Bundle params, ApiResultListener listener,
                                    boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            Bundle mBasiParms = InsertAuth(params);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Passes filePath to execute as a second argument after the URL, so the fetcher gets both the
     * params and a file; the rest is the standard authenticated flow.
     */
    public static void AddPostAPI(Activity context, Bundle params, ApiResultListener listener,
                                  String filePath, boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            Bundle mBasiParms = InsertAuth(params);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url, filePath);
        }
    }

    /**
     * Same two-argument execute as AddPostAPI, so the profile params and the file at filePath go
     * out in one request.
     */
    public static void SaveProfileAPI(Activity context, Bundle params, ApiResultListener listener,
                                      String filePath, boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            Bundle mBasiParms = InsertAuth(params);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url, filePath);
        }
    }

    /**
     * Same authenticated flow as GetProfileAPI.
     */
    public static void deletAccountAPI(Activity context, Bundle params, ApiResultListener listener,
                                       boolean isShowProgress) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            Bundle mBasiParms = InsertAuth(params);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }

    /**
     * Takes a plain Context, never shows progress and makes no connectivity check, so it can be
     * called where no Activity exists and always starts the fetcher.
     */
    public static void registerGCMToken(Context context, Bundle params, ApiResultListener listener) {
        Bundle mBasiParms = InsertAuth(params);
        String url = Utils.BASE_URL;
        JsonFetcher fetcher = new JsonFetcher(context, false, null);
        fetcher.setParams(mBasiParms);
        fetcher.setOnApiListener(listener);
        fetcher.execute(url);
    }

    /**
     * The toast appears only when the Activity is non-null, not finishing and the device is
     * offline. In every other case, including offline with a null or finishing Activity, the
     * request with "api" set to "pushmessage" is built and started. Its listener is null, so the
     * caller gets no result.
     */
    public static void callPushMessageAPI(Activity context, final String phoneNumber, String message,
                                          Context cx) {
        if (context != null && !context.isFinishing() && !NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, cx.getString(R.string.tw_lbl_unstable_network));
        } else {

            Bundle api = new Bundle();
            api.putString("api", "pushmessage");
            Bundle mBasiParms = InsertAuth(api);

            mBasiParms.putString("usertosend", phoneNumber);
            mBasiParms.putString("message", message);

            String url = Utils.BASE_URL;
            // Uses cx, not the Activity, because the Activity may be null on this branch.
            JsonFetcher fetcher = new JsonFetcher(cx, false, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(null);
            fetcher.execute(url);
        }
    }

    /**
     * Uses the same toast condition as callPushMessageAPI, but sends "api" as "sendpush" with
     * friendid, message and pushtype, and passes apiResultListener through so the caller does get
     * the result.
     */
    public static void callSendPushMessageAPI(Activity context, String receiverID,
                                              String message, Context cx, String type,
                                              ApiResultListener apiResultListener) {
        if (context != null && !context.isFinishing() && !NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(context, cx.getString(R.string.tw_lbl_unstable_network));
        } else {
            Bundle api = new Bundle();
            // Reads the user name through cx, which must be non-null, and applies the same "+"
            // rule as InsertAuth.
            String userName = PreferenceUtils.getFromPrefs(cx, "user-name", null);
            if (!userName.startsWith("+")) {
                userName = "+" + userName;
            }
            api.putString("api", "sendpush");
            Bundle mBasiParms = InsertAuth(api);
            // Overwrites the username InsertAuth just wrote with the one read above; both come
            // from "user-name", so the value normally matches.
            mBasiParms.putString("username", userName);
            mBasiParms.putString("friendid", receiverID);
            mBasiParms.putString("message", message);
            mBasiParms.putString("pushtype", type);

            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(cx, false, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(apiResultListener);
            fetcher.execute(url);
        }
    }

    /**
     * Reads the stored coordinates as strings, with blank or whitespace-only values treated as
     * "0", and sends nothing when both parse to 0.0; the listener is then never called. For
     * example latitude "48.1" and longitude " " give lat 48.1 and lng 0.0, and the request is
     * still sent. Any other stored text must be a number, since Double.parseDouble throws
     * NumberFormatException otherwise.
     */
    public static void getNearbyPlaces(Activity activity, Context context, ApiResultListener listener,
                                       String nearByType) {
        if (activity != null && !activity.isFinishing() && !NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(activity, context.getString(R.string.tw_lbl_unstable_network));
        } else {
            String latitude = PreferenceUtils.getFromPrefs("latitude", "0").trim();
            if (latitude.length() == 0) {
                latitude = "0";
            }
            String longitude = PreferenceUtils.getFromPrefs("longitude", "0").trim();
            if (longitude.length() == 0) {
                longitude = "0";
            }
            double lat = Double.parseDouble(latitude);
            double lng = Double.parseDouble(longitude);
            Logger.d("Location:: " + lat + "," + lng);
            if (lat != 0.0 || lng != 0.0) {
                AroundMeFetcher fetcher = new AroundMeFetcher(context, true, "Please Wait...", listener);
                // The radius comes from the nearby_radius string resource, and nearByType goes
                // into the types value unchanged.
                String googleNearbyUrl = Utils.GOOGLE_NEARBY_BASE_URL + "location=" + lat + "," + lng
                        + "&radius=" + context.getString(R.string.nearby_radius)
                        + "&types=" + nearByType;
                // The API key is appended after logging so it never reaches the log
                Logger.i("URL:: " + googleNearbyUrl);
                fetcher.execute(googleNearbyUrl
                        + "&key=" + context.getString(R.string.google_api_browser_keyy));
            }
        }
    }

    /**
     * An instance method, so callers need a NetworkHelper object. It asks for a further page using
     * only pagetoken and key; the coordinates only decide whether to send it. Unlike
     * getNearbyPlaces, stored values are neither trimmed nor defaulted when blank, so they must
     * parse as numbers. It reads a different key resource, google_api_keyy, and passes false and
     * null to the fetcher where getNearbyPlaces passes true and a message.
     */
    public void getNearbyPlacesNext(Activity activity, Context context, ApiResultListener listener,
                                    String nextToken) {
        if (activity != null && !activity.isFinishing() && !NetworkUtils.isNetworkConnected()) {
            ToastNotifUtils.showToastMessage(activity, context.getString(R.string.tw_lbl_unstable_network));
        } else {

            String latitude = PreferenceUtils.getFromPrefs("latitude", "0");
            String longitude = PreferenceUtils.getFromPrefs("longitude", "0");
            double lat = Double.parseDouble(latitude);
            double lng = Double.parseDouble(longitude);

            if (lat != 0.0 || lng != 0.0) {
                AroundMeFetcher fetcher = new AroundMeFetcher(context, false, null, listener);
                String googleNearbyUrl = Utils.GOOGLE_NEARBY_BASE_URL + "pagetoken="
                        + nextToken + "&key=" + context.getString(R.string.google_api_keyy);

                fetcher.execute(googleNearbyUrl);
            }
        }
    }

    /**
     * Like getAdminMessages, being offline is silent: no toast and no listener call.
     */
    public static void getForceUpdateAPI(Activity context, Bundle params,
                                         ApiResultListener listener, boolean isShowProgress) {
        if (NetworkUtils.isNetworkConnected()) {
            Bundle mBasiParms = InsertAuth(params);
            String url = Utils.BASE_URL;
            JsonFetcher fetcher = new JsonFetcher(context, isShowProgress, null);
            fetcher.setParams(mBasiParms);
            fetcher.setOnApiListener(listener);
            fetcher.execute(url);
        }
    }
}
