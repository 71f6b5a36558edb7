package com.quarotor.branded.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.quarotor.branded.DLFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.VerticalFragment;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.ArticleSummary;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.DeepLinkButton;
import com.quarotor.branded.model.Vertical;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.model.Widget;
import com.quarotor.branded.view.WidgetBioView;

import io.realm.RealmResults;

// One list row per widget of a vertical (home or section page), after the home deep-link buttons.
public class VerticalAdapter extends BaseAdapter {

    private final Context mContext;
    private final VerticalFragment fragment;
    private final boolean isHome;
    private Vertical vertical;
    private RealmResults<DeepLinkButton> deepLinkButtons;
    // Rows hold pagers and lists of their own, so each is built once per data set.
    private final SparseArray<View> rows = new SparseArray<>();

    public VerticalAdapter(Context context, VerticalFragment fragment, boolean isHome) {
        this.mContext = context;
        this.fragment = fragment;
        this.isHome = isHome;
    }

    public void setData(Vertical vertical, RealmResults<DeepLinkButton> deepLinkButtons) {
        this.vertical = vertical;
        this.deepLinkButtons = deepLinkButtons;
        rows.clear();
    }

    private int buttonRows() {
        return isHome && deepLinkButtons != null && !deepLinkButtons.isEmpty() ? 1 : 0;
    }

    @Override
    public int getCount() {
        if (vertical == null || !vertical.isValid()) {
            return 0;
        }
        return vertical.getWidgets().size() + buttonRows();
    }

