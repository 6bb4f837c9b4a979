/*
 * Lists nearby places of one kind described by the caller's intent extras: a toolbar title, an
 * icon resource for every row and a types string for the query. The adapter starts empty, showing
 * the empty view, until NetworkHelper.getNearbyPlaces calls back onApiResult, which parses the
 * whole response into the adapter.
 */
package com.solvora.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.solvora.R;
import com.solvora.adapters.PlacesAdapter;
import com.solvora.listners.ApiResultListener;
import com.solvora.network.NetworkHelper;
import com.solvora.util.Logger;
import com.solvora.util.Methods;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPlaces extends AppCompatActivity implements ApiResultListener {
    /**
     * Extra keys the caller supplies; KEY_NEARBY_ICON is read with getInt, so a missing icon gives
     * 0.
     */
    public static final String KEY_NEARBY_ICON = "_icon", KEY_NAERBY_TITLE = "_title", KEY_NEARBY_TYPES = "_types";
    ListView placesListView;
    PlacesAdapter placesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_places);

        // Without extras none of the keys can be read, so the screen fails at once rather than
        // querying with no types.
        Bundle extras = getIntent().getExtras();
        if (extras == null)
            throw new RuntimeException("Proper params are not provided");

        String title = extras.getString(KEY_NAERBY_TITLE);

        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.nav_logo);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        placesAdapter = new PlacesAdapter(null, this, extras.getInt(KEY_NEARBY_ICON));
        placesListView = (ListView) findViewById(R.id.lv_places);
        placesListView.setEmptyView(findViewById(R.id.empty));
        placesListView.setAdapter(placesAdapter);
        NetworkHelper.getNearbyPlaces(this, this, this, extras.getString(KEY_NEARBY_TYPES));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the paging token from the latest OK response that carried one; a later response
     * without it leaves the old value in place.
     */
    private String nextToken;

    @Override
    public void onApiResult(String result) {
        try {
            JSONObject object = new JSONObject(result);
            // The status is compared ignoring case, and the token is only taken when the key is
            // present.
            if (object.optString("status").equalsIgnoreCase("ok") && object.has("next_page_token")) {
                nextToken = object.optString("next_page_token");
            }
            // The parsed places are set whatever the status, so a non-OK response still replaces
            // the adapter's data.
            placesAdapter.setData(Methods.parseNearbyPlaces(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeOut() {

    }

    @Override
    public void onError(String errorMessage) {
        Logger.d(errorMessage);
    }
}
