/*
 * Spinner adapter for Country items that shows each countryName in view_spinner_dropdown rows.
 * Only the ArrayList constructor sets context and countries, and both getView and getDropDownView
 * read those fields. The closed spinner view also applies tw_text_color, while the open dropdown
 * leaves the layout's own text colour.
 */
package com.solvora.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvora.R;
import com.solvora.model.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> {
	ArrayList<Country> countries = null;
	Context context;
	
	public CountryAdapter(Context context, int resource) {
		super(context, resource);
	}

	public CountryAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public CountryAdapter(Context context, int resource, int textViewResourceId, List<Country> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public CountryAdapter(Context context, int resource, int textViewResourceId, Country[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public CountryAdapter(Context context, int resource, List<Country> objects) {
		super(context, resource, objects);
	}

	public CountryAdapter(Context context, int resource, Country[] objects) {
		super(context, resource, objects);
	}
	
	/**
	 * The list goes to ArrayAdapter, which sizes the spinner from it, and is also kept in
	 * countries, which supplies the text. Each position indexes both.
	 */
	public CountryAdapter(Context context, ArrayList<Country> countries) {
		super(context, R.layout.view_spinner_dropdown, R.id.idtvSpinnerText1, countries);
		this.context = context;
		this.countries = countries;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new holder is made on every call, but a recycled view replaces it with its tagged
		// holder, so only a new view uses it.
		CountryHolder holder = new CountryHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.view_spinner_dropdown, null);
			holder.label = (TextView) convertView.findViewById(R.id.idtvSpinnerText1);
			convertView.setTag(holder);
		}
		else {
			holder = (CountryHolder) convertView.getTag();
		}
		// The text colour is set on every bind, so a recycled view always ends up with
		// tw_text_color.
		holder.label.setText(countries.get(position).countryName);
		holder.label.setTextColor(context.getResources().getColor(R.color.tw_text_color));
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		CountryHolder holder = new CountryHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.view_spinner_dropdown, null);
			holder.label = (TextView) convertView.findViewById(R.id.idtvSpinnerText1);
			convertView.setTag(holder);
		}
		else {
			holder = (CountryHolder) convertView.getTag();
		}
		// No colour is set here, unlike getView, so dropdown entries keep the layout's colour.
		holder.label.setText(countries.get(position).countryName);
		return convertView;
	}
	
	/**
	 * Holds the single label found at inflation, so recycled views skip findViewById.
	 */
	private static class CountryHolder {
		TextView label;
	}
}
