/*
 * Shows the "title" of each object in a JSONArray of menu rows, using the menu-row layout with its
 * icon hidden. The array comes from setData and the list is empty until then.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarotor.branded.R;

import org.json.JSONArray;

// Rows of a sub-menu: the "title" of each JSON row of the menu item's "nav".
public class SubNavAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private JSONArray menuJSON;

    public SubNavAdapter(Context context) {
        super();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(JSONArray menuJSON) {
        this.menuJSON = menuJSON;
    }

    @Override
    public int getCount() {
        // No array set yet gives zero rows.
        return menuJSON == null ? 0 : menuJSON.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null for an entry that is not an object, instead of throwing.
        return menuJSON.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_row_menu, parent, false);
            // The icon is hidden only at inflation. Recycled rows come from this adapter and keep
            // it hidden.
            convertView.findViewById(R.id.menuImageView).setVisibility(View.GONE);
        }
        TextView menuTextView = convertView.findViewById(R.id.menuTextView);
        // optString gives "" when "title" is missing. Html.fromHtml decodes entities such as
        // "&amp;" in the title.
        menuTextView.setText(Html.fromHtml(menuJSON.optJSONObject(position).optString("title")));
        return convertView;
    }
}
