/*
 * Shows the comments on one post, whose id comes from the launching intent, with the post's text
 * and image as a list header and a field for adding a comment. onCreate checks the id, clears a
 * notification, binds the list to allComments through CommentsAdapter, requests the existing
 * comments and builds the header from the locally stored post. Fetched comments arrive in
 * onApiResult, and a posted comment is appended locally only after a successful reply from
 * PostCommentApi, so both paths change the same list the adapter reads. Tapping a commenter's
 * picture opens their profile only when the intent allowed it.
 */
package com.solvora.ui;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.adapters.CommentsAdapter;
import com.solvora.db.DBHelper;
import com.solvora.listners.ApiResultListener;
import com.solvora.model.Comment;
import com.solvora.model.Post;
import com.solvora.network.NetworkHelper;
import com.solvora.network.Utils;
import com.solvora.util.ImageUtils;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends AppCompatActivity implements ApiResultListener
{
    private CommentsAdapter adapter;
    /**
     * The adapter is given this same list, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private ArrayList<Comment> allComments = new ArrayList<Comment>();
    private ListView list;
    private EditText etComment;
    /**
     * Checked in onCreate to be non-empty, then sent with both the fetch and the post requests.
     */
    private String postID = "";
    /**
     * False when the KEY_OPENPROFILE extra is absent, which makes onClickCommentsRowPic do
     * nothing.
     */
    private boolean blCanOpenProfile = false;

    public static final String KEY_POST_ID = "key-post-id";
    public static final String KEY_OPENPROFILE = "key-open-profile";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_screen);

        setTitle(getString(R.string.ttl_comments));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Callers must pass extras holding KEY_POST_ID; a null or empty id ends creation with the
        // RuntimeException below.
        postID = getIntent().getExtras().getString(KEY_POST_ID);
        if (postID == null || postID.length() == 0)
        {
            throw new RuntimeException("For comments, plz give me some post id");
        }
        // Runs after the id check because removeTopNotification derives the notification id from
        // postID.
        removeTopNotification();

        blCanOpenProfile = getIntent().getExtras().getBoolean(KEY_OPENPROFILE);

        list = (ListView) findViewById(R.id.comments_list);

        adapter = new CommentsAdapter(allComments, this);

        list.setAdapter(adapter);

        ImageView imgSend = (ImageView) findViewById(R.id.iv_send);
        etComment = (EditText) findViewById(R.id.et_comment);

        imgSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Trimmed first, so input of only spaces sends nothing.
                String comment = etComment.getText().toString().trim();

                if (comment.length() > 0)
                    PostCommentApi(comment);

            }
        });

        // The request is asynchronous; its reply reaches this activity's onApiResult.
        CallCommentsApi();

        // The post must already be in the local database, since prepareHeaderLayout reads its
        // fields without a null check.
        prepareHeaderLayout();
    }

    private void prepareHeaderLayout()
    {
        Post post=DBHelper.getInstance().getPostById(postID);
        LayoutInflater infalInflater = LayoutInflater.from(getApplicationContext());
        View headerLayout = infalInflater.inflate(R.layout.view_post,
                null);
        TextView tvText = (TextView) headerLayout
                .findViewById(R.id.idtvPostText);
        // Empty or null text hides the text view instead of showing a blank line.
        if(post.postText!=null && post.postText.length()>0)
        {
            tvText.setText(post.postText);
        }
        else
        {
            tvText.setVisibility(View.GONE);
        }
        ImageView imgViewPostImage = (ImageView) headerLayout.findViewById(R.id.idivPostImage);
        if (post.postImage != null && post.postImage.length() > 0) {
            // The URL joins SERVER_URL, "/app/" and the stored relative path; postImage
            // "img/p.jpg" gives SERVER_URL + "/app/img/p.jpg".
            String imageURL = Utils.SERVER_URL + "/app/"+post.postImage;
            ImageLoader.getInstance().displayImage(imageURL, imgViewPostImage, ImageUtils.getDefaultDisplayOptions());
        } else {
            imgViewPostImage.setVisibility(View.GONE);
        }
        if( list.getHeaderViewsCount()>0)
        {
            list.removeHeaderView(headerLayout);
        }
        // The header takes list position 0, ahead of every comment row.
        list.addHeaderView(headerLayout);
    }
    private void removeTopNotification()
    {
        NotificationManager nm = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // postID "42" cancels notification 42; "0" or a non-numeric id such as "abc" falls back to
        // id 1.
        int id=1;
        try
        {
            int parsedId=Integer.parseInt(postID);
            if (parsedId >= 1)
            {
                id=parsedId;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        nm.cancel(id);
    }
    private void CallCommentsApi()
    {
        Bundle b = new Bundle();
        // The same NetworkHelper entry serves fetch and post; the "api" value selects the server
        // action.
        b.putString("api", "getcomments");
        b.putString("postid", "" + postID);

        NetworkHelper.GetCommentsAPI(this, b, this, true);
    }

    private void PostCommentApi(final String comment)
    {
        Bundle b = new Bundle();
        b.putString("api", "postcomment");
        b.putString("postid", "" + postID);
        b.putString("comment", comment);

        // A separate anonymous listener keeps post replies apart from the fetch replies handled by
        // this activity.
        NetworkHelper.GetCommentsAPI(this, b, new ApiResultListener()
        {
            // Timeouts and errors are ignored, and the text stays in the field because it is only
            // cleared on success.
            @Override
            public void onTimeOut()
            {
            }

            @Override
            public void onError(String error)
            {

            }

            @Override
            public void onApiResult(String result)
            {
                // A reply without success 1 means the comment was not posted: its
                // errorDescription is shown, and the comment stays in the field to send again.
                JSONObject reply = new JSONObject();
                try
                {
                    // If the reply is not valid JSON, reply stays empty, optInt gives 0 and the
                    // failure branch shows the default message.
                    reply = new JSONObject(result);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                if (reply.optInt("success") != 1)
                {
                    if (!isFinishing())
                        Toast.makeText(getApplicationContext(), reply.optString("errorDescription", getString(R.string.toast_unable_to_process_request)), Toast.LENGTH_SHORT).show();
                    return;
                }

                // When the activity is finishing, the toast, the list update and the database
                // write are all skipped.
                if (!isFinishing())
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_comment_posted_successfully), Toast.LENGTH_SHORT).show();
                    // The reply is also parsed as a post so the stored copy can be refreshed at
                    // the end.
                    Post rawPost = Utils.ParsePost(result);
                    Comment newComment = new Comment();
                    // The new row is built from preferences rather than the reply; authorName
                    // becomes "NAME" when no "username" preference exists, and no picture is set.
                    newComment.authorName = PreferenceUtils.getFromPrefs(getApplicationContext(),
                            "username", "NAME");
                    newComment.text = comment;
                    newComment.username = PreferenceUtils.getFromPrefs(getApplicationContext(),
                            "user-name", "");
                    // Seconds since the epoch.
                    newComment.timestamp = System.currentTimeMillis() / 1000;

                    // Added at the end of the list, so it shows below the fetched comments.
                    allComments.add(newComment);

                    adapter.notifyDataSetChanged();
                    etComment.setText("");


                    // Updates the tb_app_posts row whose post_id matches the parsed post, stamped
                    // with the current time in milliseconds.
                    DBHelper.getInstance().updateInDB("tb_app_posts", Methods.getPostContentValues(rawPost, System.currentTimeMillis(), rawPost.pageNumber), "post_id", "" + rawPost.id);
                }
            }

        },true);
    }

    /**
     * Handles the comment fetch: success 0 leaves the list as it is, and any other value appends
     * the post_object comments to what is already shown.
     */
    @Override
    public void onApiResult(String result)
    {
        try
        {
            JSONObject obj = new JSONObject(result);

            int success = obj.optInt("success");
            if (success == 0)
            {
                return;
            }
            else
            {
                allComments.addAll(ParseComments(obj.optJSONArray("post_object")));

                adapter.notifyDataSetChanged();
            }
        }
        catch (JSONException e)
        {
            // A malformed reply, or an element ParseComments cannot read, is only logged and adds
            // nothing.
            e.printStackTrace();
        }
    }

    /**
     * A null array gives an empty list. Received [A, B, C] comes back as [C, B, A].
     */
    private ArrayList<Comment> ParseComments(JSONArray jsonComments) throws JSONException
    {
        ArrayList<Comment> arr = new ArrayList<Comment>();
        if (jsonComments != null)
        {
            for (int i = 0; i < jsonComments.length(); i++)
            {
                // getJSONObject throws when an element is not an object, which abandons the whole
                // parse.
                JSONObject obj = jsonComments.getJSONObject(i);

                Comment comment = new Comment();
                comment.authorName = obj.optString("name");
                comment.text = obj.optString("comment_text");
                comment.timestamp = obj.optLong("timestamp");
                comment.picture = obj.optString("picture");
                comment.username = obj.optString("username");

                // A missing name gives "" from optString; that, an empty name or the literal
                // "null" falls back to the username, so {"name":"null","username":"u1"} gives
                // authorName "u1".
                if(comment.authorName==null || comment.authorName.length()==0 || comment.authorName.equalsIgnoreCase("null"))
                {
                    comment.authorName=comment.username;
                }
                // Insert each comment at the start, reversing the order received.
                if (arr.size() > 0)
                {
                    arr.add(0, comment);
                }
                else
                {
                    arr.add(comment);
                }
            }
        }

        return arr;
    }


    /**
     * Fetch timeouts and errors leave the list empty with no message.
     */
    @Override
    public void onTimeOut()
    {
    }

    @Override
    public void onError(String error)
    {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the Comment stored as the view's tag under R.id.iv_dp and sends its username as the
     * "user-number" extra to ProfileScreen.
     */
    public void onClickCommentsRowPic(View view)
    {
        if (blCanOpenProfile)
        {
            Comment comment = (Comment) view.getTag(R.id.iv_dp);
            if (comment != null)
            {
                Logger.i(comment.authorName + "-" + comment.username);
                Bundle bundle = new Bundle();
                bundle.putString("user-number", comment.username);

                Intent intnt = new Intent(getApplicationContext(), ProfileScreen.class);
                intnt.putExtras(bundle);
                startActivity(intnt);
            }
        }
    }
}
