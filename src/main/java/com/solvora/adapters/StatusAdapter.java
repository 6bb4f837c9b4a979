/*
 * Supplies the strings of a spinner, using the view_spinner_dropdown layout for both the closed
 * spinner and its drop-down list. getView and getDropDownView read the context and items fields,
 * and only the (Context, String[]) constructor sets them, so that is the constructor these methods
 * work with. Each newly inflated row stores a StatusHolder as its view tag, so a recycled row
 * finds its TextView without another lookup.
 */
package com.solvora.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvora.R;

import java.util.List;

public class StatusAdapter extends ArrayAdapter<String> {
	Context context;
	/**
	 * The same array is given to super and read by index in both view methods, so positions must
	 * fall inside it.
	 */
	String[] items = null;
	
	private static class StatusHolder
	{
		TextView textView;
	}
	
	public StatusAdapter(Context context, int resource) {
		super(context, resource);
	}
	
	public StatusAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}
	
	public StatusAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	public StatusAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
		super(context, resource, textViewResourceId, objects); 
	}
	
	public StatusAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects); 
	}
	
	public StatusAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects); 
	}
	
	public StatusAdapter(Context context, String[] objects) { 
		super(context, R.layout.view_spinner_dropdown, R.id.idtvSpinnerText1, objects); 
		this.context = context;
		items = objects;

	}
	
	@Override
	public String getItem(int position) { 
		return super.getItem(position); 
	}

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is built on each call but kept only when a new view is inflated; for a
		// recycled view the holder from its tag replaces it.
		StatusHolder holder = new StatusHolder(); 
		
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.view_spinner_dropdown, null);
			holder.textView = (TextView) convertView.findViewById(R.id.idtvSpinnerText1);
			
			convertView.setTag(holder); 
		} else {
			holder = (StatusHolder) convertView.getTag();
		} 
		
		holder.textView.setText(items[position].toString()); 
		// Only the closed spinner view gets the tw_text_color colour; drop-down rows keep the
		// layout's own colour.
		holder.textView.setTextColor(context.getResources().getColor(R.color.tw_text_color));
		
		return convertView; 
	}

	@Override 
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		StatusHolder holder = new StatusHolder(); 

		if(convertView == null) { 
			convertView = LayoutInflater.from(context).inflate(R.layout.view_spinner_dropdown, null);
		
			holder.textView = (TextView) convertView.findViewById(R.id.idtvSpinnerText1);
			convertView.setTag(holder); 
		} else {
			holder = (StatusHolder) convertView.getTag();
		} 

		holder.textView.setText(items[position].toString());

			
		return convertView; 
	} 


}
