/*
 * Downloads one file per intent with OkHttp to the given output path. It reports the outcome with
 * a FILE_DOWNLOAD_NOTIFICATION broadcast carrying the path, a result code and the caller's
 * download id. An existing file at that path counts as already downloaded, so no request is made.
 * On any failure the file is removed and RESULT_CANCELED is sent.
 */
package com.solvora.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.solvora.util.Logger;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;

public class DownloadService extends IntentService {
    /**
     * Extra keys shared with FileStatusReceiver, which reads FILEPATH, RESULT and DOWNLOADID from
     * the broadcast.
     */
    public static final String RESULT = "result";
    public static final String FILEPATH = "filepath";
    public static final String DOWNLOADID = "download_id";
    public static final String OUTPUTPATH = "outpath";
    public static final String URL = "urlpath";
    public static final String FILE_DOWNLOAD_NOTIFICATION = "com.examplecorp.solvora.download.service.receiver";
    /**
     * Set on every path through onHandleIntent before it is published.
     */
    private int result = Activity.RESULT_CANCELED;
    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String urlPath = intent.getStringExtra(URL);
        String outputPath = intent.getStringExtra(OUTPUTPATH);
        String downloadId = intent.getStringExtra(DOWNLOADID);
        Logger.i("DownloadService:: Started for " + urlPath);
        File resultFile = new File(outputPath);
        // Any existing file is taken as complete, so only finished downloads may be left at
        // outputPath.
        if (resultFile.exists()) {
            result = Activity.RESULT_OK;
            publishResults(resultFile.getAbsolutePath(), result, downloadId);
        } else {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(urlPath)
                        .get()
                        .build();
                Response response = null;
                response = client.newCall(request).execute();
                // The sink is opened before the status check, so an HTTP error still creates the
                // file; the catch removes it.
                BufferedSink sink = Okio.buffer(Okio.sink(resultFile));
                try {
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code() + " for " + urlPath);
                    sink.writeAll(response.body().source());
                } finally {
                    // Both are closed whether or not the copy succeeded.
                    sink.close();
                    response.body().close();
                }
                result = Activity.RESULT_OK;
            } catch (Exception e) {
                e.printStackTrace();
                // A partial or error file would pass the exists check above on the next try.
                resultFile.delete();
                result = Activity.RESULT_CANCELED;
            }
            Logger.i("DownloadService:: Download Success at " + resultFile.getAbsolutePath());
            // Sent in both outcomes; the result code tells the receiver which one occurred.
            publishResults(resultFile.getAbsolutePath(), result, downloadId);
        }
    }

    private void publishResults(String outputPath, int result, String downloadId) {
        Intent intent = new Intent(FILE_DOWNLOAD_NOTIFICATION);
        intent.putExtra(FILEPATH, outputPath);
        intent.putExtra(RESULT, result);
        intent.putExtra(DOWNLOADID, downloadId);
        sendBroadcast(intent);
    }
}
