/*
 * Shows the podcast player full screen, with a close button, dismissal on a downward fling and a
 * banner ad refreshed on a timer. onCreateView inflates the layout and assigns the views and click
 * handlers the base fragment relies on, and only then calls the base onCreateView to sync state.
 * onResume hides the host's action bar and image button and starts the ad timer; onPause restores
 * them and cancels the timer, and both cast the host to MainActivity. Play and pause toggles also
 * log full-player analytics events.
 */
package com.quarotor.branded;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen podcast player with a refreshing banner ad
 */
public class PodcastPlayerFullFragment extends PodcastPlayerFragment {

	/**
	 * Shadows the base class field; this class returns its own inflated view from onCreateView.
	 */
	private View parentView;

	private FrameLayout adView;
	
	private PodcastAdViewFragment podcastAdViewFragment;
	
	private ImageButton closeButton;
	
	private Timer bannerAdRefreshTimer;
	private TimerTask bannerAdRefreshTimerTask;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Don't call super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A full-screen theme without a title bar, so the dialog covers the whole window.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.fragment_podcast_player_full, container, false);
		
		adView = (FrameLayout) parentView.findViewById(R.id.adView);
		
		closeButton = (ImageButton) parentView.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Allowing state loss avoids an IllegalStateException if the close happens after
				// the activity has saved its state.
				dismissAllowingStateLoss();
			}
		});

		final GestureDetector mainViewGestureDetector = new GestureDetector(getActivity(), new MainViewSwipeGestureDetector());
		RelativeLayout mainLayout = (RelativeLayout) parentView.findViewById(R.id.mainLayout);
		mainLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches on the main layout go to the gesture detector, which handles the
				// downward fling that dismisses the player.
				return mainViewGestureDetector.onTouchEvent(event);
			}
		});
		
		podcastImageView = (ImageView) parentView.findViewById(R.id.podcastImageView);
		titleTextView = (TextView) parentView.findViewById(R.id.titleTextView);
		dateTextView = (TextView) parentView.findViewById(R.id.dateTextView);
		showTextView = (TextView) parentView.findViewById(R.id.showTextView);
	    playPauseButton = (ImageButton) parentView.findViewById(R.id.playPauseButton);
	    playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playPause();
			}
		});
	    jumpBackwardButton = (ImageButton) parentView.findViewById(R.id.jumpBackwardButton);
	    jumpBackwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpBackward();				
			}
		});
	    jumpForwardButton = (ImageButton) parentView.findViewById(R.id.jumpForwardButton);
	    jumpForwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpForward();	
			}
		});
	    durationTextView = (TextView) parentView.findViewById(R.id.durationTextView);
	    currentTimeTextView = (TextView) parentView.findViewById(R.id.currentTimeTextView);
	    
		// The user can cancel this dialog; the base class shows and dismisses it as player state
		// broadcasts arrive.
		progress = new ProgressDialog(getActivity());
	    progress.setCancelable(true);

	    progressSeekBar = (SeekBar) parentView.findViewById(R.id.progressSeekBar);
	    
		// Called last because the base method sets the icon, progress and metadata on the views
		// assigned above and attaches the seek bar listener; its return value is ignored in favour
		// of this layout.
		super.onCreateView(inflater, container, savedInstanceState);
	    
		return parentView;
	}

	private void setupAdView() {
		// Skipped when the fragment is not attached; otherwise each call swaps a new ad fragment
		// into the container, replacing one added on an earlier resume.
		if (isAdded()) {
			if (adView != null) {
				FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
				podcastAdViewFragment = new PodcastAdViewFragment();
				transaction.replace(R.id.adView, podcastAdViewFragment);
			    // Lets the swap go through even after the host has saved its state.
			    transaction.commitAllowingStateLoss();
			}
		}
	}
	
	private void refreshAdView() {
		if (podcastAdViewFragment != null) {
			podcastAdViewFragment.refreshAd();
		}
	}
	
	@Override
	protected void playPause() {
		super.playPause();
		
		if (BrandedApplication.getContext().getSelectedPodcast() != null) {
			// isPodcastPlaying is read after the base toggle has sent its intent: true logs
			// AUDIO_PAUSE and false logs AUDIO_PLAYBACK.
			if (BrandedApplication.getContext().isPodcastPlaying()) {
				Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "full player", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
			} else {
				Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "full player", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

        ((MainActivity)getActivity()).changeTitle(null);
        ((MainActivity)getActivity()).imageButton.setAlpha(0.0f);

		setupAdView();
		
		// Display first ad immediately and then set repeating timer
		if (bannerAdRefreshTimer == null) {
			// A cancelled Timer cannot be rescheduled, so onPause drops it and each resume builds
			// a new one; the null check keeps resumes from stacking timers.
			bannerAdRefreshTimer = new Timer();
			bannerAdRefreshTimerTask = new TimerTask() {
			    public void run() {
			    	// Timer tasks run on a background thread, so the ad refresh is posted to the
			    	// UI thread.
			    	getActivity().runOnUiThread(new Runnable() {
			    		public void run() {
			    			refreshAdView();
			    		}
			    	});
			    }
			};
			// The delay equals the period, so the first refreshAd call comes one period after
			// resume: a frequency of 30,000 ms gives calls at 30 and 60 seconds.
			bannerAdRefreshTimer.schedule(bannerAdRefreshTimerTask, BrandedApplication.getContext().getAdRefreshFrequencyListenLive(), BrandedApplication.getContext().getAdRefreshFrequencyListenLive());
		}
		
		((MainActivity) getActivity()).getSupportActionBar().hide();

        // The playlist id is null when nothing is selected, and the expand event is still logged.
        String playlistId = BrandedApplication.getContext().getSelectedPodcast() != null ? BrandedApplication.getContext().getSelectedPodcast().getPlaylistId() : null;
        Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("expand player", null, playlistId, getActivity());
}

	@Override
	public void onPause() {
		super.onPause();

        ((MainActivity)getActivity()).imageButton.setAlpha(1.0f);

		((MainActivity) getActivity()).getSupportActionBar().show();

        String playlistId = BrandedApplication.getContext().getSelectedPodcast() != null ? BrandedApplication.getContext().getSelectedPodcast().getPlaylistId() : null;
        Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("collapse player", null, playlistId, getActivity());

		// Cancelling stops refreshes while the player is hidden; nulling lets the next onResume
		// create a fresh timer.
		if (bannerAdRefreshTimer != null) {
			bannerAdRefreshTimer.cancel();
			bannerAdRefreshTimer = null;
		}
	}
	
	@Override
	public void onDestroyView() {
		// Detaches the view from its container before the base teardown; removeAllViews clears
		// every child of that parent, not only this view.
		if (parentView != null) {
			ViewGroup parent = (ViewGroup) parentView.getParent();
			if (parent != null) {
				parent.removeAllViews();
			}
		}
		
		super.onDestroyView();
		
		parentView = null;

		System.gc();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/*
	 * GESTURE DETECTOR
	 */
	
	/* Dismiss the player on a downward fling */
	class MainViewSwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	// Screen Y grows downward, so a larger end Y means a downward fling; the event is
	    	// reported as handled either way.
	    	if (e1.getY() < e2.getY()) {
	        	dismissAllowingStateLoss();
	        	
	        	return true;
	        }
			
	        return true;
	    }
	    

	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	        // Reports taps as handled, so the touch listener returns true for them.
	        return true;
	    }	    
	}
}
