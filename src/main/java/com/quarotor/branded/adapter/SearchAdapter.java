/*
 * Feeds a list view with the search results passed to setData, turning every sixth row into a
 * banner ad row. getCount sizes the list, getItemViewType picks the row kind, and getView either
 * maps the row back to a result index or hands it to getBannerView. getView stores the current row
 * holder in mHolder before calling getBannerView, which writes the new ad view into that holder.
 * Ad views are cached by list position in dfpBannerViews, and setData empties that cache so a new
 * result set builds fresh ads.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchAdapter extends BaseAdapter {
    public static final int TYPE_MAIN = 0;
    public static final int TYPE_AD = 1;
    /**
     * Rows whose position modulo this value is 5 are ad rows, so ads fall at positions 5, 11, 17
     * and so on.
     */
    public static final int BANNER_AD_FREQUENCY = 6;
    private static final String additionalDFPTargeting = "blogrollapp320";
    private Context mContext;
    private LayoutInflater mInflater = null;
    private ArrayList<SearchResult> searchResults;
    /**
     * Ad views built so far, keyed by list position, so an ad row that scrolls back gets the same
     * view instead of a new request.
     */
    private HashMap<Integer, AdManagerAdView> dfpBannerViews = new HashMap<>();
    private ViewHolder mHolder = null;

    public SearchAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(ArrayList<SearchResult> searchResults) {
        this.searchResults = searchResults;
        this.dfpBannerViews.clear();
    }

    /**
     * Returns the ad for a position, placed inside the row's ad container: a cached view is moved
     * in, otherwise a new view is sized, targeted, requested and cached. It writes into mHolder,
     * so getView must set mHolder before calling it.
     */
    private AdManagerAdView getBannerView(final int position, View row) {

        RelativeLayout adContainerView = (RelativeLayout) row.findViewById(R.id.publisherAdViewContainer);
        // Clears whatever ad a recycled row still holds before the one for this position goes in.
        adContainerView.removeAllViews();

        if (dfpBannerViews.get(position) != null) {
            AdManagerAdView cachedAdView = dfpBannerViews.get(position);
            // A view can have only one parent, so the cached ad is detached from the row it last
            // sat in before being added here.
            if (cachedAdView.getParent() != null) {
                ((ViewGroup) cachedAdView.getParent()).removeView(cachedAdView);
            }
            adContainerView.addView(cachedAdView);
            return cachedAdView;
        }

        // Tablets get a leaderboard and phones a medium rectangle, and the slot prefix below
        // follows the same choice.
        boolean isTablet = mContext.getResources().getBoolean(R.bool.isTablet);

        final AdManagerAdView adView = new AdManagerAdView(this.mContext);
        mHolder.adView = adView;
        if (isTablet) {
            mHolder.adView.setAdSizes(AdSize.LEADERBOARD);
        } else {
            mHolder.adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        }
        mHolder.adView.setAdUnitId(Utility.buildDFPPath("search", mContext));

        adContainerView.addView(mHolder.adView);

        // Shows the ad once it loads and collapses it when loading fails, so a failed slot takes
        // up no space.
        mHolder.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adView.setVisibility(View.GONE);
            }

        });

        // slot name depends on the list position of the ad
        String posStr;
        // The first ad row (position 5) gets slot a, the second (position 11) gets slot b, and
        // every later ad row gets slot c.
        if (isTablet) {
            posStr = "728c";
            if (position == 5)
                posStr = "728a";
            if (position == 11)
                posStr = "728b";
        } else {
            posStr = "320c";
            if (position == 5)
                posStr = "320a";
            if (position == 11)
                posStr = "320b";
        }

        AdManagerAdRequest.Builder adManagerRequestBuilder = new AdManagerAdRequest.Builder();

        List<String> adTargetings = new ArrayList<>();
        adTargetings.add(posStr);
        adTargetings.add(additionalDFPTargeting);

        // The slot name and the fixed extra value are both sent under the single pos key.
        adManagerRequestBuilder.addCustomTargeting("pos", adTargetings);

        Analytics analytics = Analytics.getInstance(mContext);
        adManagerRequestBuilder.setLocation(analytics.locationTargetingForDFP());

        if (mContext != null)
            Utility.loadDFPRequest(mContext, adManagerRequestBuilder, mHolder.adView, "search" + position);

        // Cached after the request is made, so a later getView for the same position reuses this
        // view rather than requesting again.
        dfpBannerViews.put(position, mHolder.adView);

        return mHolder.adView;
    }

    @Override
    public int getCount() {
        //add one for every BANNER_AD_FREQUENCY in search result list
        if (searchResults == null || searchResults.size() == 0)
            return 0;
        else {
            // All divisions here are integer divisions: a size that is a multiple of 5 gives
            // size/6 + size + 1, any other size gives size/5 - 1 + size + 1. For example, 10
            // results give 1 + 10 + 1 = 12 rows, and 7 results give 0 + 7 + 1 = 8.
            return (searchResults.size() % 5 == 0) ? (int) Math.floor(searchResults.size() / BANNER_AD_FREQUENCY) + searchResults.size() + 1 : (int) Math.floor((searchResults.size() / (BANNER_AD_FREQUENCY - 1)) - 1) + searchResults.size() + 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same cadence as BANNER_AD_FREQUENCY, with 5 as the ad slot; getViewTypeCount
        // returns 2 to cover both kinds.
        return (position % BANNER_AD_FREQUENCY == 5) ? TYPE_AD : TYPE_MAIN;
    }

    @Override
    public Object getItem(int position) {
        if (searchResults != null && searchResults.get(position) == null) {
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Cleared so that a holder left from an earlier call is never used; it is replaced by a
        // new holder or by the one tagged on the recycled row.
        mHolder = null;

        final int type = getItemViewType(position);

        // A new row is inflated for its type; a recycled row already has the right layout, because
        // the list reuses rows only within the same view type.
        if (row == null) {
            mHolder = new ViewHolder();

            if (type == TYPE_MAIN) {
                row = mInflater.inflate(R.layout.widget_standard_row_item, parent, false);
            } else {
                row = mInflater.inflate(R.layout.list_row_ad_search, parent, false);
            }

            row.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) row.getTag();
        }

        if (type == TYPE_MAIN) {
            // Integer division makes this position - position/6: position 7 gives 7 - 0 - 1 = 6,
            // and position 3 gives 3 - (-1) - 1 = 3.
            int resultPosition = position - (int) Math.floor((position / BANNER_AD_FREQUENCY - 1)) - 1;

            mHolder.title = (TextView) row.findViewById(R.id.rowTitleTextView);
            mHolder.subTitle = (TextView) row.findViewById(R.id.rowDateTextView);
            mHolder.listImage = (ImageView) row.findViewById(R.id.rowImageView);

            // Rows whose computed index lies past the end of the results get nothing bound.
            if (resultPosition < searchResults.size() && searchResults.get(resultPosition) != null) {
                SearchResult result = searchResults.get(resultPosition);

                if (mHolder.title != null)
                    mHolder.title.setText(Html.fromHtml(result.getTitle()));

                if (mHolder.subTitle != null)
                    mHolder.subTitle.setText(result.getSnippet());

                if (mHolder.listImage != null) {
                    float density = mContext.getResources().getDisplayMetrics().density;
                    // Pixel width divided by density gives the width in dp, which is sent as the w
                    // query parameter together with quality 75.
                    float defaultImageWidth = mHolder.listImage.getWidth() / density;
                    // The load timeout comes from a string resource, which must parse as an
                    // integer or parseInt throws.
                    int defaultImageCache = Integer.parseInt(mContext.getString(R.string.default_image_cache));

                    Glide.with(mContext)
                            .setDefaultRequestOptions(new RequestOptions().timeout(defaultImageCache))
                            .load(result.getThumbnail() + "?w=" + defaultImageWidth + "&q=75")
                            .into(mHolder.listImage);

                }
            }
        } else {
            getBannerView(position, row);
        }

        return row;
    }

    private final class ViewHolder {
        AdManagerAdView adView;
        TextView title;
        TextView subTitle;
        ImageView listImage;
    }
}
