/*
 * Bridges the download and upload services to the chat database and to one optional UI listener.
 * It receives each service's completion broadcast, tags the result bundle with FROMDOWNLOAD so the
 * listener can tell the two apart, and updates the matching chat_thread_details row. For a
 * finished upload it also builds a pipe-separated FILE message from the server's picture URL and
 * the file details, and sends it over the IM connection. When the recipient is offline, the
 * message is also sent through the push API. The listener is static, so it is shared by all
 * receiver instances until it is replaced or removed.
 */
package com.solvora.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.listners.MyGenericCallbackListner;
import com.solvora.model.FileDeliveryStatus;
import com.solvora.model.FileInfo;
import com.solvora.model.MessageStatus;
import com.solvora.model.MessageType;
import com.solvora.network.NetworkHelper;
import com.solvora.services.DownloadService;
import com.solvora.services.UploadService;
import com.solvora.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class FileStatusReceiver extends BroadcastReceiver {
    /**
     * Holds one listener at a time; setting a new one replaces the previous one.
     */
    static MyGenericCallbackListner listener = null;
    public static final String FROMDOWNLOAD = "fromdownload";
    public static final String TEXT = "text";
    /**
     * Saved on each onReceive so that callPushApi, reached later in the same call, has a context.
     */
    Context context;

    public static void setListener(MyGenericCallbackListner returnListener) {
        listener = returnListener;
    }

    public static void removeListener() {
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The action is compared ignoring case; any other action is ignored.
        if (intent.getAction().equalsIgnoreCase(DownloadService.FILE_DOWNLOAD_NOTIFICATION)) {
            Bundle resultData = intent.getExtras();
            Logger.i("Download Complete");
            if (resultData != null) {
                resultData.putBoolean(FileStatusReceiver.FROMDOWNLOAD, true);
                // The database is updated before the listener is called, so the listener sees the
                // final row state.
                handleDownload(resultData, context);
                if (listener != null) {
                    listener.callback1(resultData);
                }
            }
        } else if (intent.getAction().equalsIgnoreCase(UploadService.UPLOAD_NOTIFICATION)) {
            Bundle resultData = intent.getExtras();
            Logger.i("Upload Complete");
            if (resultData != null) {
                resultData.putBoolean(FileStatusReceiver.FROMDOWNLOAD, false);
                // TEXT carries the message that was sent, or an empty string when the upload
                // failed or the response had no picture URL.
                resultData.putString(FileStatusReceiver.TEXT, handleUpload(resultData));
                Logger.i("FileStatusReceiver:: Sending Callback");
                if (listener != null) {
                    Logger.i("FileStatusReceiver:: Callback is not null");
                    listener.callback1(resultData);
                }
            }
        }
    }


    /**
     * On success, stores the local path and its on-disk size and marks the row FINISHED. Any other
     * result code marks the row FAILED and shows a toast. Rows are matched by a message_id equal
     * to the download id.
     */
    private void handleDownload(Bundle resultData, Context context) {
        String outputPath = resultData.getString(DownloadService.FILEPATH);
        String downloadId = resultData.getString(DownloadService.DOWNLOADID);
        int resultCode = resultData.getInt(DownloadService.RESULT);
        Logger.i("FileStatusReceiver:: Downloaded File " + outputPath);
        if (resultCode == Activity.RESULT_OK) {
            ContentValues values = new ContentValues();
            values.put("file_url", outputPath);
            values.put("file_size", new File(outputPath).length());
            values.put("message_status", FileDeliveryStatus.FINISHED);
            long result = DBHelper.getInstance().updateInDB("chat_thread_details", values, "message_id", downloadId);
            Logger.i("Records Update:: For File " + result);
        } else {
            Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
            ContentValues values = new ContentValues();
            values.put("message_status", FileDeliveryStatus.FAILED);
            long result = DBHelper.getInstance().updateInDB("chat_thread_details", values, "message_id", downloadId);
            Logger.i("Records Update:: For File " + result);
        }
    }

    /**
     * Returns the message text that was sent. For example, URL "u", size 2048, name "a.jpg" and
     * the image type give "FILE|u|<type>|2048|a.jpg|<thumbnail>", while an audio file's message
     * ends after the name. The row is found by file_upload_id. If the server's JSON lacks
     * "picture", nothing is sent or stored and "" is returned.
     */
    private String handleUpload(Bundle resultData) {
        try {
            int resultCode = resultData.getInt(UploadService.RESULT);
            String response = resultData.getString(UploadService.RESPONSE);
            FileInfo fileInfo = resultData.getParcelable(UploadService.FILEINFO);
            String uploadId = resultData.getString(UploadService.UPLOADID);
            String receiver = resultData.getString(UploadService.RECEIVER);
            if (resultCode == Activity.RESULT_OK) {
                JSONObject jsonResponse = new JSONObject(response);
                String fileUrl = jsonResponse.optString("picture");
                if (fileUrl != null && fileUrl.length() > 0) {
                    // Sent in place of the Base64 data when the thumbnail file cannot be decoded.
                    String thumbnail = "noimage";
                    Bitmap thumb = BitmapFactory.decodeFile(fileInfo.thumbnailPath);
                    if (thumb != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Quality 100 keeps the thumbnail at full JPEG quality; Base64.DEFAULT
                        // inserts line breaks into the encoded text.
                        thumb.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] b = baos.toByteArray();
                        thumbnail = Base64.encodeToString(b, Base64.DEFAULT);
                        baos.close();
                    }
                    String msg = null;
                    msg = "FILE" + "|";
                    msg += fileUrl + "|";
                    msg += fileInfo.fileType + "|";
                    msg += fileInfo.fileSize + "|";

                    // File types 1 and 2 carry a name and a Base64 thumbnail, type 3 only a name
                    if (fileInfo.fileType == MessageType.TYPE_VIDEO || fileInfo.fileType == MessageType.TYPE_IMAGE) {
                        msg += fileInfo.fileName + "|";
                        msg += thumbnail;
                        Logger.i("SendFile:: Message " + msg);
                    } else if (fileInfo.fileType == MessageType.TYPE_AUDIO) {
                        msg += fileInfo.fileName;
                    }
                    Message smackMessage = sendImMessage(msg, receiver);
                    ContentValues values = new ContentValues();
                    values.put("file_remote_url", fileUrl);
                    values.put("file_upload_id", uploadId);
                    // Not sent (no connection): the row stays under its upload id and is marked FAILED.
                    if (smackMessage != null) {
                        values.put("message_id", smackMessage.getStanzaId());
                        values.put("xmpp_id", smackMessage.getThread());
                        values.put("message_seen", MessageStatus.STATE_SENT_RECEIVED);
                    }
                    values.put("message_status", smackMessage != null ? FileDeliveryStatus.FINISHED : FileDeliveryStatus.FAILED);
                    // The row is matched on the upload id, because message_id may be rewritten in
                    // this same update.
                    long result = DBHelper.getInstance().updateInDB("chat_thread_details", values, "file_upload_id", uploadId);
                    Logger.i("Records Update:: For File " + result);
                    return msg;
                }
            } else {
                Logger.e("Something is wrong while Uploading File");
                ContentValues values = new ContentValues();
                values.put("message_status", FileDeliveryStatus.FAILED);
                long result = DBHelper.getInstance().updateInDB("chat_thread_details", values, "file_upload_id", uploadId);
                Logger.i("Records Update:: For File " + result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null when the IM connection is down. A message that was sent is also forwarded to
     * the push API in its stanza string form if the recipient is offline.
     */
    private Message sendImMessage(final String msg, final String username) {
        Message smackMessage = null;
        try {
            smackMessage = IMHandler.getInstance().sendMessage(username, msg, null, true);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        if (smackMessage != null && IMHandler.getInstance().isOffline(username)) {
            callPushApi(username, smackMessage.toString());
        }
        return smackMessage;
    }

    private void callPushApi(String receiver, String msg) {
        // Uses the context saved in onReceive.
        NetworkHelper.callPushMessageAPI(null, receiver, msg, context);
    }
}
