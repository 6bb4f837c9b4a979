/*
 * Holds the name, text, time and picture views of one comment row.
 */
package com.solvora.model;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class CommentsViewHolder {

    public TextView tvName, tvText,tvTime;
    public ImageView ivPic;
    public FrameLayout flPic;
}
