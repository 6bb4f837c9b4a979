/*
 * Shows tiles for finding things near the user and routes each tap to a screen. One click handler
 * serves all eleven tiles: the people tile opens PeopleNearby, and each place tile opens
 * NearbyPlaces with the tile's icon, its title and a list of place types to search for.
 */
package com.solvora.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvora.PeopleNearby;
import com.solvora.R;
import com.solvora.ui.NearbyPlaces;

public class AroundMeFragment extends Fragment implements View.OnClickListener {

	/**
	 * Returns a new instance each time, with no arguments set.
	 */
	public static AroundMeFragment getInstance() {
		return new AroundMeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		return inflater.inflate(R.layout.fragment_around_me, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupViews(view);
	}

	/**
	 * A tile reaches onClick only if its id is registered here; an id that appears in the switch
	 * but not here never gets a click.
	 */
	private void setupViews(View view) {
		view.findViewById(R.id.tv_people_nearby).setOnClickListener(this);
		view.findViewById(R.id.tv_banks_atms).setOnClickListener(this);
		view.findViewById(R.id.tv_pharmacy).setOnClickListener(this);
		view.findViewById(R.id.tv_shopping_mall).setOnClickListener(this);
		view.findViewById(R.id.tv_nightlife).setOnClickListener(this);
		view.findViewById(R.id.tv_cinema).setOnClickListener(this);
		view.findViewById(R.id.tv_beauty_salon).setOnClickListener(this);
		view.findViewById(R.id.tv_hotel_motel).setOnClickListener(this);
		view.findViewById(R.id.tv_sights).setOnClickListener(this);
		view.findViewById(R.id.tv_railway).setOnClickListener(this);
		view.findViewById(R.id.tv_cab).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each place case picks a drawable, a label string and a type string; several types are
		// joined with a pipe, so the banks tile asks for "bank" and "atm" together. Ids not listed
		// do nothing.
		switch (v.getId()) {
			case R.id.tv_people_nearby:
				onPeopleNearByClicked();
				break;

			case R.id.tv_banks_atms:
				onPlaceClicked(R.drawable.icon_bank, getString(R.string.lbl_banks_atms), "bank|atm");
				break;

			case R.id.tv_pharmacy:
				onPlaceClicked(R.drawable.icon_pharmacy, getString(R.string.lbl_pharmacy), "pharmacy");
                break;

			case R.id.tv_shopping_mall:
				onPlaceClicked(R.drawable.icon_shopping_mall, getString(R.string.lbl_shopping_mall), "shopping_mall");
				break;

			case R.id.tv_nightlife:
				onPlaceClicked(R.drawable.icon_sightlife, getString(R.string.lbl_nightlife), "night_club|casino");
				break;

			case R.id.tv_cinema:
				onPlaceClicked(R.drawable.icon_cinema, getString(R.string.lbl_cinema), "movie_theater|movie_rental");
				break;

			case R.id.tv_beauty_salon:
				onPlaceClicked(R.drawable.icon_beauty_salon, getString(R.string.lbl_beauty_salon), "beauty_salon");
				break;

			case R.id.tv_hotel_motel:
				onPlaceClicked(R.drawable.icon_hotel_motel, getString(R.string.lbl_hotel_motel), "lodging");
				break;

			case R.id.tv_sights:
				onPlaceClicked(R.drawable.icon_sights, getString(R.string.lbl_sights), "amusement_park|art_gallery");
				break;

			case R.id.tv_railway:
				onPlaceClicked(R.drawable.icon_railway, getString(R.string.lbl_railway), "subway_station|train_station");
				break;

			case R.id.tv_cab:
				onPlaceClicked(R.drawable.icon_cab, getString(R.string.lbl_cab), "car_rental|bus_station");
				break;

			default:
				break;
		}
	}

	private void onPeopleNearByClicked() {
		Intent intent = new Intent(getActivity(), PeopleNearby.class);
		startActivity(intent);
	}

	/**
	 * Puts the tile's choice into the intent under the keys _title, _icon and _types, so the
	 * receiving screen must read those same keys; the icon is passed as a drawable resource id,
	 * not as an image.
	 */
	private void onPlaceClicked(int icon, String title, String types) {
		Intent intent = new Intent(getActivity(), NearbyPlaces.class);
		intent.putExtra("_title", title);
		intent.putExtra("_icon", icon);
		intent.putExtra("_types", types);
		startActivity(intent);
	}

}
