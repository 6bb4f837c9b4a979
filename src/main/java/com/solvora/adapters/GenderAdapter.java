/*
 * Spinner adapter over a String array of genders, drawn in view_spinner_dropdown rows. The array
 * is given to ArrayAdapter and also kept in genders. getView and getDropDownView index genders by
 * position, and only the closed view sets tw_text_color.
 */
package com.solvora.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvora.R;

public class GenderAdapter extends ArrayAdapter<String> {
	String genders[] = null;
	Context context;

	public GenderAdapter(Context context, int resource,
			String[] objects) {
		super(context, R.layout.view_spinner_dropdown, R.id.idtvSpinnerText1, objects);
		this.context = context;
		this.genders = objects;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GenderHolder holder = new GenderHolder();
		// Inflation and the label lookup happen only for a new view. A recycled view supplies its
		// tagged holder instead.
		if (convertView == null) {
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.view_spinner_dropdown, null);
			holder.label = (TextView) convertView
					.findViewById(R.id.idtvSpinnerText1);
			convertView.setTag(holder);
		} else {
			holder = (GenderHolder) convertView.getTag();
		}
		holder.label.setText(genders[position]);
		// Set on every bind, so recycled views always carry this colour in the closed spinner.
		holder.label.setTextColor(context.getResources().getColor(
				R.color.tw_text_color));
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		GenderHolder holder = new GenderHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.view_spinner_dropdown, null);
			holder.label = (TextView) convertView
					.findViewById(R.id.idtvSpinnerText1);
			convertView.setTag(holder);
		} else {
			holder = (GenderHolder) convertView.getTag();
		}
		// The dropdown rows keep the layout's text colour.
		holder.label.setText(genders[position]);
		return convertView;
	}

	private static class GenderHolder {
		TextView label;
	}
}
