/*
 * Lists MapLocation labels in a menu-row layout with the icon hidden. The list it shows is a copy
 * made in setData.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarotor.branded.R;
import com.quarotor.branded.model.MapLocation;

import java.util.ArrayList;
import java.util.List;

// Rows of the event map's list: the label of each landmark and map sponsor.
public class MapAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private List<MapLocation> data = new ArrayList<>();

    public MapAdapter(Context context) {
        super();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<MapLocation> data) {
        // A copy, so later changes to the caller's list don't reach this adapter until setData is
        // called again.
        this.data = new ArrayList<>(data);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_row_menu, parent, false);
            // The icon is hidden once, at inflation. Recycled rows come from this adapter and keep
            // it hidden.
            convertView.findViewById(R.id.menuImageView).setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.menuTextView)).setText(data.get(position).getLabel());
        return convertView;
    }
}
