/*
 * Binds a live RealmResults of CategoryTopic to rows of a topic name and its count. The caller
 * supplies the results through setData and tells the adapter to refresh. Until then the list is
 * empty.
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
import com.quarotor.branded.model.CategoryTopic;

import io.realm.RealmResults;

// Rows of the topics screen: each topic's name and its count of posts.
public class CategoryTopicsAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private RealmResults<CategoryTopic> categoryTopics;

    public CategoryTopicsAdapter(Context context) {
        super();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(RealmResults<CategoryTopic> categoryTopics) {
        this.categoryTopics = categoryTopics;
    }

    @Override
    public int getCount() {
        // No results set yet gives an empty list rather than an exception.
        return categoryTopics == null ? 0 : categoryTopics.size();
    }

    @Override
    public Object getItem(int position) {
        return categoryTopics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.widget_topics_list_item, parent, false);
        }
        // RealmResults are live, so the rows follow the stored topics once the list is told to
        // refresh.
        CategoryTopic topic = categoryTopics.get(position);
        // A topic deleted from Realm is no longer valid, and its row keeps whatever text the
        // recycled view held.
        if (topic != null && topic.isValid()) {
            ((TextView) convertView.findViewById(R.id.topicNameTextView)).setText(Html.fromHtml(topic.getName()));
            ((TextView) convertView.findViewById(R.id.topicCountTextView)).setText("(" + topic.getCount() + ")");
        }
        return convertView;
    }
}
