/*
 * Shows the entries of one Widget as a RecyclerView list of topics, one row per ArticleSummary
 * with its title and count. setData must be called before the list asks for a count, since
 * getItemCount and onBindViewHolder read the widget directly. Tapping a row's container deep-links
 * to the entry's URL through MainActivity, so the context must be a MainActivity. A separate
 * ItemClickListener can also receive whole-row taps.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.ArticleSummary;
import com.quarotor.branded.model.CustomFontTextView;
import com.quarotor.branded.model.Widget;

public class TopicsListAdapter extends RecyclerView.Adapter<TopicsListAdapter.ViewHolder> {

    private final Context mContext;
    private Widget topicsListWidget;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    public TopicsListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Swaps the widget without notifying the RecyclerView, so the caller refreshes afterwards.
     */
    public void setData(Widget topicsListWidget) {
        this.topicsListWidget = topicsListWidget;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater mInflater = LayoutInflater.from(mContext);
        View view = mInflater.inflate(R.layout.widget_topics_list_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Row positions map one-to-one onto the data list, so unlike the ad-bearing adapters no
        // index translation is needed.
        if (topicsListWidget.getData().size() > 0 && topicsListWidget.getData().get(position) != null) {

            ArticleSummary articleSummary = topicsListWidget.getData().get(position);

            // Null or invalid entries bind nothing, so the row's views keep whatever they last
            // showed.
            if (articleSummary != null && articleSummary.isValid()) {
                if (holder.topicsListContainer != null) {
                    holder.topicsListContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            System.out.println("TOPICS LIST ITEM TAPPED: " + articleSummary.getUrl());
                            Utility.deepLink(articleSummary.getUrl(), articleSummary.getTitle(), (MainActivity) mContext, null);
                        }
                    });
                }

                if (holder.topicNameTextView != null) {
                    holder.topicNameTextView.setText(Html.fromHtml(articleSummary.getTitle()));
                }

                if (holder.topicCountTextView != null) {
                    // The count is wrapped in parentheses, so a count of 12 shows as (12).
                    holder.topicCountTextView.setText("(" + articleSummary.getCount() + ")");
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    // total number of rows
    @Override
    public int getItemCount() {

        // Both the widget and its data must report valid; otherwise the list shows no rows.
        if (topicsListWidget.isValid() && topicsListWidget.getData().isValid()) {
            return topicsListWidget.getData().size();
        } else {
            return 0;
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Any of these views may be absent from the layout, so binding checks each one for null.
         */
        RelativeLayout topicsListContainer;
        CustomFontTextView topicNameTextView;
        CustomFontTextView topicCountTextView;

        ViewHolder(View itemView) {
            super(itemView);
            topicsListContainer = itemView.findViewById(R.id.topicsListContainer);
            topicNameTextView = itemView.findViewById(R.id.topicNameTextView);
            topicCountTextView = itemView.findViewById(R.id.topicCountTextView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Forwards whole-row taps with the adapter position, but only when a listener has been
            // set.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

}
