/*
 * Holds the server URLs plus the low-level HTTP call and a few parsing and checking helpers.
 * readJson makes a synchronous OkHttp POST, as a multipart form when a file path is given and as a
 * URL-encoded form otherwise, and returns the raw response text. ParsePost turns such text into a
 * Post, ValidateEmailAddress checks an email string, and isExternalPermissionGranted asks the
 * package manager about storage permission. The URL constants are computed once, when the class
 * loads, from a string resource.
 */
package com.solvora.network;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.solvora.R;
import com.solvora.SolvoraApplication;
import com.solvora.model.Post;
import com.solvora.util.ImageUtils;
import com.solvora.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Utils {

    /**
     * Read through SolvoraApplication.context when Utils first loads, so that context must already
     * be set before any code touches this class. All the URLs below are built from it, so a
     * server_url of X gives a BASE_URL of X/solvora/index.php.
     */
    public final static String SERVER_URL = SolvoraApplication.context.getString(R.string.server_url);
    public final static String BASE_URL = SERVER_URL + "/solvora/index.php";
    public final static String IMAGE_BASE_URL = SERVER_URL + "/solvora/";
    public final static String IMAGE_ADMIN_BASE_URL = SERVER_URL + "/solvora/admin/";
    /**
     * Also built on SERVER_URL, so nearby-place requests go to the same server with the maps
     * search path appended.
     */
    public final static String GOOGLE_NEARBY_BASE_URL = SERVER_URL + "/maps/api/place/nearbysearch/json?";
    public final static int ERROR_PIN_LIMIT = 1001;

    public static boolean IS_API_IN_PROGRESS = false;

    /**
     * Here is code for call service: posts the params (and an optional image file) and
     * returns the response body, or null on failure.
     */
    public static String readJson(String url, Bundle nvp, String filePath, String reserved) {
        RequestBody body = null;
        // A new client is made on every call, so the timeouts set below apply only to this
        // request.
        OkHttpClient client = new OkHttpClient();
        try {

            // 30-second connect and read limits for plain form posts; the upload branch raises
            // both to 1200 seconds.
            client.setConnectTimeout(30, TimeUnit.SECONDS);
            client.setReadTimeout(30, TimeUnit.SECONDS);

            Logger.h(url);
            if (filePath != null && filePath.length() > 0) {

                Logger.h("filepath::" + filePath);

                client.setConnectTimeout(1200, TimeUnit.SECONDS);
                client.setReadTimeout(1200, TimeUnit.SECONDS);

                byte[] imageBytes = ImageUtils.getImageBytesOOME(filePath, true, 0);

                // The name is the current millisecond count, for example 12345. Digits never end
                // in .jpg or .jpeg, so the check below turns it into 12345.jpeg.
                String filenameOld = "" + System.currentTimeMillis();
                Logger.h("filename::" + filenameOld);

                String filename = filenameOld;

                if (!filenameOld.endsWith(".jpg") && !filenameOld.endsWith(".jpeg")) {
                    filename += ".jpeg";
                }

                MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg; charset=utf-8");
                MultipartBuilder multBuilder = new MultipartBuilder();
                multBuilder.type(MultipartBuilder.FORM);

                // Each Bundle entry becomes a text part named after its key, read with getString,
                // and they come before the image part named "img".
                Iterator<String> keys = nvp.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    multBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                            RequestBody.create(null, nvp.getString(key)));
                }

                multBuilder.addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"img\"; filename=\""
                                + filename + "\""), RequestBody.create(MEDIA_TYPE_JPEG, imageBytes));

                body = multBuilder.build();
            } else if (nvp != null) {
                // Without a file, the params go out as a URL-encoded form instead of multipart.
                body = getNameValueList(nvp);
            }

            Request request = new Request.Builder().url(url).post(body).build();

            Response response = client.newCall(request).execute();
            // The body is read fully into a string before it is closed, so the returned text stays
            // usable afterward.
            String output = response.body().string();
            response.body().close();
            return output;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds every entry, read with getString, to a URL-encoded form body in the Bundle's key order,
     * logging each pair as it goes.
     */
    public static RequestBody getNameValueList(Bundle param) throws UnsupportedEncodingException {
        Set<String> key = param.keySet();
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        for (String k : key) {
            formEncodingBuilder.add(k, param.getString(k));
            // The session id is masked so it never reaches the log
            Logger.h("sessionid".equals(k) ? k + "=***" : k + "=" + param.getString(k));
        }
        return formEncodingBuilder.build();
    }

    /**
     * This method is used to validate email address with specific logic
     *
     * @return boolean
     */
    public static boolean ValidateEmailAddress(String email) {
        Pattern pattern;
        Matcher matcher;
        String EMAIL_PATTERN = ".+@.+\\.[a-z]+";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Reads fields from the post_object inside strJson; the opt getters give 0 or an empty string
     * for missing keys. If strJson does not parse or has no post_object, the exception is printed
     * and a Post with its initial field values is returned, never null.
     */
    public static Post ParsePost(String strJson) {
        Post post = new Post();
        JSONObject jsonResult;
        try {
            jsonResult = new JSONObject(strJson);
            JSONObject obj = jsonResult.getJSONObject("post_object");
            post.id = obj.optLong("id");
            post.postText = obj.optString("post_text");
            String pImg = obj.optString("post_img");
            // optString returns a JSON null as the text "null", and that text, in any letter case,
            // becomes an empty image path.
            post.postImage = (pImg == null || pImg.equalsIgnoreCase("null")) ? "" : pImg;
            post.postCommentCount = obj.optInt("comment_count");
            post.latitude = obj.optString("latitude");
            post.longititude = obj.optString("longitude");
            post.timestamp = obj.optLong("timestamp");
            post.updatedTime = obj.optLong("update_time");
            post.flagCount = obj.optInt("flag");
            post.postType = obj.optString("post_type");
            post.userId = obj.optLong("user_id");
            post.userName = obj.optString("name");
            post.userNumber = obj.optString("username");
            post.userPicture = obj.optString("picture");
            post.recId = obj.optLong("receiver_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return post;

    }

    /**
     * Asks the PackageManager whether this app's package holds WRITE_EXTERNAL_STORAGE, using the
     * application context so no Activity is needed. Any result other than PERMISSION_GRANTED gives
     * false.
     */
    public static boolean isExternalPermissionGranted() {

        int storagePermission = SolvoraApplication.context.getPackageManager().checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, SolvoraApplication.context.getPackageName());

        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

}
