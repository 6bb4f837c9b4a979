/*
 * Shows NearbyPlace items in row_nearby_place rows. Each name carries a drawable chosen at
 * construction, and each distance is printed with two decimals and a KM suffix. The adapter keeps
 * its own list: the constructor copies the given places into it, and setData replaces its contents
 * and notifies the list.
 */
package com.solvora.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvora.R;
import com.solvora.model.NearbyPlace;
import com.solvora.model.PlaceViewHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PlacesAdapter extends BaseAdapter {

	ArrayList<NearbyPlace> places = null;
	Context context;
	LayoutInflater inflater;
	int drawableRes;
	double distance;
	private final DecimalFormat distanceFormat;

	public PlacesAdapter(ArrayList<NearbyPlace> places, Context context, int drawableRes) {
		if(this.places == null) {
			this.places = new ArrayList<NearbyPlace>();
		}
		// Only the elements are copied, so later changes to the caller's list do not show until
		// setData is called.
		if(places != null && places.size() > 0)
			this.places.addAll(places);
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.drawableRes = drawableRes;
		// The pattern always prints two decimals and drops a leading zero. For example, 3.456
		// becomes 3.46 and 0.5 becomes .50.
		distanceFormat = new DecimalFormat("##.00");
	}

	public void setData(List<NearbyPlace> places) {
		// A null list is ignored and the current rows stay. An empty list clears all rows.
		if(places!=null){
			this.places.clear();
			this.places.addAll(places);
			notifyDataSetChanged();
		}
	}
	@Override
	public int getCount() {
		return this.places.size();
	}

	@Override
	public NearbyPlace getItem(int index) {
		return this.places.get(index);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		PlaceViewHolder holder = null;
		if (view == null) {
			holder = new PlaceViewHolder();
			view = inflater.inflate(R.layout.row_nearby_place, null);
			holder.tvName = (TextView) view.findViewById(R.id.tv_place_name);
			holder.tvDistance = (TextView) view.findViewById(R.id.tv_distance);
			view.setTag(holder);
		}
		else
			holder = (PlaceViewHolder) view.getTag();
		
        //get our item from data set
		distance = places.get(index).getDistance();
		holder.tvDistance.setText(distanceFormat.format(distance) + "KM");
		holder.tvName.setText(places.get(index).getPlaceName());
		// The drawable goes to the left of the name. Zero for the other sides puts no drawable
		// there.
		holder.tvName.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);

		return view;
	}
	
}
