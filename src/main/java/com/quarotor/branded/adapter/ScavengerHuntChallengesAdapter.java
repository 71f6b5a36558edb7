/*
 * Shows scavenger hunt challenges, choosing an active or a disabled row layout for each one from
 * its isActive flag. Every bind inflates a new row, fills in the title and the points, and applies
 * two fonts from the app assets. Active rows color their points badge by challenge type through
 * ScavengerHuntChallengesFragment.determineChallengeColor. The number of rows comes from the size
 * of the list passed to setData.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.R;
import com.quarotor.branded.ScavengerHuntChallengesFragment;
import com.quarotor.branded.model.ScavengerHuntChallenge;

import java.util.List;

public class ScavengerHuntChallengesAdapter extends BaseAdapter {
    
    private Context mContext;
    
    private List<ScavengerHuntChallenge> challenges = null;
    private int challengesCount = 0;

    private LayoutInflater mInflater = null;

    /**
     * Uses the loading drawable for loading, an empty URI and failure, with memory and disk
     * caching, RGB_565 decoding and exact scaling.
     */
    DisplayImageOptions options;

    private ViewHolder mHolder = null;
    
    public ScavengerHuntChallengesAdapter(Context context) {
        super();
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.options = new DisplayImageOptions.Builder()
        		.showImageOnLoading(R.drawable.loading)
        		.showImageForEmptyUri(R.drawable.loading)
        		.showImageOnFail(R.drawable.loading)
        		.cacheInMemory(true)
        		.bitmapConfig(Bitmap.Config.RGB_565)
        		.imageScaleType(ImageScaleType.EXACTLY)
        		.cacheOnDisk(true)
        		.build();
    }

    /**
     * getCount follows the list size, and the separate count is only stored in challengesCount.
     */
    public void setData(List<ScavengerHuntChallenge> challenges, int count) {
        this.challenges = challenges;
        this.challengesCount = count;
    }
    
    @Override
    public int getCount() {
        if(challenges == null) {
            return 0;
        }
        return challenges.size();
    }

    @Override
    public Object getItem(int position) {
        if(challenges != null && challenges.get(position) != null) {
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The passed convertView is always replaced by a new inflation, so a recycled row built
        // with the other layout is never reused for the wrong state.
        mHolder = new ViewHolder();
        // Make sure the challenge is not null:
        if(challenges.get(position) != null) {
            ScavengerHuntChallenge c = challenges.get(position);
            // Choose the layout depending on whether the challenge is active
            if (c.isActive()) {
                // Active challenge layout:
                convertView = mInflater.inflate(R.layout.list_row_challenge, parent, false);
                mHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                mHolder.titleTextView.setText(c.getChallengeTitle());
                mHolder.pointsTextView = (TextView) convertView.findViewById(R.id.pointsTextView);
                mHolder.pointsTextView.setText(String.valueOf(c.getPoints()));
                // The cast requires the points view's background in the active layout to be a
                // GradientDrawable; any other drawable throws ClassCastException.
                GradientDrawable bgShape = (GradientDrawable) mHolder.pointsTextView.getBackground();
                bgShape.setColor(ScavengerHuntChallengesFragment.determineChallengeColor(c.getType()));

                // Both font files are loaded from assets on every bind, and createFromAsset throws
                // if either one is missing.
                Typeface titleTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Regular.ttf");
                Typeface pointsTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Tungsten_Semibold.otf");
                mHolder.titleTextView.setTypeface(titleTypeface);
                mHolder.pointsTextView.setTypeface(pointsTypeface);
            } else {
                // Disabled challenge layout:
                convertView = mInflater.inflate(R.layout.list_row_challenge_disabled, parent, false);
                mHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                mHolder.titleTextView.setText(c.getChallengeTitle());
                mHolder.subTitleTextView = (TextView) convertView.findViewById(R.id.subTitleTextView);
                mHolder.pointsTextView = (TextView) convertView.findViewById(R.id.pointsTextView);
                mHolder.pointsTextView.setText(String.valueOf(c.getPoints()));
                
                Typeface titleTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto_Regular.ttf");
                Typeface pointsTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Tungsten_Semibold.otf");
                mHolder.titleTextView.setTypeface(titleTypeface);
                mHolder.pointsTextView.setTypeface(pointsTypeface);
            }
        }
        // The holder is tagged onto the new row so that its views stay reachable from the row.
        convertView.setTag(mHolder);
        return convertView;
    }

    // Hold this stuff in one place:
    private final class ViewHolder {
        TextView titleTextView;
        TextView subTitleTextView;
        TextView pointsTextView;
    }

}
