/*
 * Shows the details of one podcast, looked up through PodcastService from a "url" argument, and
 * lets the user play, pause or download it. Play and stop are sent as intents to PodcastService.
 * The application object holds the selected podcast URL and whether audio is playing, and the play
 * icon is derived from that state when the view is built. Between onResume and onPause the icon is
 * also updated from player-state broadcasts. A child compact player fades in on a play tap, or on
 * resume while audio is playing. A child ad fragment is refreshed by a Timer whose period comes
 * from the application object.
 */
package com.quarotor.branded;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.Player;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.model.CompletionHandler;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;

import java.util.Timer;
import java.util.TimerTask;

public class PodcastDetailsFragment extends BrandedFragment {
    private View parentView;

    /**
     * Filled from the "navbarTitle" argument; when it is absent, onResume passes null to
     * changeTitle.
     */
    private String navbarTitle = null;

    private Realm realm;

    private GenericPodcast podcast;

    private TextView dateTextView;
    private ImageView podcastImage;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView segmentTextView;
    private TextView showTextView;
    private TextView brandTextView;

    private ImageButton playButton;

    private ImageButton downloadButton;
    private ProgressBar downloadProgressBar;


    private FrameLayout adView;
    private PodcastAdViewFragment podcastAdViewFragment;

    private FrameLayout compactPlayerContainerView;


    /**
     * The timer and its task are created in onResume only while the timer is null, and are
     * cancelled and nulled in onPause, so one timer at most runs per resumed period.
     */
    private Timer bannerAdRefreshTimer;
    private TimerTask bannerAdRefreshTimerTask;
    /**
     * A new receiver is built and registered on every onResume and unregistered on every onPause,
     * keeping registrations paired.
     */
    private BroadcastReceiver playerStateReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Opened here and closed in onDestroy; each getDefaultInstance call has to be matched by
        // one close.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //init view
        parentView = inflater.inflate(R.layout.fragment_podcast_details, container, false);

        // play button
        playButton = (ImageButton)parentView.findViewById(R.id.playButton);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (podcast != null) {
                    // A tap counts as a pause only when audio is playing and the selected URL is
                    // this podcast's. If another podcast is playing, the else branch makes this
                    // podcast the selected one and sends a play action instead.
                    if (BrandedApplication.getContext().isPodcastPlaying() && BrandedApplication.getContext().getSelectedPodcastURL().equals(podcast.getPodcastURL())){
                        stopStreamService();

                        // The icon is flipped at once rather than waiting for a state broadcast to
                        // arrive.
                        updatePlayButton(R.drawable.podcast_play_small);
                        // Analytics fire only when the application reports a selected podcast
                        // object.
                        if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                            Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                            Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "details view", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
                        }
                    } else {
                        // The play intent carries no URL, so the selection must be stored before
                        // the service is asked to play.
                        BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());

                        startStreamService();

