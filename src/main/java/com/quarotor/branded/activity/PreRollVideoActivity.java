/*
 * Plays the "url" extra with ExoPlayer on a full-screen SurfaceView and pings the "impression"
 * address as soon as the activity is created. Reaching the end also pings "confirmationURL". The
 * end, a playback error and the Skip button all go through finishAndListen, which starts
 * StreamService's play action as a foreground service and then finishes. The done flag makes that
 * hand-over happen once, even when several of these fire. The player lives until onDestroy.
 */
package com.quarotor.branded.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.service.StreamService;

// The pre-roll video before the live stream: it counts its impression, and when it ends (its confirmation is then
// counted) or is skipped, the stream starts and the video closes. It shows once a session.
public class PreRollVideoActivity extends AppCompatActivity {

    private SimpleExoPlayer player;
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marked before playback starts, so an error or an early exit still counts as this
        // session's pre-roll.
        BrandedApplication.getContext().setPreRollVideoShown(true);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(0xff000000);
        SurfaceView surfaceView = new SurfaceView(this);
        layout.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button skipButton = new Button(this);
        skipButton.setText(R.string.skip);
        skipButton.setOnClickListener(view -> finishAndListen());
        layout.addView(skipButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM | android.view.Gravity.END));
        setContentView(layout);

        // Counted in onCreate, so a recreated activity sends the impression again.
        count(getIntent().getStringExtra("impression"));
        player = new SimpleExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(surfaceView);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    // Only a natural end sends the confirmation; a skip or an error does not.
                    count(getIntent().getStringExtra("confirmationURL"));
                    finishAndListen();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // A video that cannot play still hands over to the stream.
                finishAndListen();
            }
        });
        player.setMediaItem(MediaItem.fromUri(Uri.parse(getIntent().getStringExtra("url"))));
        player.prepare();
        player.play();
    }

    // an ad server's tracking address; its answer is not used
    private void count(String url) {
        // A null or empty address sends nothing.
        if (url != null && !url.isEmpty()) {
            VolleySingleton.getInstance(this).addToRequestQueue(new StringRequest(Request.Method.GET, url, response -> { }, error -> { }));
        }
    }

    private void finishAndListen() {
        // Without this guard, a skip followed by the end, or an error after a skip, would start
        // the stream twice.
        if (done) {
            return;
        }
        done = true;
        // ContextCompat calls startForegroundService on platforms that require it and startService
        // on older ones.
        ContextCompat.startForegroundService(this, new Intent(this, StreamService.class).setAction(StreamService.ACTION_PLAYER_PLAY));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player's decoders and its hold on the surface.
        player.release();
    }
}
