/*
 * Binds live RealmResults of RecentlyPlayedSong to standard rows. Each row shows the decoded
 * title, the artist with an optional play time after a middle dot, and cover art loaded through
 * Glide when a URL is present. Until setData is called the list is empty.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quarotor.branded.R;
import com.quarotor.branded.model.RecentlyPlayedSong;

import io.realm.RealmResults;

// Rows of the recently played songs: cover art, song, artist and the time it played.
public class RecentlyPlayedAdapter extends BaseAdapter {

    private final Context mContext;
    private RealmResults<RecentlyPlayedSong> songs;

    public RecentlyPlayedAdapter(Context context) {
        super();
        this.mContext = context;
    }

    public void setData(RealmResults<RecentlyPlayedSong> songs) {
        this.songs = songs;
    }

    @Override
    public int getCount() {
        // No results set yet counts as no rows.
        return songs == null ? 0 : songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.widget_standard_row_item, parent, false);
        }
        RecentlyPlayedSong song = songs.get(position);
        ((TextView) convertView.findViewById(R.id.rowTitleTextView)).setText(Html.fromHtml(song.getSong()));
        // Empty when the song has no timestamp. Otherwise, for example, " · 7:30 PM" in the
        // device's 12- or 24-hour style.
        String played = song.getTimestamp() == null ? "" : " \u00b7 " + DateFormat.getTimeFormat(mContext).format(song.getTimestamp());
        ((TextView) convertView.findViewById(R.id.rowDateTextView)).setText(Html.fromHtml(song.getArtist()) + played);
        ImageView artImageView = convertView.findViewById(R.id.rowImageView);
        // Art loads only for a non-empty URL. Glide fills the ImageView when the image arrives.
        if (!song.getArtURL().isEmpty()) {
            Glide.with(mContext).load(song.getArtURL()).into(artImageView);
        }
        return convertView;
    }
}
