/*
 * Shows a list of single-entry maps as question-and-answer rows. Each map's one key is the
 * question and its value is the answer. Utility.showFAQs builds data in this form and sets it
 * before attaching the adapter.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarotor.branded.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Rows of an FAQ: each row's one question, above its answer.
public class FriendFinderFAQAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    /**
     * Starts as an empty list so the adapter can be attached before setData.
     */
    private List<Map<String, String>> data = new ArrayList<>();

    public FriendFinderFAQAdapter(Context context) {
        super();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<Map<String, String>> data) {
        // Holds the caller's list itself, so changes to that list show on the next refresh.
        this.data = data;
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
            convertView = mInflater.inflate(R.layout.list_row_faq, parent, false);
        }
        // Reads only the first entry of each map, so every row map is expected to hold exactly one
        // pair.
        Map.Entry<String, String> faq = data.get(position).entrySet().iterator().next();
        ((TextView) convertView.findViewById(R.id.questionTextView)).setText(faq.getKey());
        ((TextView) convertView.findViewById(R.id.answerTextView)).setText(faq.getValue());
        return convertView;
    }
}
