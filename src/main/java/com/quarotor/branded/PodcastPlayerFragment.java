/*
 * Drives a podcast player's controls from the playback state held by BrandedApplication and from
 * broadcasts sent by PodcastService. A subclass must assign the protected views before calling
 * onCreateView here, which syncs the play/pause icon, progress and metadata and wires the seek
 * bar. User actions become action intents sent to PodcastService. onResume registers receivers for
 * state and progress broadcasts, which feed onStateChanged and onProgressChanged until onPause
 * unregisters them. A Realm instance is taken in onAttach and closed in onDestroy.
 */
package com.quarotor.branded;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.Player;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;

/**
 * Fragment displaying the controls for the podcast player
 */
public class PodcastPlayerFragment extends DialogFragment {

	private View parentView;

    protected ImageButton jumpBackwardButton;
	protected ImageButton playPauseButton;
	protected ImageButton jumpForwardButton;

	protected ProgressBar progressBar;
	protected TextView durationTextView;
	protected TextView currentTimeTextView;
	protected SeekBar progressSeekBar;

	protected ImageView podcastImageView;
	protected TextView titleTextView;
	protected TextView dateTextView;
	protected TextView showTextView;

	/**
	 * Optional buffering dialog, so every use is null-checked; it is shown on the buffering state
	 * and dismissed on ready, ended or idle, or when play is requested while already playing.
	 */
	protected ProgressDialog progress;
	
	private BroadcastReceiver playerStateReceiver;
	private BroadcastReceiver playerProgressReceiver;

	/**
	 * Taken in onAttach and closed in onDestroy, so those two calls must stay paired.
	 */
	private Realm realm;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		realm = Realm.getDefaultInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Don't call super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs after the subclass has assigned its views; playPauseButton is used with no null
		// check here, while the progress views are optional.
		super.onCreateView(inflater, container, savedInstanceState);