    @Override
    public Object getItem(int position) {
        return position < buttonRows() ? deepLinkButtons : vertical.getWidgets().get(position - buttonRows());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = rows.get(position);
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.vertical_widget, parent, false);
            if (position < buttonRows()) {
                bindDeepLinkButtons(row);
            } else {
                bindWidget(row, vertical.getWidgets().get(position - buttonRows()));
            }
            rows.put(position, row);
        }
        return row;
    }

    private void bindDeepLinkButtons(View row) {
        LinearLayout buttonsLayout = row.findViewById(R.id.widgetButtonsLayout);
        buttonsLayout.setVisibility(View.VISIBLE);
        for (final DeepLinkButton deepLinkButton : deepLinkButtons) {
            Button button = new Button(mContext);
            button.setText(deepLinkButton.getTitle());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.deepLink(deepLinkButton.getUrl(), deepLinkButton.getTitle(), (MainActivity) mContext, null);
                }
            });
            buttonsLayout.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void bindWidget(View row, final Widget widget) {
        TextView titleTextView = row.findViewById(R.id.widgetTitleTextView);
        TextView contentTextView = row.findViewById(R.id.widgetContentTextView);
        Button button = row.findViewById(R.id.widgetButton);
        RecyclerView recyclerView = row.findViewById(R.id.widgetRecyclerView);
        Widget.WidgetType type = Widget.WidgetType.values()[widget.getType()];

        if (widget.isTitleVisible() && !widget.getTitle().isEmpty() && type != Widget.WidgetType.MAIN_CONTENT_BUTTON) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(Html.fromHtml(widget.getTitle()));
            setLink(titleTextView, widget.getLink(), widget.getTitle());
        }

        switch (type) {
            case DYNAMIC_LEAD:
                bindDynamicLead((ViewPager) row.findViewById(R.id.widgetPager), widget);
                break;
            case STANDARD_ROW:
                WidgetBioView bioView = row.findViewById(R.id.widgetBioView);
                bioView.setVisibility(View.VISIBLE);
                if (widget.isBioVisible()) {
                    bioView.setBioData(widget);
                } else {
                    bioView.hideWidgetBio();
                }
                StandardRowAdapter standardRowAdapter = new StandardRowAdapter(mContext);
                standardRowAdapter.setData(widget, isHome, vertical.getUrl());
                showList(recyclerView, new LinearLayoutManager(mContext), standardRowAdapter);
                if (widget.getLoadMoreUrl() != null && !widget.getLoadMoreUrl().isEmpty()) {
                    bindLoadMore(button, widget, standardRowAdapter);
                }
                break;
            case GRID:
            case GRID_NO_TEXT:
                showList(recyclerView, new GridLayoutManager(mContext, 2), new CellAdapter(widget));
                break;
            case CAROUSEL:
                showList(recyclerView, new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false), new CellAdapter(widget));
                break;
            case TOPICS_LIST:
                TopicsListAdapter topicsListAdapter = new TopicsListAdapter(mContext);
                topicsListAdapter.setData(widget);
                showList(recyclerView, new LinearLayoutManager(mContext), topicsListAdapter);
                break;
            case PROMOTION:
            case ALERT:
                contentTextView.setVisibility(View.VISIBLE);
                contentTextView.setText(Html.fromHtml(widget.getContent()));
                if (widget.getLinkLabel() != null && !widget.getLinkLabel().isEmpty()) {
                    button.setVisibility(View.VISIBLE);
                    button.setText(widget.getLinkLabel());
                    setLink(button, widget.getLink(), widget.getTitle());
                } else {
                    setLink(contentTextView, widget.getLink(), widget.getTitle());
                }
                break;
            case MAIN_CONTENT_BUTTON:
                button.setVisibility(View.VISIBLE);
                button.setText(Html.fromHtml(widget.getTitle()));
                setLink(button, widget.getLink(), widget.getTitle());
                break;
        }
    }

    private void setLink(View view, final String url, final String title) {
        if (url == null || url.isEmpty()) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.deepLink(url, title, (MainActivity) mContext, null);
            }
        });
    }

    private void showList(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void bindDynamicLead(ViewPager pager, final Widget widget) {
        pager.setVisibility(View.VISIBLE);
        // The pager's pages are fragments: its id must be unique on the page.
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentStatePagerAdapter(fragment.getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                ArticleSummary articleSummary = widget.getData().get(position);
                Bundle args = new Bundle();
                args.putString("imageUrl", articleSummary.getThumbnail());
                args.putString("title", articleSummary.getTitle());
                args.putString("url", articleSummary.getUrl());
                args.putString("youtubeId", articleSummary.getYoutubeId());
                DLFragment dlFragment = new DLFragment();
                dlFragment.setArguments(args);
                return dlFragment;
            }

            @Override
            public int getCount() {
                return widget.isValid() ? widget.getData().size() : 0;
            }
        });
    }

    // Next page of a row-standard widget: its rows are added to the widget and the list grows.
    private void bindLoadMore(final Button button, final Widget widget, final StandardRowAdapter standardRowAdapter) {
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.load_more);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VolleySingleton.getInstance(mContext).addToRequestQueue(new BrandedJsonObjectRequest(mContext, Request.Method.GET, widget.getLoadMoreUrl(), null,
                        response -> {
                            CarbonHelper.parseLoadMore(response, widget, mContext);
                            standardRowAdapter.notifyDataSetChanged();
                            if (widget.getLoadMoreUrl() == null || widget.getLoadMoreUrl().isEmpty()) {
                                button.setVisibility(View.GONE);
                            }
                        },
                        error -> error.printStackTrace()));
            }
        });
    }

    // Grid and carousel cells: picture, and for text grids the title with its date or category line.
    private class CellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Widget widget;

        CellAdapter(Widget widget) {
            this.widget = widget;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.vertical_cell, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final ArticleSummary articleSummary = widget.getData().get(position);
            ImageView imageView = holder.itemView.findViewById(R.id.cellImageView);
            TextView titleTextView = holder.itemView.findViewById(R.id.cellTitleTextView);
            TextView subTitleTextView = holder.itemView.findViewById(R.id.cellSubTitleTextView);
            if (articleSummary.getThumbnail() != null && !articleSummary.getThumbnail().isEmpty()) {
                Glide.with(mContext).load(articleSummary.getThumbnail()).into(imageView);
            }
            boolean showText = widget.getType() != Widget.WidgetType.GRID_NO_TEXT.ordinal();
            titleTextView.setVisibility(showText ? View.VISIBLE : View.GONE);
            titleTextView.setText(Html.fromHtml(articleSummary.getTitle()));
            if (showText && widget.isSubTitlesVisible()) {
                subTitleTextView.setVisibility(View.VISIBLE);
                subTitleTextView.setText(widget.getSubTitlesType() == Widget.SubTitleType.CATEGORY.ordinal() ? articleSummary.getCategoryTitle() : articleSummary.getDate());
            }
            setLink(holder.itemView, articleSummary.getUrl(), articleSummary.getTitle());
        }

        @Override
        public int getItemCount() {
            return widget.isValid() ? widget.getData().size() : 0;
        }
    }
}
