package com.quarotor.branded.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

/**
 * Podcast helpers shared by the players, analytics and Android Auto.
 */
public class PodcastService {

    public static String getPodcastFormattedTitle(String show, String title) {
        if (show != null && !show.isEmpty()) {
            return show + ": " + title;
        }
        return title;
    }

    // Android Auto: one browsable item per playlist (media id = playlist id)
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                        RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts);
        for (int i = 0; i < playlists.size(); i++) {
            PodcastPlaylist playlist = playlists.get(i);
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(playlist.getPlaylistId())
                    .setTitle(playlist.getTitle())
                    .setIconBitmap(icon)
                    .build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    // Android Auto: the playlist's episodes, newest first (media id = podcastId, as played by AndroidAutoService)
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                       String playlistId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        RealmResults<Podcast> podcasts = realm.where(Podcast.class).equalTo("playlistId", playlistId).findAll().sort("date", Sort.DESCENDING);
        for (int i = 0; i < podcasts.size(); i++) {
            Podcast podcast = podcasts.get(i);
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                    .setMediaId(podcast.getPodcastId())
                    .setTitle(podcast.getTitle())
                    .setSubtitle(podcast.getShow());
            if (podcast.getImageURL() != null && !podcast.getImageURL().isEmpty()) {
                builder.setIconUri(Uri.parse(podcast.getImageURL()));
            }
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }
}
