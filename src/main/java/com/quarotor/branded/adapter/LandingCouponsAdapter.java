/*
 * Lays out coupons for a sticky-header list: a claimed section first, then an available section.
 * The claimed section always takes at least one row, so when nothing is claimed a "No claimed
 * coupons" placeholder fills it. claimedRows() decides which section a position belongs to, and
 * getItem, getView and getHeaderId all use it. The Realm passed to setData is used to look up the
 * Landing behind each claimed coupon. It must be set before claimed rows are drawn.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarotor.branded.R;
import com.quarotor.branded.model.Landing;
import com.quarotor.branded.model.LandingCouponClaimed;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

// My coupons under two headers: the claimed ones (or a row saying there are none), then the available ones.
public class LandingCouponsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * A single shared formatter with US month names, e.g. "Mar 5, 7:30 PM".
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, h:mm a", Locale.US);
    private LayoutInflater mInflater = null;
    private ArrayList<LandingCouponClaimed> claimed = new ArrayList<>();
    private ArrayList<Landing> available = new ArrayList<>();
    private Realm realm;

    public LandingCouponsAdapter(Context context) {
        super();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(ArrayList<LandingCouponClaimed> claimed, ArrayList<Landing> available, Realm realm) {
        this.claimed = claimed;
        this.available = available;
        this.realm = realm;
    }

    private int claimedRows() {
        // Never below 1, so the placeholder row exists when the claimed list is empty.
        return Math.max(1, claimed.size());
    }

    @Override
    public int getCount() {
        // Example: 0 claimed and 3 available gives 4 rows (placeholder plus 3). 2 claimed and 3
        // available gives 5.
        return claimedRows() + available.size();
    }

    @Override
    public Object getItem(int position) {
        // The placeholder position returns null. Available rows are offset by the claimed rows, so
        // with 2 claimed, position 2 is available.get(0).
        return position < claimedRows() ? (claimed.isEmpty() ? null : claimed.get(position)) : available.get(position - claimedRows());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_row_coupon, parent, false);
        }
        TextView titleTextView = convertView.findViewById(R.id.titleTextView);
        TextView detailTextView = convertView.findViewById(R.id.detailTextView);
        if (position < claimedRows() && claimed.isEmpty()) {
            titleTextView.setText("No claimed coupons");
            detailTextView.setText("");
        } else if (position < claimedRows()) {
            LandingCouponClaimed coupon = claimed.get(position);
            // The title comes from the Landing whose objectId matches the claimed coupon. If that
            // Landing is no longer stored, the title is blank.
            Landing landing = realm.where(Landing.class).equalTo("objectId", coupon.getObjectId()).findFirst();
            titleTextView.setText(landing == null ? "" : landing.getLandingTitle());
            long expiration = coupon.getExpirationDate();
            // The expiration is in epoch milliseconds and is compared with now. A date already
            // past shows "Expired".
            detailTextView.setText(expiration > new Date().getTime() ? "Expires " + dateFormat.format(new Date(expiration)) : "Expired");
        } else {
            Landing landing = available.get(position - claimedRows());
            titleTextView.setText(landing.getLandingTitle());
            // Unlimited coupons omit the count, e.g. "ends Mar 5, 7:30 PM" instead of "12
            // available, ends Mar 5, 7:30 PM".
            detailTextView.setText((landing.isCouponsUnlimited() ? "" : landing.getCouponsRemaining() + " available, ")
                    + "ends " + dateFormat.format(landing.getCouponEndDate()));
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            // The background is set only when the header is inflated, and recycled headers keep
            // it.
            convertView.setBackgroundColor(Color.LTGRAY);
        }
        ((TextView) convertView).setText(getHeaderId(position) == 0 ? "Claimed Coupons" : "Available Coupons");
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Header 0 spans the claimed rows (placeholder included) and header 1 spans the rest. The
        // list groups consecutive positions that share an id under one header.
        return position < claimedRows() ? 0 : 1;
    }
}
