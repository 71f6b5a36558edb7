/*
 * Serves one of two row sets. When the search results list is non-empty it shows those results.
 * Otherwise it shows the saved locations. getCount, getItem and getView each repeat the same test,
 * so the count and the rows always come from the same set. Both sets are supplied together through
 * setData.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarotor.branded.model.WeatherLocation;
import com.quarotor.branded.model.WeatherSearchResult;

import io.realm.RealmResults;

import java.util.ArrayList;

// Rows of the weather settings: the places found for the searched code, or else the saved location.
public class WeatherSettingsAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private ArrayList<WeatherSearchResult> searchResults;
    private RealmResults<WeatherLocation> savedLocations;

    public WeatherSettingsAdapter(Context context) {
        super();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(ArrayList<WeatherSearchResult> searchResults, RealmResults<WeatherLocation> savedLocations) {
        this.searchResults = searchResults;
        this.savedLocations = savedLocations;
    }

    @Override
    public int getCount() {
        // Null and empty results both fall back to the saved locations, e.g. after a search that
        // found nothing.
        if (searchResults != null && !searchResults.isEmpty()) {
            return searchResults.size();
        }
        // With neither set present the list is empty.
        return savedLocations == null ? 0 : savedLocations.size();
    }

    @Override
    public Object getItem(int position) {
        // Must repeat the test in getCount, or positions would be read from the wrong set.
        return searchResults != null && !searchResults.isEmpty() ? searchResults.get(position) : savedLocations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        TextView titleTextView = convertView.findViewById(android.R.id.text1);
        TextView subTitleTextView = convertView.findViewById(android.R.id.text2);
        if (searchResults != null && !searchResults.isEmpty()) {
            WeatherSearchResult result = searchResults.get(position);
            // e.g. a result named "Springfield" in state "IL" reads "Springfield, IL", with its id
            // beneath.
            titleTextView.setText(result.getName() + ", " + result.getState());
            subTitleTextView.setText(result.getId());
        } else {
            WeatherLocation location = savedLocations.get(position);
            titleTextView.setText(location.getName());
            // e.g. "Current location (12345)" when the saved id is 12345.
            subTitleTextView.setText("Current location (" + location.getId() + ")");
        }
        return convertView;
    }
}
