/*
 * Fills a RecyclerView with the articles of one Widget, inserting an ad row after every five
 * articles. setData supplies the widget, the home flag and the request URL, and it must run before
 * the view asks for a count, because getItemCount reads the widget directly. getItemViewType and
 * getItemCount share the rule that position % 6 == 5 is an ad, and onBindViewHolder subtracts the
 * ad rows above a row to find its article. Ad views come from CarbonHelper.getBannerView, which
 * receives the adapter's dfpBannerViews map. Article taps deep-link through MainActivity, so the
 * context must be a MainActivity.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.ArticleSummary;
import com.quarotor.branded.model.PinnedLabelButton;
import com.quarotor.branded.model.Widget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class StandardRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_MAIN = 0;
    private static final int TYPE_AD = 1;
    private static final int BANNER_AD_FREQUENCY = 6;
    /**
     * Extra targeting value handed to CarbonHelper.getBannerView for each ad row.
     */
    private static final String additionalDFPTargeting = "blogrollapp320";

    private final Context mContext;
    private Widget rowWidget;
    private boolean isHome;
    private String requestUrl;
    private ItemClickListener mClickListener;
    /**
     * Map passed to CarbonHelper.getBannerView on each ad bind along with the adapter position;
     * setData leaves it untouched.
     */
    private HashMap<Integer, AdManagerAdView> dfpBannerViews = new HashMap<>();

    // data is passed into the constructor
    public StandardRowAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Swaps the widget and settings without notifying the RecyclerView, so the caller decides when
     * to refresh.
     */
    public void setData(Widget rowWidget, boolean isHome, String requestUrl) {
        this.rowWidget = rowWidget;
        this.isHome = isHome;
        this.requestUrl = requestUrl;
    }

    @Override
    public int getItemViewType(int position) {
        // (position+1) % BANNER_AD_FREQUENCY == 0 will show first item then ad insertion
        return (position % BANNER_AD_FREQUENCY == (BANNER_AD_FREQUENCY - 1)) ? TYPE_AD : TYPE_MAIN;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater mInflater = LayoutInflater.from(this.mContext);

        // Ad rows use the widget_ad layout, whose container AdViewHolder looks up once at
        // creation.
        if (viewType == TYPE_MAIN) {
            View view = mInflater.inflate(R.layout.widget_standard_row_item, parent, false);
            return new MainViewHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.widget_ad, parent, false);
            return new AdViewHolder(view);
        }
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == TYPE_AD) {
            AdViewHolder ivSetup = (AdViewHolder) holder;

            ivSetup.adView = CarbonHelper.getBannerView(position, dfpBannerViews, BANNER_AD_FREQUENCY, additionalDFPTargeting, mContext, isHome);

            // The returned view may still sit in another row's container, and a view can have only
            // one parent, so it is detached before being added here.
            if (ivSetup.adView.getParent() != null) {
                ((ViewGroup) ivSetup.adView.getParent()).removeView(ivSetup.adView);
            }

            ivSetup.adContainerView.addView(ivSetup.adView);

            // Adding the ad to the RelativeLayout container gives it RelativeLayout layout params,
            // which this cast relies on; the bottom margin is 30dp converted to pixels.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivSetup.adView.getLayoutParams();
            params.setMargins(0, 0, 0, Utility.pixelsFromDP(mContext, 30));
            ivSetup.adView.setLayoutParams(params);

        } else {
            // position/6 counts the ad rows above, so position 7 maps to article 6 and position 4
            // to article 4.
            int resultPosition = position - (int) Math.floor(position / BANNER_AD_FREQUENCY);
            // With n - 1 = 5k + r, getItemCount yields 6k + r + 1 rows; the last row maps to index
            // 5k + r = n - 1, so the index never passes the end of the data.
            if (rowWidget.getData().size() > 0 && rowWidget.getData().get(resultPosition) != null) {
                MainViewHolder ivSetup = (MainViewHolder) holder;

                ArticleSummary articleSummary = rowWidget.getData().get(resultPosition);

                if (articleSummary != null) {
                    if (articleSummary.isValid()) {

                        if (ivSetup.rowContainer != null) {
                            ivSetup.rowContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    System.out.println("ROW TAPPED: " + articleSummary.getUrl());
                                    // Tapping the row deep-links to the article URL with its
                                    // title; the cast fails unless the context is a MainActivity.
                                    Utility.deepLink(articleSummary.getUrl(), articleSummary.getTitle(), (MainActivity) mContext, null);
                                }
                            });
                        }

                        if (ivSetup.rowTitleTextView != null) {
                            ivSetup.rowTitleTextView.setText(Html.fromHtml(articleSummary.getTitle()));
                        }

                        if (ivSetup.rowImageView != null) {

                            if (articleSummary.getThumbnail() != null) {

                                float density = mContext.getResources().getDisplayMetrics().density;
                                // Pixel width over density gives the width in dp for the w query
                                // parameter; the thumbnail is requested at quality 75.
                                float defaultImageWidth = ivSetup.rowImageView.getWidth() / density;
                                int defaultImageCache = Integer.parseInt(mContext.getString(R.string.default_image_cache));

                                Glide.with(mContext)
                                        .setDefaultRequestOptions(new RequestOptions().timeout(defaultImageCache))
                                        .load(articleSummary.getThumbnail() + "?w=" + defaultImageWidth + "&q=75")
                                        .into(ivSetup.rowImageView);
                            }

                        }

                        if (ivSetup.rowDateTextView != null) {
                            try {
                                // The date must be year-month-day hour:minute:second followed by a
                                // numeric zone offset; anything else throws ParseException, which
                                // is caught below and leaves the date view's text unchanged.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
                                Date date = format.parse(articleSummary.getDate());

                                if (date != null) {
                                    // The relative time is uppercased, and updated articles get an
                                    // UPDATED: prefix.
                                    String timeAgo = TimeAgo.using(date.getTime()).toUpperCase();

                                    if (articleSummary.isUpdatedDate())
                                        timeAgo = "UPDATED: " + timeAgo;

                                    ivSetup.rowDateTextView.setText(timeAgo);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if (ivSetup.playVideoButton != null) {
                            // The play button shows only for an article with a YouTube id on a
                            // page that CarbonHelper.isPageVideos accepts, and getYoutubeId must
                            // not return null here; a tap deep-links through an app youtube link
                            // built from the id.
                            if (!articleSummary.getYoutubeId().isEmpty() && CarbonHelper.isPageVideos(requestUrl)) {
                                ivSetup.playVideoButton.setVisibility(View.VISIBLE);
                                ivSetup.playVideoButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        System.out.println(articleSummary.getYoutubeId());
                                        Utility.deepLink("app://youtube/" + articleSummary.getYoutubeId(), articleSummary.getTitle(), (MainActivity) mContext, null);
                                    }
                                });
                            } else {
                                ivSetup.playVideoButton.setVisibility(View.GONE);
                            }
                        }

                        if (ivSetup.pinnedLabelButton != null) {
                            // The label button is hidden only when there is neither a pinned label
                            // nor a gallery badge; if either is present, both values go to
                            // setPinnedLabel.
                            if (articleSummary.getPinnedLabel().isEmpty() && !articleSummary.isGalleryBadge()) {
                                ivSetup.pinnedLabelButton.setVisibility(View.GONE);
                            } else {
                                ivSetup.pinnedLabelButton.setVisibility(View.VISIBLE);
                                ivSetup.pinnedLabelButton.setPinnedLabel(articleSummary.getPinnedLabel(), articleSummary.isGalleryBadge(), mContext);
                            }
                        }

                    }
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
        if ((rowWidget.isValid()) && (rowWidget.getData().isValid())) {
            // Adds one ad row for each full five articles after the first: 10 articles give 10 +
            // 9/5 = 11 rows, 5 give 5 + 0 = 5, and 0 give 0 because -1/5 truncates to 0.
            return rowWidget.getData().size() + (int) Math.floor((rowWidget.getData().size() - 1) / (BANNER_AD_FREQUENCY - 1));
        } else {
            return 0;
        }
    }

    /**
     * Holds the ad container of a widget_ad row; adView is reassigned on each bind.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout adContainerView;
        public AdManagerAdView adView;

        AdViewHolder(View rv) {
            super(rv);
            adContainerView = (RelativeLayout) rv.findViewById(R.id.publisherAdViewContainer);
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class MainViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Any of these views may be absent from the layout, so binding checks each one for null.
         */
        ConstraintLayout rowContainer;
        TextView rowTitleTextView;
        TextView rowDateTextView;
        ImageView rowImageView;
        ImageButton playVideoButton;
        PinnedLabelButton pinnedLabelButton;

        MainViewHolder(View itemView) {
            super(itemView);
            rowContainer = itemView.findViewById(R.id.rowContainer);
            rowTitleTextView = itemView.findViewById(R.id.rowTitleTextView);
            rowDateTextView = itemView.findViewById(R.id.rowDateTextView);
            rowImageView = itemView.findViewById(R.id.rowImageView);
            playVideoButton = itemView.findViewById(R.id.playVideoButton);
            pinnedLabelButton = itemView.findViewById(R.id.pinnedLabelButton);

            // Whole-row taps go to mClickListener with the adapter position, and nothing happens
            // if no listener is set.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * The position passed here is the adapter position, so it counts ad rows as well as articles.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

}
