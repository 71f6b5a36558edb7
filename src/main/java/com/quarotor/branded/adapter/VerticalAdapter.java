/*
 * Adapts a Vertical's widgets to a ListView; on home it puts one extra first row of deep-link
 * buttons when there are any. Each row is inflated from one layout, shows only the parts its
 * widget type needs, and is cached in rows by position until setData clears the cache; convertView
 * is never used. Widget content goes into nested RecyclerViews, a ViewPager of DLFragment pages
 * held by the owning fragment's child manager, or text and buttons. Links go through
 * Utility.deepLink on MainActivity. A standard-row widget with a load-more URL puts a scroll
 * listener on the outer list that appends the next page.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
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

    /**
     * Cast to MainActivity whenever a link is followed, so it must be that activity.
     */
    private final Context mContext;
    private final VerticalFragment fragment;
    /**
     * Only home shows the button row; the flag is also handed to each StandardRowAdapter.
     */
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

    /**
     * Does not notify the list; clearing rows makes every position be built again from the new
     * data.
     */
    public void setData(Vertical vertical, RealmResults<DeepLinkButton> deepLinkButtons) {
        this.vertical = vertical;
        this.deepLinkButtons = deepLinkButtons;
        rows.clear();
    }

    private int buttonRows() {
        // Either 1 or 0: home with any buttons gets one row for all of them. For example, 5
        // widgets and 3 buttons on home give a count of 6.
        return isHome && deepLinkButtons != null && !deepLinkButtons.isEmpty() ? 1 : 0;
    }

    @Override
    public int getCount() {
        // A deleted Vertical, or one whose Realm is closed, is not valid and gives an empty list.
        if (vertical == null || !vertical.isValid()) {
            return 0;
        }
        return vertical.getWidgets().size() + buttonRows();
    }

    @Override
    public Object getItem(int position) {
        // When buttons are shown, position 0 returns the whole button results and position n
        // returns widget n - 1.
        return position < buttonRows() ? deepLinkButtons : vertical.getWidgets().get(position - buttonRows());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A cached row is returned as it is, so each row is built only once per data set.
        View row = rows.get(position);
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.vertical_widget, parent, false);
            if (position < buttonRows()) {
                bindDeepLinkButtons(row);
            } else {
                // The parent is the outer list; load-more puts its scroll listener on it.
                bindWidget(row, vertical.getWidgets().get(position - buttonRows()), (AbsListView) parent);
            }
            rows.put(position, row);
        }
        return row;
    }

    private void bindDeepLinkButtons(View row) {
        LinearLayout buttonsLayout = row.findViewById(R.id.widgetButtonsLayout);
        buttonsLayout.setVisibility(View.VISIBLE);
        // Width 0 with weight 1 makes all buttons share the row's width equally.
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

    private void bindWidget(View row, final Widget widget, AbsListView listView) {
        TextView titleTextView = row.findViewById(R.id.widgetTitleTextView);
        TextView contentTextView = row.findViewById(R.id.widgetContentTextView);
        Button button = row.findViewById(R.id.widgetButton);
        RecyclerView recyclerView = row.findViewById(R.id.widgetRecyclerView);
        // The stored int is the enum's ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        Widget.WidgetType type = Widget.WidgetType.values()[widget.getType()];

        // A main-content-button widget shows its title on the button instead of above it.
        if (widget.isTitleVisible() && !widget.getTitle().isEmpty() && type != Widget.WidgetType.MAIN_CONTENT_BUTTON) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(Html.fromHtml(widget.getTitle()));
            setLink(titleTextView, widget.getLink(), widget.getTitle());
        }

        // A type not listed below shows only its title.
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
                showList(recyclerView, new AllRowsLayoutManager(1), standardRowAdapter);
                if (widget.getLoadMoreUrl() != null && !widget.getLoadMoreUrl().isEmpty()) {
                    bindLoadMore(listView, widget, standardRowAdapter);
                }
                break;
            case GRID:
            case GRID_NO_TEXT:
                // Two columns for both grid types; GRID_NO_TEXT hides the text in CellAdapter.
                showList(recyclerView, new AllRowsLayoutManager(2), new CellAdapter(widget));
                break;
            case CAROUSEL:
                // A carousel is a single horizontal line of cells.
                showList(recyclerView, new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false), new CellAdapter(widget));
                break;
            case TOPICS_LIST:
                TopicsListAdapter topicsListAdapter = new TopicsListAdapter(mContext);
                topicsListAdapter.setData(widget);
                showList(recyclerView, new AllRowsLayoutManager(1), topicsListAdapter);
                break;
            case PROMOTION:
            case ALERT:
                contentTextView.setVisibility(View.VISIBLE);
                contentTextView.setText(Html.fromHtml(widget.getContent()));
                // With a label, the button carries the link; without one, the content text itself
                // is clickable.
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
        // A null or empty URL removes any click listener instead of linking.
        if (url == null || url.isEmpty()) {
            view.setOnClickListener(null);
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
        // The outer list does the scrolling; the nested list is laid out at full length inside its
        // row.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void bindDynamicLead(final ViewPager pager, final Widget widget) {
        pager.setVisibility(View.VISIBLE);
        // The pager's pages are fragments: its id must be unique on the page.
        pager.setId(View.generateViewId());
        // The pages go with this view of the list, so that the next view of the list does not look for this pager.
        fragment.getViewLifecycleOwner().getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                // When the list fragment's view is destroyed, the pages that live in this pager's
                // container id are removed. Allowing state loss lets this commit run after the
                // fragment's state has been saved.
                if (event == Lifecycle.Event.ON_DESTROY) {
                    FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                    for (Fragment page : fragment.getChildFragmentManager().getFragments()) {
                        if (page.getId() == pager.getId()) {
                            transaction.remove(page);
                        }
                    }
                    transaction.commitNowAllowingStateLoss();
                }
            }
        });
        // Only the page on screen is resumed; its neighbours stay started.
        pager.setAdapter(new FragmentStatePagerAdapter(fragment.getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // One page per article of the widget, each a DLFragment given the article's image,
                // title, URL and video id.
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
                // A deleted widget gives no pages.
                return widget.isValid() ? widget.getData().size() : 0;
            }
        });
    }

    // Next page of a row-standard widget: when the list is scrolled to its end, the rows of the widget's
    // load-more page are added to it and the list grows.
    private void bindLoadMore(AbsListView listView, final Widget widget, final StandardRowAdapter standardRowAdapter) {
        // A list keeps one scroll listener, so each call replaces the one set before; with several
        // such widgets, the last one bound does the paging.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Stops a second request while one is in flight; it is reset on success and on error,
            // so the next scroll to the end can try again.
            private boolean loading = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View last = view.getChildAt(view.getChildCount() - 1);
                // Loads only when the last row is reached and fully shown. For example, with 10
                // rows, a first visible of 7 and 3 visible, 7 + 3 is not below 10, and a last
                // child bottom at most the list height passes.
                if (loading || last == null || firstVisibleItem + visibleItemCount < totalItemCount || last.getBottom() > view.getHeight()
                        || !widget.isValid() || widget.getLoadMoreUrl() == null || widget.getLoadMoreUrl().isEmpty()) {
                    return;
                }
                loading = true;
                VolleySingleton.getInstance(mContext).addToRequestQueue(new BrandedJsonObjectRequest(mContext, Request.Method.GET, widget.getLoadMoreUrl(), null,
                        response -> {
                            // CarbonHelper.parseLoadMore takes the response into the widget, and
                            // then the row list redraws from it.
                            CarbonHelper.parseLoadMore(response, widget, mContext);
                            standardRowAdapter.notifyDataSetChanged();
                            loading = false;
                        },
                        error -> {
                            error.printStackTrace();
                            loading = false;
                        }));
            }
        });
    }

    // A widget's rows are all laid out inside its row of the page's list, which scrolls them: the page's list measures
    // its rows with its own height, and a plain layout manager would lay out only one screen of them.
    private class AllRowsLayoutManager extends GridLayoutManager {
        AllRowsLayoutManager(int columns) {
            super(mContext, columns);
        }

        @Override
        protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
            // Index 1 is the extra space at the end side, so rows are laid out far past the
            // visible area. Half of MAX_VALUE keeps sums with other extents within int range.
            extraLayoutSpace[1] = Integer.MAX_VALUE / 2;
        }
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
            // ViewHolder is abstract, so an empty subclass is made.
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
            } else {
                Glide.with(mContext).clear(imageView);
            }
            // The same for every cell of a widget, so recycled cells always agree on it.
            boolean showText = widget.getType() != Widget.WidgetType.GRID_NO_TEXT.ordinal();
            titleTextView.setVisibility(showText ? View.VISIBLE : View.GONE);
            titleTextView.setText(Html.fromHtml(articleSummary.getTitle()));
            // The subtitle also depends only on the widget, so a recycled cell never needs it
            // hidden again.
            if (showText && widget.isSubTitlesVisible()) {
                subTitleTextView.setVisibility(View.VISIBLE);
                // A CATEGORY subtitle shows the category title; any other subtitle type shows the
                // date.
                subTitleTextView.setText(widget.getSubTitlesType() == Widget.SubTitleType.CATEGORY.ordinal() ? articleSummary.getCategoryTitle() : articleSummary.getDate());
            }
            setLink(holder.itemView, articleSummary.getUrl(), articleSummary.getTitle());
        }

        @Override
        public int getItemCount() {
            // A deleted widget shows no cells.
            return widget.isValid() ? widget.getData().size() : 0;
        }
    }
}