                        updatePlayButton(R.drawable.podcast_pause_small);
                        if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                            Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                            Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "details view", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
                        }
                    }
                }

                // Runs on every tap, even when podcast is null or the tap paused playback; passing
                // true lets the compact player fade in whenever it is still hidden.
                showCompactPlayerView(true);

            }
        });


        // download button
        downloadButton = (ImageButton)parentView.findViewById(R.id.downloadButton);
        downloadProgressBar = (ProgressBar)parentView.findViewById(R.id.downloadProgressBar);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });

        // podcast image
        podcastImage = (ImageView)parentView.findViewById(R.id.podcastImage);

        // date
        dateTextView = (TextView)parentView.findViewById(R.id.dateTextView);

        // title
        titleTextView = (TextView)parentView.findViewById(R.id.titleTextView);

        // description
        descriptionTextView = (TextView)parentView.findViewById(R.id.descriptionTextView);

        // segment
        segmentTextView = (TextView)parentView.findViewById(R.id.segmentTextView);

        // show
        showTextView = (TextView)parentView.findViewById(R.id.showTextView);

        // brand
        brandTextView = (TextView)parentView.findViewById(R.id.brandTextView);

        // compact player
        // init and add compact player fragment to container
        PodcastPlayerCompactFragment podcastPlayerCompactFragment = new PodcastPlayerCompactFragment();


        compactPlayerContainerView = (FrameLayout)parentView.findViewById(R.id.compactPlayerView);
        FragmentManager fm = getChildFragmentManager();
        // The tag check stops a recreated view from adding a second compact player; in that case
        // the instance built above is simply dropped.
        if (fm.findFragmentByTag("tag") == null) fm.beginTransaction().add(R.id.compactPlayerView, podcastPlayerCompactFragment, "tag").commit();

        adView = (FrameLayout)parentView.findViewById(R.id.adView);

        // Without a "url" argument, podcast stays null, so loadData and updateDownloadButton are
        // skipped and every click handler does nothing for the podcast.
        if (getArguments() != null){
            if (getArguments().containsKey("url")) {
                String url = getArguments().getString("url");
                this.podcast = PodcastService.getPodcast(url);
                loadData();
                updateDownloadButton();
            }

            if (getArguments().containsKey("navbarTitle")){
                navbarTitle = getArguments().getString("navbarTitle");
            }
        }

        // The initial icon is pause only when this exact podcast is the one playing; any other
        // case shows play.
        if (podcast != null && BrandedApplication.getContext().isPodcastPlaying() && BrandedApplication.getContext().getSelectedPodcastURL().equals(podcast.getPodcastURL())) {
            updatePlayButton(R.drawable.podcast_pause_small);
        } else {
            updatePlayButton(R.drawable.podcast_play_small);
        }

        return parentView;
    }

    /**
     * Overridden without calling super, so nothing is written to outState here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void startStreamService() {
        // Start the streaming service
        final Intent i = new Intent(getActivity(), PodcastService.class);
        i.setAction("com.quarotor.klaq.ACTION_PLAYER_PLAY");
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // before that.
        ContextCompat.startForegroundService(getActivity(), i);

        // The check runs right after the start request is sent, so it sees the state from before
        // the service has handled the intent; the click handler sets the pause icon regardless.
        if (BrandedApplication.getContext().isPodcastPlaying()) {
            updatePlayButton(R.drawable.podcast_pause_small);
        }
    }


    private void stopStreamService() {
        final Intent i = new Intent(getActivity(), PodcastService.class);
        // Stop is delivered as another start command, with only the action string differing from
        // play.
        i.setAction("com.quarotor.klaq.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), i);
    }

    private void loadData() {
        if (this.podcast != null){
            // The station image stands in while loading, for an empty URI and on failure. RGB_565
            // uses two bytes per pixel instead of the four of ARGB_8888, and the bitmap is cached
            // both in memory and on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.station_image)
                    .showImageForEmptyUri(R.drawable.station_image)
                    .showImageOnFail(R.drawable.station_image)
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheOnDisk(true).build();
            ImageLoader.getInstance().displayImage(podcast.getImageURL(), podcastImage, options);


            // Formatting of the stored date is left to PodcastService; only the upper-casing
            // happens here.
            dateTextView.setText(PodcastService.getPodcastFormattedDate(this.podcast.getDate()).toUpperCase());

            titleTextView.setText(this.podcast.getTitle());

            descriptionTextView.setText(this.podcast.getSummary());

            segmentTextView.setText(this.podcast.getSegment());

            showTextView.setText(this.podcast.getShow());

            // The brand label is always the app name, not a field of the podcast.
            brandTextView.setText(getString(R.string.app_name));

        }
    }



    private void setupAdView() {
        // isAdded guards the child fragment manager. replace swaps out the ad fragment from a
        // previous resume instead of stacking a new one, and commitAllowingStateLoss lets the
        // commit go through even after state has been saved.
        if (isAdded() && adView != null) {

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            podcastAdViewFragment = new PodcastAdViewFragment();
            ft.replace(R.id.adView, podcastAdViewFragment);
            ft.commitAllowingStateLoss();
        }
    }

    private void refreshAdView() {
        // Null until setupAdView has run at least once, so an early timer tick does nothing.
        if (podcastAdViewFragment != null) podcastAdViewFragment.refreshAd();
    }


    /**
     * Both branches show the button and hide the spinner, which undoes the swap made by
     * download().
     */
    private void updateDownloadButton(){
        if (podcast != null){
            if (PodcastService.isPodcastDownloaded(podcast.getPodcastURL())) {
                downloadButton.setVisibility(View.VISIBLE);
                downloadProgressBar.setVisibility(View.GONE);

                // The downloaded icon is used as is, while the not-downloaded icon is tinted with
                // link_color.
                downloadButton.setImageDrawable(getResources().getDrawable(R.drawable.podcast_downloaded));

            } else {
                downloadButton.setVisibility(View.VISIBLE);
                downloadProgressBar.setVisibility(View.GONE);

                // On API 21 and later the icon is tinted with a SRC_IN color filter; older
                // versions tint through a DrawableCompat wrapper and then set the unwrapped
                // drawable.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    Drawable drawable = getResources().getDrawable(R.drawable.podcast_download);
                    drawable.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
                    downloadButton.setImageDrawable(drawable);
                } else{
                    Drawable drawable = getResources().getDrawable(R.drawable.podcast_download);
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(drawable, getResources().getColor(R.color.link_color));
                    downloadButton.setImageDrawable(DrawableCompat.unwrap(drawable));
                }

            }
        }
    }

    /**
     * Applies the same link_color tint as the download icon to whichever play or pause drawable is
     * passed in.
     */
    private void updatePlayButton(int resourceId){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            Drawable drawable = getResources().getDrawable(resourceId);
            drawable.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            playButton.setImageDrawable(drawable);
        } else{
            Drawable drawable = getResources().getDrawable(resourceId);
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, getResources().getColor(R.color.link_color));
            playButton.setImageDrawable(DrawableCompat.unwrap(drawable));
        }
    }

    /**
     * The button is hidden and a spinner shown until the handler returns. Both success and failure
     * re-run updateDownloadButton, which asks PodcastService again whether the file exists, so a
     * failed download shows the download icon again. isAdded is checked because the callback can
     * arrive after detach, when getResources would throw.
     */
    private void download(){
        if (podcast == null) return;

        downloadButton.setVisibility(View.GONE);
        downloadProgressBar.setVisibility(View.VISIBLE);

        PodcastService.downloadPodcast(podcast.getPodcastURL(), new CompletionHandler() {
            @Override
            public void onSuccess() {
                if (isAdded()) updateDownloadButton();
            }

            @Override
            public void onFailure() {
                if (isAdded()) updateDownloadButton();
            }
        });

    }

    private void onStateChanged(int newState) {
        // Broadcasts are ignored unless the selected URL equals this podcast's URL. For example,
        // STATE_READY with playWhenReady false, which is a paused player, shows play, and with
        // true shows pause. Buffering shows pause, and any other value leaves the icon unchanged.
        if (podcast != null && BrandedApplication.getContext().getSelectedPodcastURL() != null && BrandedApplication.getContext().getSelectedPodcastURL().equals(podcast.getPodcastURL())) {
            // player states: 1 idle, 2 buffering, 3 ready, 4 ended
            if (newState == Player.STATE_ENDED) {
                updatePlayButton(R.drawable.podcast_play_small);
            } else if (newState == Player.STATE_BUFFERING) {
                updatePlayButton(R.drawable.podcast_pause_small);
            } else if (newState == Player.STATE_READY) {
                if (BrandedApplication.getContext().getmPlayer() != null && BrandedApplication.getContext().getmPlayer().getPlayWhenReady()) {
                    updatePlayButton(R.drawable.podcast_pause_small);
                } else {
                    updatePlayButton(R.drawable.podcast_play_small);
                }
            } else if (newState == Player.STATE_IDLE) {
                updatePlayButton(R.drawable.podcast_play_small);
            }
        }
    }

    private void showCompactPlayerView(boolean playSoundIfStopped) {
        // Acts only while the container's alpha is 0; this class only ever sets the alpha to 1, so
        // here the fade runs at most once per view. The fade goes from 0.2 to 1.0 over 600 ms, and
        // fillAfter keeps the final frame.
        if (compactPlayerContainerView.getAlpha() == 0 && (BrandedApplication.getContext().isPodcastPlaying() || playSoundIfStopped)) {
            compactPlayerContainerView.setVisibility(View.VISIBLE);

            AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
            fadeIn.setDuration(600);
            fadeIn.setFillAfter(true);
            compactPlayerContainerView.setAlpha(1);
            compactPlayerContainerView.startAnimation(fadeIn);
        }

    }

    @Override
    public void onResume() {
        // Sets the toolbar title and hides the activity's imageButton while the details are
        // visible; onPause sets its alpha back to 1.
        super.onResume();

        if (navbarTitle != null){
            ((MainActivity)getActivity()).changeTitle(navbarTitle);
        } else{
            ((MainActivity)getActivity()).changeTitle(null);
        }

        ((MainActivity)getActivity()).imageButton.setAlpha(0);

        // adview
        // check if we can show the adview
        setupAdView();
        // timer to refresh adview
        if (bannerAdRefreshTimer == null) {
            bannerAdRefreshTimer = new Timer();
            //setup banner ad refresh timer task
            bannerAdRefreshTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own background thread, so the ad refresh is
                    // posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            refreshAdView();
                        }
                    });
                }
            };

            // The same value is used as the first delay and as the period, in milliseconds. For
            // example, 30000 means the first refresh comes 30 s after resume, then every 30 s; the
            // ad just set up by setupAdView is not refreshed at once.
            bannerAdRefreshTimer.schedule(bannerAdRefreshTimerTask, BrandedApplication.getContext().getAdRefreshFrequencyListenLive(), BrandedApplication.getContext().getAdRefreshFrequencyListenLive());
        }

        playerStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("state")) {
                    // The -1 default matches no Player state, so an unusable value would leave the
                    // icon unchanged.
                    int state = intent.getIntExtra("state", -1);
                    onStateChanged(state);
                }
            }
        };

        getActivity().registerReceiver(playerStateReceiver, new IntentFilter("com.quarotor.klaq.BROADCAST_PLAYER_STATE"));

        // Passing false fades the compact player in only when audio is already playing.
        showCompactPlayerView(false);

        if (podcast != null){
            // Paired with the "hide details" event sent in onPause.
            Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("show details", podcast, null, getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MainActivity)getActivity()).imageButton.setAlpha(1);

        if (playerStateReceiver != null) getActivity().unregisterReceiver(playerStateReceiver);

        if (podcast != null){
            Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("hide details", podcast, null, getActivity());
        }


        // adview
        if (bannerAdRefreshTimer != null) {
            // A cancelled Timer cannot be scheduled again, so it is nulled to let the next
            // onResume build a fresh one.
            bannerAdRefreshTimer.cancel();
            bannerAdRefreshTimer = null;
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Only this reference is cleared; the other view fields keep their views until
        // onCreateView reassigns them.
        this.parentView = null;

        // System.gc only requests a collection; the runtime may ignore it.
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        realm.close();
    }
}
