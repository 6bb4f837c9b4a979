/*
 * Holds the name and distance text views of one place row.
 */
package com.solvora.model;

import android.widget.TextView;

public class PlaceViewHolder {

    public TextView tvName,tvDistance;
}
