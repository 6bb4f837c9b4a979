/*
 * Shows each cursor row as a name and a profile picture in a row inflated from the layout id given
 * to the constructor. newView inflates the row and stores its two views in a ViewHolder set as the
 * view's tag. bindView reads that holder back, picks the first non-empty of three name columns and
 * passes the picture url to the shared ImageLoader. The checkbox methods only set and report a
 * flag.
 */
package com.solvora.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.network.Utils;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlockedContactsAdapter extends SimpleCursorAdapter
{
	private Context context;
	Handler uiHandler;
	int layoutResId;
	private Uri uri;
	public ExecutorService executorService=null;
	int selectedCount=0;
	private boolean showCheckbox=false;
	ViewGroup parentGroup;
	boolean checkboxAllowed=false;
	public HashMap<String,Boolean> hmChecked=new HashMap<String, Boolean>();
	
	public BlockedContactsAdapter(Context context, int layout, Cursor c,String[] from, int[] to, int flags, boolean isMultipleAllowed )
	{
		super(context, layout, c, from, to, flags);
		this.context=context;
		// Each adapter instance creates its own pool of five threads when it is constructed.
		executorService=Executors.newFixedThreadPool(5);
		layoutResId=layout;
		checkboxAllowed=isMultipleAllowed;
		// A Handler built with no Looper argument binds to the constructing thread's Looper, so
		// the adapter must be created on a thread that has one, such as the main thread.
		uiHandler= new Handler();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		parentGroup=parent;
		
		LayoutInflater inflater = LayoutInflater.from(this.context);
		// Inflating with a null root means layout params declared on the layout's root element are
		// not applied to the row.
		View v = inflater.inflate(layoutResId, null);
		ViewHolder viewHolder=new ViewHolder();
		viewHolder.image=(ImageView) v.findViewById(R.id.id_iv_dp);
		viewHolder.nameView = (TextView) v.findViewById(R.id.tv_app_contact_name);
		v.setTag(viewHolder);
		return v;
	}

	@Override 
	public void bindView(final View v, Context context, Cursor c) 
	{
		// The cast relies on every row having been created by newView, which sets this tag.
		ViewHolder viewHolder=(ViewHolder) v.getTag();
		String name = c.getString(c.getColumnIndex("contact_name"));
        
		// Fallback example: with contact_name empty and user_name null, the row shows user_number.
		if(name==null || name.length()==0)
			name=c.getString(c.getColumnIndex("user_name"));
        
        if(name==null || name.length()==0)
			name=c.getString(c.getColumnIndex("user_number"));
        
		viewHolder.nameView.setText(name);
		String imageName=c.getString(c.getColumnIndex("user_image"));
		// The picture is requested only when an image name is present. Otherwise the empty url
		// shows the default avatar, so a recycled row does not keep the previous contact's picture.
		String url=null;
		if(imageName!=null && imageName.length()>0)
		{
			StringBuilder sb=new StringBuilder();
			sb.append(Utils.SERVER_URL + "/media/").append(imageName);
			url=sb.toString();
		}
		ImageLoader.getInstance().displayImage(url, viewHolder.image);
		v.setTag(viewHolder);
	}
	
	//to make the checkboxes visible : call in the invoking activity
	public void showCheckbox()
	{
		showCheckbox=true;
	}
	
	//to hide the checkboxes : call in the invoking activity
	public void hideCheckbox()
	{
		showCheckbox=false;
	}
	
	public boolean isCheckboxVisible()
	{
		return showCheckbox;
	}
	
	public static class ViewHolder
	{
		TextView nameView;
		public ImageView image;
	}
}
