/*
 * Shows on-air schedule entries from Realm results, one row per entry, with the name, the time in
 * the link color and a thumbnail loaded by Glide. setData swaps in the results, and getCount
 * returns 0 until they are set. getView reuses rows through a holder tag and sizes the image
 * request to the view's width in density-independent units.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quarotor.branded.R;
import com.quarotor.branded.model.OnAirSchedule;

import io.realm.RealmResults;

public class OnAirScheduleAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater = null;
    private RealmResults<OnAirSchedule> onAirSchedule;

    private ViewHolder mHolder = null;

    public OnAirScheduleAdapter(Context context) {
        super();
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * The results are stored as given, and every count and bind reads from them directly.
     */
    public void setData(RealmResults<OnAirSchedule> schedule) {
        this.onAirSchedule = schedule;
    }

    @Override
    public int getCount() {
        if(onAirSchedule == null) {
            return 0;
        }
        return onAirSchedule.size();
    }

    @Override
    public Object getItem(int position) {
        if(onAirSchedule != null && onAirSchedule.get(position) != null) {
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.widget_standard_row_item, parent, false);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // The lookups are repeated on every bind, even when a recycled row already holds its
        // views.
        mHolder.title = convertView.findViewById(R.id.rowTitleTextView);
        mHolder.subTitle = convertView.findViewById(R.id.rowDateTextView);
        mHolder.listImage = convertView.findViewById(R.id.rowImageView);

        // Make sure the item is not null:
        if(onAirSchedule.get(position) != null) {
            OnAirSchedule model = onAirSchedule.get(position);
            // Get the title as the primary text, and the subtitle as the secondary text:
            if (mHolder.title != null) {
                mHolder.title.setText(model.getName());
            }
            if(mHolder.subTitle != null) {
                mHolder.subTitle.setTextColor(mContext.getResources().getColor(R.color.link_color));
                mHolder.subTitle.setText(model.getTime());
            }

            // If there is an image try to laod it:
            if(mHolder.listImage != null) {
                // Dividing by the density converts pixels to dp. Example: 540 px at density 3.0
                // gives 180.0, so the URL ends "?w=180.0&q=75". A view that has not been laid out
                // yet reports width 0, which gives w=0.0.
                final float scale = mContext.getResources().getDisplayMetrics().density;
                float listWidth = (mHolder.listImage.getWidth() / scale);
                // The timeout is parsed from a string resource, so a value that is not an integer
                // throws NumberFormatException. The options become the defaults of the request
                // manager for this context.
                Glide.with(mContext)
                        .setDefaultRequestOptions(
                                new RequestOptions()
                                        .timeout(Integer.parseInt(mContext.getString(R.string.default_image_cache)))
                        )
                        .load(model.getThumbnail() + "?w="+listWidth+"&q=75").into(mHolder.listImage);
            }
        }
        return convertView;
    }

    // Hold this stuff in one place:
    private final class ViewHolder {
        TextView title;
        TextView subTitle;
        ImageView listImage;
    }

}