        // Sync UI with player
        if (BrandedApplication.getContext().isPlaying()) {
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.podcast_play);
        }

        // Restores the bar and seek positions from PodcastService's saved progress, so a reopened
        // player shows the position before any progress broadcast arrives.
        if (BrandedApplication.getContext().getSelectedPodcastURL() != null) {
            updateProgress(PodcastService.getPodcastProgress(BrandedApplication.getContext().getSelectedPodcastURL()));
        }

        refreshMetaData();

        if (progressSeekBar != null) {
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seek positions run from 0 to 1000, so dividing gives a fraction: a release
                    // at 500 saves 0.5, and the play intent that follows undoes the stop sent when
                    // the drag began.
                    PodcastService.savePodcastProgress(seekBar.getProgress() / 1000.0);
                    startStreamService(); // Resume

                    if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                        Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("scrub", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    stopStreamService(); // Pause
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Also fires for the programmatic setProgress in updateProgress, so the time
                    // labels follow every progress update; with progress 250 and duration
                    // 1,800,000 the current time is 450,000 and the remaining time 1,350,000.
                    double duration = BrandedApplication.getContext().getmPlayer().getDuration();
                    updateDurationAndCurrentTime(duration, progress / 1000.0 * duration);
                }
            });
        }

		return parentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		playerStateReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	// The -1 default never reaches onStateChanged, because hasExtra is checked first.
	        	if (intent.hasExtra("state")) {
	        		int state = intent.getIntExtra("state", -1);
	        		onStateChanged(state);
	        	}
	        }
	    };
	    IntentFilter intentFilter = new IntentFilter("com.quarotor.klaq.BROADCAST_PLAYER_STATE");
	    getActivity().registerReceiver(playerStateReceiver, intentFilter);

	    playerProgressReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	if (intent.hasExtra("progress")) {
	        		// One broadcast carries the fraction played together with duration and time,
	        		// so the bar, seek bar and both labels update together.
	        		double progress = intent.getDoubleExtra("progress", -1.0);
	        		double duration = intent.getDoubleExtra("duration", -1.0);
					double time = intent.getDoubleExtra("time", -1.0);
	        		onProgressChanged(progress, duration, time);
	        	}
	        }
	    };
	    IntentFilter progressIntentFilter = new IntentFilter("com.quarotor.klaq.BROADCAST_PLAYER_PROGRESS");
	    getActivity().registerReceiver(playerProgressReceiver, progressIntentFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// onResume creates fresh receivers on each resume, so each one is unregistered here once
		// per pause.
		if (playerStateReceiver != null) {
	    	getActivity().unregisterReceiver(playerStateReceiver);
		}
		
		if (playerProgressReceiver != null) {
	    	getActivity().unregisterReceiver(playerProgressReceiver);
		}
	}
	
	/*
	 * UI EVENTS
	 */
	
	protected void playPause() {
		// Acts only when a podcast is selected; the icon is flipped at once rather than waiting
		// for a state broadcast, and the analytics event names the requested action.
		if (BrandedApplication.getContext().isPodcastPlaying()) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                stopStreamService();
                playPauseButton.setImageResource(R.drawable.podcast_play);
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
            }
		} else {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                startStreamService();
                playPauseButton.setImageResource(R.drawable.podcast_pause);
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
            }
		}
	}
	
	protected void jumpBackward() {
		Intent intent = new Intent(getActivity(), PodcastService.class);
		intent.setAction("com.quarotor.klaq.ACTION_PLAYER_BACKWARD");
        // The service does the seeking; this fragment moves its bar and labels only when progress
        // broadcasts arrive.
        ContextCompat.startForegroundService(getActivity(), intent);
	}
	
	protected void jumpForward() {
		Intent intent = new Intent(getActivity(), PodcastService.class);
		intent.setAction("com.quarotor.klaq.ACTION_PLAYER_FORWARD");
        ContextCompat.startForegroundService(getActivity(), intent);
	}
	
	/*
	 * PLAYBACK UPDATES
	 */
	
	private void startStreamService() {
		Intent intent = new Intent(getActivity(), PodcastService.class);
		intent.setAction("com.quarotor.klaq.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), intent);

        // Set button state
        if (BrandedApplication.getContext().isPlaying()) {
            // isPlaying is read right after the intent is sent, before the service handles it, so
            // this branch runs only if playback was already going; otherwise onStateChanged sets
            // the icon when the service reports ready.
            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        }
	}
	
	private void stopStreamService() {
		Intent intent = new Intent(getActivity(), PodcastService.class);
		intent.setAction("com.quarotor.klaq.ACTION_PLAYER_STOP");
        // Leaves the icon alone: playPause sets it, and a seek bar release follows this with
        // startStreamService.
        ContextCompat.startForegroundService(getActivity(), intent);
	}
	
	/*
	 * PLAYBACK UPDATES
	 */
	
	// Player states: 1 idle, 2 buffering, 3 ready, 4 ended
	private void onStateChanged(int state) {
		// A state outside these four changes nothing.
		if (state == Player.STATE_ENDED) {
			if (progress != null) {
				if (progress.isShowing()) {
					progress.dismiss();
				}
			}
			playPauseButton.setImageResource(R.drawable.podcast_play);
		} else if (state == Player.STATE_BUFFERING) {
			if (progress != null) {
				progress.setMessage("Buffering...");
				progress.show();
			}
			playPauseButton.setImageResource(R.drawable.podcast_pause);
		} else if (state == Player.STATE_READY) {
			if (progress != null) {
				if (progress.isShowing()) {
					progress.dismiss();
				}
			}
			// Once ready, playWhenReady tells playing from paused; a missing player falls back to
			// the play icon.
			if (BrandedApplication.getContext().getmPlayer() != null) {
                if (BrandedApplication.getContext().getmPlayer().getPlayWhenReady()) {
                    playPauseButton.setImageResource(R.drawable.podcast_pause);
                } else {
                    playPauseButton.setImageResource(R.drawable.podcast_play);
                }
            } else {
                playPauseButton.setImageResource(R.drawable.podcast_play);
            }

			// Reloads title, date, show and artwork each time the player becomes ready, so they
			// follow whatever podcast is selected then.
			refreshMetaData();
		} else if (state == Player.STATE_IDLE) {
			if (progress != null) {
				if (progress.isShowing()) {
					progress.dismiss();
				}
			}
			playPauseButton.setImageResource(R.drawable.podcast_play);
		}
	}
	
	private void onProgressChanged(double progress, double duration, double time) {
		updateProgress(progress);
		updateDurationAndCurrentTime(duration, time);
	}
	

	/*
	 * UI UPDATES
	 */
	
	private void updateProgress(double progress) {
		if (progressBar != null) {
			// progress is a fraction: 0.42 gives 42 on the 0–100 bar and 420 on the 0–1000 seek
			// bar, and rounding keeps 0.4199 at 42 rather than 41.
			int progressBarProgress = (int) Math.round(progress * 100.0);
			progressBar.setProgress(progressBarProgress);
		}
		if (progressSeekBar != null) {
			int seekBarProgress = (int)Math.round(progress * 1000.0);
			progressSeekBar.setProgress(seekBarProgress);
		}
	}

	private void updateDurationAndCurrentTime(double duration, double time) {
		if (durationTextView != null) {
			// The duration label shows the time left: a duration of 600 and a time of 150 display
			// 450, formatted.
			durationTextView.setText(Utility.formatTime((duration - time)));
		}
		if (currentTimeTextView != null) {
			currentTimeTextView.setText(Utility.formatTime(time));
		}
	}

	private void refreshMetaData() {
		// With no selected podcast, the views keep whatever they last showed.
		if (BrandedApplication.getContext().getSelectedPodcast() != null) {
            GenericPodcast currentPodcast = BrandedApplication.getContext().getSelectedPodcast();

            // Image
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.station_image)
                    .showImageForEmptyUri(R.drawable.station_image)
                    .showImageOnFail(R.drawable.station_image)
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheOnDisk(true).build();
            // station_image is shown while loading, for an empty URL and on failure; images are
            // cached in memory and on disk, decoded as RGB_565 and scaled exactly to the view.
            ImageLoader.getInstance().displayImage(currentPodcast.getImageURL(), podcastImageView, options);

            // Date, title and show
            if (dateTextView != null) {
                dateTextView.setText(PodcastService.getPodcastFormattedDate(currentPodcast.getDate()).toUpperCase());
            }
            // Unlike date and show, titleTextView has no null check, so every layout must provide
            // it.
            titleTextView.setText(currentPodcast.getTitle());
            if (showTextView != null) {
                showTextView.setText(currentPodcast.getShow());
            }
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		realm.close();
	}

}
