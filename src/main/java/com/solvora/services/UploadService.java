/*
 * Uploads one file per intent as a multipart POST and broadcasts UPLOAD_NOTIFICATION. The
 * broadcast carries the server's response body, a result code, the upload id, and the FileInfo and
 * receiver passed through from the request. The form carries the api name, username and session
 * id, plus the file under a field named by the PARAM_KEY extra. FileStatusReceiver reads this
 * broadcast to send the file message and update the chat row.
 */
package com.solvora.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.solvora.model.FileInfo;
import com.solvora.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class UploadService extends IntentService {
    /**
     * Extra keys shared with callers and with FileStatusReceiver.
     */
    public static final String RESULT = "result";
    public static final String RESPONSE = "response";
    public static final String UPLOADID = "uplad_id";
    public static final String UPLOAD_NOTIFICATION = "com.examplecorp.solvora.upload.service.receiver";
    public static final String URL = "urlpath";
    public static final String PARAM_KEY = "param";
    public static final String FILEPATH = "filepath";
    public static final String SESSIONID = "session_id";
    public static final String API = "api";
    public static final String USERNAME = "username";
    public static final String FILEINFO = "fileinfo";
    public static final String RECEIVER = "receiver";
    private int result = Activity.RESULT_CANCELED;
    private Exception exception = null;

    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String urlPath = intent.getStringExtra(URL);
        String filepath = intent.getStringExtra(FILEPATH);
        String sessionid = intent.getStringExtra(SESSIONID);
        String id = intent.getStringExtra(UPLOADID);
        String api = intent.getStringExtra(API);
        String username = intent.getStringExtra(USERNAME);
        String extra = intent.getStringExtra(PARAM_KEY);
        String receiver = intent.getStringExtra(RECEIVER);
        FileInfo fileInfo = intent.getParcelableExtra(FILEINFO);
        Logger.i("UploadService:: Started for " + urlPath);
        // upload sets the result field that publishResults then reads, so the two calls must stay
        // in this order.
        String data = upload(urlPath, filepath, sessionid, api, username, extra);
        publishResults(data, result, id, fileInfo, receiver);
    }

    /**
     * Returns the response body text, or "" when no file path is given or the request throws.
     * result becomes RESULT_OK only for a 2xx response, but the body is still returned for other
     * status codes.
     */
    private String upload(String urlPath, String path, String sessionId, String api, String userName, String param) {
        String data = "";
        // the service instance handles several intents, so the previous upload's result must not carry over
        result = Activity.RESULT_CANCELED;
        try {
            Log.d("UPLOAD", "making api call for upload");
            OkHttpClient client = new OkHttpClient();
            // Only the connect timeout is raised to 3 minutes; the read and write timeouts keep
            // OkHttp's defaults.
            client.setConnectTimeout(3, TimeUnit.MINUTES);
            if (path != null && path.length() > 0) {

                Logger.h("filepath::" + path);
                File file = new File(path);
                // Every file is labelled image/png whatever its real type, and the file's own name
                // is sent as the part's filename.
                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart(API, api)
                        .addFormDataPart(USERNAME, userName)
                        .addFormDataPart("sessionid", sessionId)
                        .addFormDataPart(param, file.getName(),
                                RequestBody.create(MediaType.parse("image/png"), file))
                        .build();
                Request request = new Request.Builder()
                        .url(urlPath)
                        .post(requestBody)
                        .build();
                Response response = client.newCall(request).execute();
                data = response.body().string();
                if (response.isSuccessful())
                    result = Activity.RESULT_OK;
            }
        } catch (IOException e) {
            exception = e;
            e.printStackTrace();
        } catch (Exception e) {
            exception = e;
            e.printStackTrace();
        }
        return data;
    }

    /**
     * FileInfo and receiver are echoed unchanged so the receiver can build and address the chat
     * message.
     */
    private void publishResults(String response, int result, String id, FileInfo fileInfo, String receiver) {
        Intent intent = new Intent(UPLOAD_NOTIFICATION);
        intent.putExtra(RESPONSE, response);
        intent.putExtra(RESULT, result);
        intent.putExtra(UPLOADID, id);
        intent.putExtra(FILEINFO, fileInfo);
        intent.putExtra(RECEIVER, receiver);
        sendBroadcast(intent);
    }
}
