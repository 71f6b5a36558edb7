/*
 * Runs the live radio screen. It shows now-playing text and artwork, a play/pause button and a
 * volume bar, and starts or stops the background StreamService through action intents. The service
 * reports back through three broadcasts: player state, track metadata and album artwork. These are
 * registered in onResume and unregistered in onPause; metadata chooses between song text, the
 * on-air show name read from Realm, or a companion ad WebView during a "Commercial Break". On
 * creation it may first launch a pre-roll video or IMA activity. While a Cast session exists,
 * play/pause and volume go to the remote media client, fed with a stream URL parsed from the
 * station's playlist file. The Realm opened in onAttach backs every query and is closed in
 * onDestroy.
 */
package com.quarotor.branded;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.PreRollIMAActivity;
import com.quarotor.branded.activity.PreRollVideoActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.PreRoll;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class ListenLiveFragment extends Fragment {
	private static String LOG_TAG = "ListenLiveFragment";

	private static final String analyticsScreenClass = "Listen Live Screen";

	/**
	 * Starts null and is filled from metadata broadcasts, the service's static fields, or the
	 * "Casting to" label; share() checks it for null as well as empty.
	 */
	private String artistName;
	private String trackName = "";
	private View parentView;
	private ImageView stationImageView;
	private TextView artistTextView;
	private TextView trackTextView;
	private ImageButton menuButton;
	private ImageView menuBackgroundImageView;
	private ImageButton shareButton;
	private ImageButton callButton;
	private ImageButton chatButton;
	private ImageButton recentlyPlayedButton;
	private ImageButton playPauseButton;
	private SeekBar volumeSeekbar;
	/**
	 * Realm results of OnAir rows, re-queried by loadData; only the first row is shown, as the
	 * current show name.
	 */
	private RealmResults<OnAir> onAirInfo;
	private DisplayImageOptions options;
	private ProgressDialog progress;
	private Realm realm;
	private AudioManager audioManager = null;
	private BroadcastReceiver playerStateReceiver;
	private BroadcastReceiver playerMetaReceiver;
	private BroadcastReceiver playerAlbumReceiver;
	private SettingsContentObserver mContentObserver;
	private FrameLayout overlayView;
	/**
	 * Read from a string resource. The value "Talk" skips song metadata, skips the default artwork
	 * on artwork failure, and makes share() use the on-air show name.
	 */
	private String stationType = "";
	public static AdManagerAdView interstitialAdView;
	private FrameLayout adView;
	/**
	 * Non-null only between onResume and onPause; the null check in onResume keeps a second
	 * schedule from stacking on a live timer.
	 */
	private Timer bannerAdRefreshTimer;
	private TimerTask bannerAdRefreshTimerTask;

	// Chromecast
	private CastContext mCastContext;
	private CastSession mCastSession;
	private SessionManager mSessionManager;
	/**
	 * Kept as final fields so breakdownChromecast removes the very instances that
	 * setupChromecastSession and startCasting added.
	 */
	private final SessionManagerListener mSessionManagerListener = new SessionManagerListenerImpl();
	private final CastStateListener mCastStateListener = new CastStateListenerImpl();
	private final RemoteMediaClient.Listener mRemoteMediaClientListener = new RemoteMediaClientListenerImpl();
	private MediaRouteButton mMediaRouteButton;
	private SeekBar chromecastSeekBar;
	/**
	 * Replaced with a new list on every playlist response in startCasting, holding each non-empty
	 * URL parsed from its lines.
	 */
	private LinkedList<String> streamUrls = new LinkedList<>();
	/**
	 * Never reassigned in this class, so casting always loads the first URL collected from the
	 * playlist.
	 */
	private int currentStreamUrlIndex = 0;

	/**
	 * Set by loadInterstitial, so a later onCreateView on the same instance takes the branch that
	 * hides the overlay and starts the stream.
	 */
	private boolean interstitialShown = false;
	/**
	 * Reset to 0 on each onResume and handed to the child ad fragment on every timer refresh.
	 */
	private int adRefreshCount = 0;
	private ListenLiveAdViewFragment listenLiveAdViewFragment;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.realm = Realm.getDefaultInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// State saving is intentionally skipped
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// parentView must exist before setupChromecast, which looks up the route button and cast
		// seek bar inside it.
		parentView = inflater.inflate(R.layout.fragment_listen_live, container, false);

		this.stationType = getResources().getString(R.string.station_type);

		// Setup UI
		stationImageView = (ImageView) parentView.findViewById(R.id.stationImageView);
		stationImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Visibility is decided from the bar's state before toggleFullScreen runs: if the
				// bar was showing, the floating menu button and its background appear; otherwise
				// they are removed.
				if (((MainActivity) getActivity()).getSupportActionBar().isShowing()) {
					menuButton.setVisibility(View.VISIBLE);
					menuBackgroundImageView.setVisibility(View.VISIBLE);
				} else {
					menuButton.setVisibility(View.GONE);
					menuBackgroundImageView.setVisibility(View.GONE);
				}
				((MainActivity)getActivity()).toggleFullScreen();
			}
		});

		menuButton = (ImageButton) parentView.findViewById(R.id.menuButton);
		// SRC_ATOP tints the button's drawable with the navbar color while keeping the drawable's
		// alpha shape.
		menuButton.setColorFilter(getResources().getColor(R.color.navbar_color),
				PorterDuff.Mode.SRC_ATOP);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).mNavigationDrawerFragment.mDrawerLayout.openDrawer(Gravity.START);
			}
		});
		menuBackgroundImageView = (ImageView) parentView.findViewById(R.id.menuBackground);

		shareButton = (ImageButton) parentView.findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});

		callButton = (ImageButton) parentView.findViewById(R.id.callButton);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				call();
			}
		});

		chatButton = (ImageButton) parentView.findViewById(R.id.chatButton);
		chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chat();
			}
		});

		recentlyPlayedButton = (ImageButton) parentView.findViewById(R.id.recentlyPlayedButton);
		recentlyPlayedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recentlyPlayed();
			}
		});

		artistTextView = (TextView) parentView.findViewById(R.id.artistTextView);
		trackTextView = (TextView) parentView.findViewById(R.id.trackTextView);

		// Text views must already be bound, because setOnAirInfo writes the first OnAir row's name
		// into them right after loadData fills onAirInfo.
		loadData();
		setOnAirInfo();

		playPauseButton = (ImageButton) parentView.findViewById(R.id.playPauseButton);
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playPause();
			}
		});

		volumeSeekbar = (SeekBar) parentView.findViewById(R.id.seekBar);
		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// The bar's range equals the music stream's volume steps, so progress maps one-to-one to a
		// volume index; with 15 steps, progress 7 sets volume 7.
		volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Flag 0 changes volume without showing the system volume panel. This also runs
				// when SettingsContentObserver sets the progress, writing back the value just
				// read.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Watches all Settings.System URIs, descendants included, so hardware volume keys move the
		// seek bar. onDestroyView unregisters it through the same application-context resolver.
		this.mContentObserver = new SettingsContentObserver(getActivity(), new Handler());
		getActivity().getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mContentObserver);

        // Show loading
		progress = new ProgressDialog(getActivity());
		// Created here but only shown by onStateChanged on a buffering state; being cancelable
		// lets the user dismiss it by hand.
		progress.setMessage("Buffering...");
		progress.setCancelable(true);

        // Load images
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading)
				.showImageForEmptyUri(R.drawable.loading).showImageOnFail(R.drawable.loading)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).build();

		// Chromecast
		setupChromecast();

		// Set playPause button
		if (BrandedApplication.getContext().isPlaying()) {
			playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
		} else {
			playPauseButton.setImageResource(R.drawable.listen_live_player_play);
		}

		// set overlay for pre-roll ad
		overlayView = (FrameLayout) parentView.findViewById(R.id.overlayView);
		// The overlay covers the screen until an ad activity is launched, or is hidden at once
		// when no ad applies.
		showOverlay();

		// Decision trace: with ads not yet shown and not hidden, a PreRoll row with a non-empty
		// video URL while not playing opens PreRollVideoActivity. A row with an empty video, no
		// rows, or playback already running opens the IMA interstitial. Otherwise the overlay is
		// hidden and the stream starts, except in car UI mode.
		if (!BrandedApplication.getContext().isPreRollVideoShown() && !interstitialShown && !BrandedApplication.getContext().isAdsHidden()) {
			RealmResults<PreRoll> preRollResults = realm.where(PreRoll.class).findAll();

			if (preRollResults.size() > 0 && !BrandedApplication.getContext().isPlaying()) {
				PreRoll preRollInfo = preRollResults.first();
				if (!preRollInfo.getVideo().isEmpty()) {
					Intent intent = new Intent(getActivity(), PreRollVideoActivity.class);

					Bundle bundle = new Bundle();
					bundle.putString("url", preRollInfo.getVideo());
					bundle.putString("confirmationURL", preRollInfo.getConfirmationURL());
					bundle.putString("impression", preRollInfo.getImpression());
					intent.putExtras(bundle);

					startActivity(intent);
					// Hides the overlay one second after the video activity is started, giving
					// that activity time to come to the front first.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							hideOverlay();
						}
					}, 1000);
				} else {
					loadInterstitial();
				}
			} else {
				loadInterstitial();
			}
		} else {
			hideOverlay();
			// In car UI mode the stream is not started automatically from this screen.
			if (!Utility.isCarUiMode(getActivity())) {
				startStreamService();
			}
		}

		adView = (FrameLayout) parentView.findViewById(R.id.adView);

		// The WebView field outlives a destroyed view, so the previous instance is destroyed
		// before the field is pointed at the one in the new layout.
		if (companionAdWebView != null) {
			companionAdWebView.destroy();
		}

		companionAdWebView = (WebView) parentView.findViewById(R.id.companionAdWebView);
		// webClient sends every link tap out of the WebView to another app instead of navigating
		// inside the ad.
		companionAdWebView.setWebViewClient(webClient);
		// JavaScript is needed both by the ad pages and by the javascript: URL that
		// showCompanionAd uses to inject a viewport tag.
		companionAdWebView.getSettings().setJavaScriptEnabled(true);
		companionAdWebView.getSettings().setSaveFormData(true);
		// Form data, history and cache are cleared on every view creation, so each ad load starts
		// from an empty WebView state.
		companionAdWebView.clearFormData();
		companionAdWebView.clearHistory();
		companionAdWebView.clearCache(true);
		companionAdWebView.getSettings().setDatabaseEnabled(true);
		companionAdWebView.getSettings().setDomStorageEnabled(true);

		return parentView;
	}

	private void showOverlay() {
		overlayView.setVisibility(View.VISIBLE);
	}

	private void hideOverlay() {
		overlayView.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

		((MainActivity) getActivity()).getSupportActionBar().hide();
		((MainActivity) getActivity()).changeTitle("Listen Live");

		// Start listeners
		playerStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra("state")) {
					// The -1 default is never used, because of the hasExtra check; any state not
					// handled by onStateChanged leaves the UI unchanged.
					int state = intent.getIntExtra("state", -1);
					onStateChanged(state);
				}
			}
		};
		getActivity().registerReceiver(playerStateReceiver,
				new IntentFilter("com.quarotor.klaq.BROADCAST_PLAYER_STATE"));

		playerMetaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Both fields are cleared first, so a broadcast missing either extra blanks that
				// value instead of keeping the previous song's.
				trackName = "";
				artistName = "";

				if (intent.hasExtra("trackName")) {
				    trackName = intent.getStringExtra("trackName");
                }

                if (intent.hasExtra("artistName")) {
                    artistName = intent.getStringExtra("artistName");
                }

				onMetaDataReceived(trackName, artistName);
			}
		};
		getActivity().registerReceiver(playerMetaReceiver,
				new IntentFilter("com.quarotor.klaq.BROADCAST_PLAYER_META"));

		playerAlbumReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// A "failed" extra wins over any artworkURL in the same intent; Talk stations keep
				// whatever image is already shown.
				if (intent.hasExtra("failed")) {
                    // Only show the default artwork if it's not TALK
                    if (!stationType.equals("Talk")) {
                        stationImageView.setImageResource(R.drawable.station_image);
                    }
				} else if (intent.hasExtra("artworkURL")) {
					String artworkUrl = intent.getStringExtra("artworkURL");
					ImageLoader.getInstance().displayImage(artworkUrl, stationImageView, options);
				}
			}
		};
		getActivity().registerReceiver(playerAlbumReceiver,
				new IntentFilter("com.quarotor.klaq.BROADCAST_PLAYER_ALBUM"));

		// Re-queries OnAir so a show change while the screen was paused is picked up by later
		// setOnAirInfo calls.
		loadData();

		Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
		Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.LISTEN,
						analyticsScreenClass,
						null,
						null,
						null,
						getActivity());

		// Only hide the progress if the player isn't in a buffering state (2)
		if (BrandedApplication.getContext().getmPlayer() != null && BrandedApplication.getContext().getmPlayer().getPlaybackState() != Player.STATE_BUFFERING) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		}

		// Set playPause button
		if (BrandedApplication.getContext().isPlaying()) {
			playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
		} else {
			playPauseButton.setImageResource(R.drawable.listen_live_player_play);
		}

		((MainActivity)getActivity()).imageButton.setVisibility(View.GONE);

		// Broadcasts sent while paused were missed, so the current song is pulled from the
		// service's static fields instead.
		getMetaDataHistory();

		setupAdView();
		adRefreshCount = 0;
		if (bannerAdRefreshTimer == null) {
			// Refresh the banner ad periodically
			bannerAdRefreshTimer = new Timer();
			bannerAdRefreshTimerTask = new TimerTask() {
				@Override
				public void run() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshAdView();
						}
					});
				}
			};
			// Delay and period are the same value, in milliseconds as Timer expects; at 60000 the
			// first refresh runs after a minute and then every minute. The task runs on the timer
			// thread and hops to the UI thread to touch views. A cancelled Timer cannot be
			// rescheduled, which is why onPause nulls the field.
			bannerAdRefreshTimer.schedule(bannerAdRefreshTimerTask, BrandedApplication.getContext().getAdRefreshFrequencyListenLive(), BrandedApplication.getContext().getAdRefreshFrequencyListenLive());
		}

		// Resumes WebView timers and media paused in onPause.
		companionAdWebView.onResume();

		// Re-adds the cast listeners that breakdownChromecast removed in onPause, and refreshes
		// the cast UI when a session already exists.
		setupChromecastSession();
	}

	/**
	 * Puts a new ListenLiveAdViewFragment into the adView container on every resume, replacing the
	 * previous one. commitAllowingStateLoss lets the commit go through even after the host's state
	 * has been saved. The isAdded check avoids using the child manager when the fragment is
	 * detached.
	 */
	private void setupAdView() {
		if (isAdded() && adView != null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			listenLiveAdViewFragment = new ListenLiveAdViewFragment();
			ft.replace(R.id.adView, listenLiveAdViewFragment);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Marks the interstitial as shown before starting the IMA activity, then hides the overlay one
	 * second later, as in the video branch.
	 */
	private void loadInterstitial() {
		interstitialShown = true;
		Intent intent = new Intent(getActivity(), PreRollIMAActivity.class);
		getActivity().startActivity(intent);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideOverlay();
			}
		}, 1000);
	}

	/**
	 * The child fragment created in setupAdView does the refresh; before the first setupAdView the
	 * call does nothing.
	 */
	private void refreshAdView() {
		if (listenLiveAdViewFragment != null) {
			listenLiveAdViewFragment.refreshAd(adRefreshCount);
		}
	}

	private WebView companionAdWebView;

	/**
	 * Loads the service's current companion ad URL, then runs a script that appends a
	 * width=device-width viewport meta tag to the page head. The station artwork is hidden while
	 * the ad occupies its place.
	 */
	private void showCompanionAd() {
		if (companionAdWebView != null) {
			companionAdWebView.loadUrl(StreamService.companionAdURL);
			companionAdWebView.loadUrl("javascript: var meta = document.createElement('meta'); meta.setAttribute('name', 'viewport'); meta.setAttribute('content', 'width=device-width'); document.getElementsByTagName('head')[0].appendChild(meta);");
			stationImageView.setVisibility(View.GONE);
			companionAdWebView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loading about:blank drops the ad page. Every metadata update calls this first, so the ad
	 * only stays up while the track is still "Commercial Break".
	 */
	private void hideCompanionAd() {
		if (companionAdWebView != null) {
			companionAdWebView.setVisibility(View.GONE);
			companionAdWebView.loadUrl("about:blank");
			stationImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returning true keeps every navigation out of the WebView. A URL containing "tel:" anywhere
	 * opens the dialer; one starting with "mailto:" opens an email app; anything else goes to
	 * ACTION_VIEW.
	 */
	private WebViewClient webClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			System.out.println(url);

			if (url.indexOf("tel:") > -1) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
			}
			else if (url.startsWith("mailto:")) {
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				startActivity(mailIntent);
			}
			else {
				Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(websiteIntent);
			}
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
	};

	@Override
	public void onPause() {
		super.onPause();

		((MainActivity) getActivity()).getSupportActionBar().show();

		// Guards against a receiver that was never registered because onResume has not yet run.
		if (playerStateReceiver != null)
			getActivity().unregisterReceiver(playerStateReceiver);
		if (playerMetaReceiver != null)
			getActivity().unregisterReceiver(playerMetaReceiver);
		if (playerAlbumReceiver != null)
			getActivity().unregisterReceiver(playerAlbumReceiver);

		companionAdWebView.onPause();

		//pause flash, etc
		try {
			// Calls WebView.onPause by reflection; any reflective failure is only printed, so
			// onPause always continues to the cast teardown.
			Class.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(companionAdWebView, (Object[]) null);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// Listeners are removed so cast callbacks cannot touch this fragment's views while it is
		// not resumed.
		breakdownChromecast();

		if (bannerAdRefreshTimer != null) {
			bannerAdRefreshTimer.cancel();
			bannerAdRefreshTimer = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Nothing happens without a StreamingPlayer row. With an active cast session, only the cast UI
	 * is refreshed and no local stream starts. Otherwise the service gets the play action. If it
	 * already reports playing, the buffering dialog is dismissed and the pause icon set, and a
	 * "play" analytics event is logged.
	 */
	private void startStreamService() {
		RealmResults<StreamingPlayer> realmResults = realm.where(StreamingPlayer.class).findAll();

		// Make sure we have stream players listed first
		if (realmResults == null || realmResults.size() <= 0) {
			return;
		}

		if (mSessionManager != null && mSessionManager.getCurrentCastSession() != null) {
			updateChromecastUI();
		} else {
			Intent intent = new Intent(getActivity(), StreamService.class);
			intent.setAction("com.quarotor.klaq.ACTION_PLAYER_PLAY");

			// ContextCompat uses startForegroundService on Android 8.0 and later and startService
			// before that; on the newer path the service must call startForeground promptly.
			ContextCompat.startForegroundService(getActivity(), intent);

			// Hide
			if (BrandedApplication.getContext().isPlaying()) {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}

				playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
			}

			Analytics.getInstance(getActivity()).trackFirebaseStreamingPlayerEvent("play",
					"listen live",
					getActivity());
		}
	}

	/**
	 * Sends the stop action, also as a foreground start, then resets artwork and text.
	 * onMetaDataReceived("", "") makes both station types fall back to the on-air show name. A
	 * "pause" analytics event is logged, and nothing happens without a StreamingPlayer row.
	 */
	private void stopStreamService() {
		RealmResults<StreamingPlayer> realmResults = realm.where(StreamingPlayer.class).findAll();

		// Make sure we have stream players listed first
		if (realmResults != null && realmResults.size() > 0) {
			Intent intent = new Intent(getActivity(), StreamService.class);
			intent.setAction("com.quarotor.klaq.ACTION_PLAYER_STOP");

			ContextCompat.startForegroundService(getActivity(), intent);

			stationImageView.setImageResource(R.drawable.station_image);
			artistName = "";
			trackName = "";
			onMetaDataReceived("","");

			Analytics.getInstance(getActivity()).trackFirebaseStreamingPlayerEvent("pause",
					"listen live",
					getActivity());
		}
	}

	/**
	 * With a cast session, the remote player's state decides: PLAYING pauses it, anything else
	 * calls play. Without one, the app's isPlaying flag decides between stop and start. The icon
	 * is set right away rather than waiting for a state broadcast.
	 */
	private void playPause() {
		if (mSessionManager != null && mSessionManager.getCurrentCastSession() != null) {
			// Chromecast
			if (mSessionManager.getCurrentCastSession().getRemoteMediaClient() != null) {
				RemoteMediaClient remoteMediaClient = mSessionManager.getCurrentCastSession().getRemoteMediaClient();
				if (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
					remoteMediaClient.pause();
					playPauseButton.setImageResource(R.drawable.listen_live_player_play);
				} else {
					remoteMediaClient.play();
					playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
				}
			}
		} else {
            if (BrandedApplication.getContext().isPlaying()) {
                stopStreamService();
                playPauseButton.setImageResource(R.drawable.listen_live_player_play);
            } else {
                startStreamService();
                playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
            }
		}
	}

	/**
	 * The track name must equal "Commercial Break" exactly to show the ad, or the default artwork
	 * when no ad URL is set. For non-Talk stations, a missing name on either side falls back to
	 * the show name; otherwise both are HTML-decoded and the artist upper-cased, so "AC&amp;DC"
	 * shows as "AC&DC". Talk stations always show the show name.
	 */
	private void onMetaDataReceived(String trackName, String artistName) {
		hideCompanionAd();

		if (trackName.equals("Commercial Break")) {
			trackTextView.setText(trackName);
			artistTextView.setText("");

			// See if there is a companion ad to load
			if (!StreamService.companionAdURL.isEmpty()) {
				showCompanionAd();
			} else {
				stationImageView.setImageResource(R.drawable.station_image);
			}
		} else if (!stationType.equals("Talk")) {
			// Parse song info
			if (trackName.isEmpty() || artistName.isEmpty()) {
				loadData();
				setOnAirInfo();
			} else {
				artistTextView.setText(Html.fromHtml(artistName).toString().toUpperCase());
				trackTextView.setText(Html.fromHtml(trackName));
			}
		} else {
            setOnAirInfo();
        }
	}

	/**
	 * Uses only the first OnAir row. isValid guards against a row deleted from Realm since the
	 * query, and with no rows the text views keep their current content.
	 */
	private void setOnAirInfo() {
		if (onAirInfo != null && onAirInfo.size() > 0) {
			OnAir onAir = onAirInfo.first();
			if (onAir.isValid()) {
				this.artistTextView.setText("On Air");
				this.trackTextView.setText(Html.fromHtml(onAir.getName()));
			}
		}
	}

	/**
	 * Maps ExoPlayer states: ENDED dismisses the dialog and shows the play icon. BUFFERING shows
	 * the dialog with the pause icon, and READY dismisses it with the pause icon. IDLE dismisses
	 * it, shows the play icon and resets the artwork.
	 */
	private void onStateChanged(int state) {
		Log.i(LOG_TAG, "onStateChanged: " + state);

		if (state == Player.STATE_ENDED) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}

			playPauseButton.setImageResource(R.drawable.listen_live_player_play);
		} else if (state == Player.STATE_BUFFERING) {
			// Buffering
			if (progress != null) {
                progress.setMessage("Buffering...");
                progress.show();
            }

			playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
		} else if (state == Player.STATE_READY) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
		} else if (state == Player.STATE_IDLE) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			playPauseButton.setImageResource(R.drawable.listen_live_player_play);
			stationImageView.setImageResource(R.drawable.station_image);
		}
	}

	/**
	 * Talk stations have no song history to restore. When playing, the song comes from the
	 * service's static fields and goes through the normal metadata path, and album art is
	 * requested except during a commercial break.
	 */
	private void getMetaDataHistory() {
		if (stationType.equals("Talk")) {
			return;
		}

		if (BrandedApplication.getContext().isPlaying()) {
			trackName = StreamService.trackName;
			artistName = StreamService.artistName;

			onMetaDataReceived(trackName, artistName);

			// Fetch the album art unless this is a commercial break
			if (!trackName.equals("Commercial Break")) {
				StreamService.downloadAlbumArtURL(artistName, trackName, getActivity());
			}
		}
	}

	/**
	 * call, chat and recentlyPlayed all route through Utility.deepLink with an empty second
	 * argument and this fragment's Realm.
	 */
	private void call() {
		Utility.deepLink("app://call", "",
				((MainActivity) getActivity()), realm);
	}

	private void chat() {
		Utility.deepLink("app://chat", "",
				((MainActivity) getActivity()), realm);
	}

	/**
	 * Talk stations share the first valid show name, or only the store URL when none exists. Other
	 * stations share "artist - track" when both are non-empty, or a generic line otherwise. The
	 * app store URL is appended after a space in every case.
	 */
	private void share() {
		String shareText = "";
		if (stationType.equals("Talk")) {
			loadData();
			if (onAirInfo != null && onAirInfo.size() > 0) {
				OnAir onAir = onAirInfo.first();
				if (onAir.isValid()) {
					shareText = "Listening to " + onAir.getName() + " on the " + getResources().getString(R.string.app_name) + " app!";
				}
			}
		} else {
			if (artistName != null && trackName != null && !artistName.isEmpty() && !trackName.isEmpty()) {
				shareText = "Listening to " + artistName + " - " + trackName + " via the " + getResources().getString(R.string.app_name) + " app!";
			} else {
				shareText = "Listening to the " + getResources().getString(R.string.app_name) + " app!";
			}
		}

		// Send a share intent
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareText += " " + getResources().getString(R.string.app_store_url);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(Intent.createChooser(shareIntent, "Share via"));
	}

	private void recentlyPlayed() {
		Utility.deepLink("app://recentlyplayed", "",
				((MainActivity) getActivity()), realm);
	}

	/**
	 * findAll returns live Realm results, which later reads see updated; reassigning replaces the
	 * earlier result set.
	 */
	private void loadData() {
		this.onAirInfo = realm.where(OnAir.class).findAll();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        parentView = null;

		if (mContentObserver != null) {
			getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(mContentObserver);
		}

        System.gc();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

		realm.close();

		if (companionAdWebView != null) {
			companionAdWebView.destroy();
			companionAdWebView = null;
		}
	}

	/**
	 * Runs on the Handler passed in, the main thread's from onCreateView, so updating the seek bar
	 * from onChange touches views on the UI thread.
	 */
	public class SettingsContentObserver extends ContentObserver {
		private AudioManager audioManager;

		public SettingsContentObserver(Context c, Handler handler) {
			super(handler);
			audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Any settings change triggers a re-read, so the bar may be set to the value it
			// already shows.
			int currentvolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			// Update seekbar
			volumeSeekbar.setProgress(currentvolume);
		}
	}

	// Chromecast listeners
	private class SessionManagerListenerImpl implements SessionManagerListener {

		/**
		 * Ended, resume-failed, start-failed and suspended sessions all go to updateChromecastUI.
		 * With no current session left, it brings back the local volume bar and on-air text.
		 */
		@Override
		public void onSessionEnded(Session session, int error) {
            updateChromecastUI();
		}

		@Override
		public void onSessionResumed(Session session, boolean wasSuspended) {
		}

		@Override
		public void onSessionResumeFailed(Session session, int error) {
            updateChromecastUI();
		}

		/**
		 * A new session stops local playback inside startCasting and loads the station stream on
		 * the receiver.
		 */
		@Override
		public void onSessionStarted(Session session, String sessionId) {
			startCasting();
        }

		@Override
		public void onSessionStarting(Session session) {
		}

		@Override
		public void onSessionStartFailed(Session session, int error) {
            updateChromecastUI();
		}

		@Override
		public void onSessionEnding(Session session) {
		}

		@Override
		public void onSessionResuming(Session session, String sessionId) {
		}

		@Override
		public void onSessionSuspended(Session session, int reason) {
            updateChromecastUI();
		}
	}

	/**
	 * Shows the route button only when cast devices are reported on the network.
	 */
	private class CastStateListenerImpl implements CastStateListener {

		@Override
		public void onCastStateChanged(int newState) {
			// Cast callbacks can arrive after detach, so views are only touched while the fragment
			// is added.
			if (isAdded() && mMediaRouteButton != null) {
                if (newState == CastState.NO_DEVICES_AVAILABLE) {
                    mMediaRouteButton.setVisibility(View.GONE);
                } else {
                    mMediaRouteButton.setVisibility(View.VISIBLE);
                }
            }
		}
	}

	/**
	 * Added to the remote client in startCasting just before load, and removed in
	 * breakdownChromecast; only status updates are acted on.
	 */
	private class RemoteMediaClientListenerImpl implements
			RemoteMediaClient.Listener {

		@Override
		public void onStatusUpdated() {
			// Status changes such as play and pause on the receiver resync the button icon through
			// the delayed UI refresh.
			updateChromecastUI();
		}

		@Override
		public void onMetadataUpdated() {
		}

		@Override
		public void onQueueStatusUpdated() {
		}

		@Override
		public void onPreloadStatusUpdated() {
		}

		@Override
		public void onSendingRemoteMediaRequest() {
		}

		@Override
		public void onAdBreakStatusUpdated() {
		}
	}

	/**
	 * If the Cast framework cannot be initialised, the exception is printed and mCastContext and
	 * mSessionManager stay null. playPause, startStreamService and breakdownChromecast check for
	 * that and fall back to local playback or skip.
	 */
	private void setupChromecast() {
		try {
			// UI
			mMediaRouteButton = (MediaRouteButton) parentView.findViewById(R.id.media_route_button);
			chromecastSeekBar = (SeekBar) parentView.findViewById(R.id.chromecastSeekBar);

			// Chromecast
			CastButtonFactory.setUpMediaRouteButton(getActivity().getApplicationContext(), mMediaRouteButton);
			mCastContext = CastContext.getSharedInstance(getActivity());
			mSessionManager = CastContext.getSharedInstance(getActivity()).getSessionManager();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * The broad catch also covers calls through a null session manager or context left by
	 * setupChromecast, which skips the rest of the cast setup.
	 */
	private void setupChromecastSession() {
        try {
            mCastSession = mSessionManager.getCurrentCastSession();
            mSessionManager.addSessionManagerListener(mSessionManagerListener);
            mCastContext.addCastStateListener(mCastStateListener);

            // Show icon
            if (mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
                mMediaRouteButton.setVisibility(View.VISIBLE);
            } else {
                mMediaRouteButton.setVisibility(View.GONE);
            }

            // Seekbar
            chromecastSeekBar.setMax(100);
            if (mCastSession != null) {
                chromecastSeekBar.setProgress((int) (mCastSession.getVolume() * 100));
                updateChromecastUI();
            }

            chromecastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (mCastSession != null && mCastSession.isConnected()) {
                        try {
                            mCastSession.setVolume(((double) progress) / 100);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Each removal is guarded because setup may have failed part-way; clearing mCastSession stops
     * the volume bar from sending to a stale session.
     */
    private void breakdownChromecast() {
        if (mSessionManager != null) {
            // Session listener
            mSessionManager.removeSessionManagerListener(mSessionManagerListener);
        }

        // Cast listener
        if (mCastContext != null) {
            mCastContext.removeCastStateListener(mCastStateListener);
        }

        // Remote monitoring
        if (mCastSession != null && mCastSession.getRemoteMediaClient() != null) {
            mCastSession.getRemoteMediaClient().removeListener(mRemoteMediaClientListener);
        }

        mCastSession = null;
    }

	/**
	 * Flow: stop any local stream, fetch the first StreamingPlayer's playlist over HTTP with
	 * Volley, collect every line that yields a URL, then load the first URL on the receiver as a
	 * live audio stream. An empty playlist URL or no StreamingPlayer row does nothing.
	 */
	private void startCasting() {
		// Grab the stream url inside the pls
		RealmResults<StreamingPlayer> realmResults = realm.where(StreamingPlayer.class).findAll();
		// Make sure we have stream players listed first
		if (realmResults != null && realmResults.size() > 0) {
			StreamingPlayer streamingPlayer = realmResults.first();
			if (BrandedApplication.getContext().isPlaying()) {
				stopStreamService();
				playPauseButton.setImageResource(R.drawable.listen_live_player_play);
			}

			// Parse the pls file for the URL and kick off casting
			String plsUrl = streamingPlayer.getPlsUrl();

			if (!plsUrl.isEmpty()) {
				StringRequest strReq = new StringRequest(Request.Method.GET,
						plsUrl, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String streamUrl;

						// Collect the stream URLs listed in the playlist
						BufferedReader bufReader = new BufferedReader(new StringReader(response));
						// Each response builds a new list, so URLs from an earlier cast start are
						// dropped.
						streamUrls = new LinkedList<String>();
						String line;
						try {
							while ((line = bufReader.readLine()) != null) {
								streamUrl = parsePlaylistLine(line);
								if (streamUrl != null && !streamUrl.equals("")) {
									streamUrls.add(streamUrl);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						// Start casting
						if (streamUrls.size() > 0 && streamUrls.get(currentStreamUrlIndex) != null) {
							streamUrl = streamUrls.get(currentStreamUrlIndex);
							// The session is read again here because the HTTP request completes
							// some time later, and the session may have ended meanwhile.
							mCastSession = mSessionManager.getCurrentCastSession();
							if (mCastSession == null) {
								return;
							}

							MediaMetadata mediaMetadata = new MediaMetadata(
									MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
							mediaMetadata.putString(MediaMetadata.KEY_TITLE,
									getString(R.string.app_label));

							// A separate Realm instance is opened and closed around this single
							// SiteInfo lookup; the receiver artwork is only added when a SiteInfo
							// row exists.
							Realm siteInfoRealm = Realm.getDefaultInstance();
							SiteInfo siteInfo = siteInfoRealm.where(SiteInfo.class).findFirst();
							if (siteInfo != null) {
								mediaMetadata.addImage(new WebImage(Uri.parse("https://media.example/web/" + siteInfo.getCallSign() + "_wideorbitbg.jpg")));
							}
							siteInfoRealm.close();

							// A live stream type with the maximum long duration marks the media as
							// having no fixed end on the receiver.
							MediaInfo mediaInfo = new MediaInfo.Builder(streamUrl)
									.setStreamType(MediaInfo.STREAM_TYPE_LIVE)
									.setContentType("audio/aac")
									.setMetadata(mediaMetadata)
									.setStreamDuration(Long.MAX_VALUE)
									.build();

							RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
							MediaLoadOptions options = new MediaLoadOptions.Builder().build();

							// The listener is attached before load, so status updates from this
							// load reach updateChromecastUI.
							remoteMediaClient.addListener(mRemoteMediaClientListener);
							remoteMediaClient.load(mediaInfo, options);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

				// A new Volley queue is created for each cast start and receives this single
				// request.
				RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
				requestQueue.add(strReq);
			}
		}
	}

	/**
	 * Returns the text from the first "http" to the end of the trimmed line, so a line like
	 * "File1=" followed by a URL yields just the URL. Lines without "http" return an empty string,
	 * which startCasting skips, and null input returns null.
	 */
	private String parsePlaylistLine(String input) {
		if (input == null)
			return null;
		input = input.trim();
		if (input.contains("http")) {
			int httpIndex = input.indexOf("http");
			return input.substring(httpIndex);
		}
		return "";
	}

    /**
     * Runs 200 ms later on the looper of the calling thread. With a session, it switches to the
     * cast volume bar, sets the icon from the remote state and shows "Casting to" plus the device
     * name. It also cancels the stream service's notification. Without one, it restores the local
     * bar, the play icon and the on-air text.
     */
    private void updateChromecastUI() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSessionManager.getCurrentCastSession() != null) {
                    mCastSession = mSessionManager.getCurrentCastSession();
                    volumeSeekbar.setVisibility(View.GONE);
                    chromecastSeekBar.setVisibility(View.VISIBLE);

                    if (mSessionManager.getCurrentCastSession().getRemoteMediaClient() != null) {
                        if (mSessionManager.getCurrentCastSession().getRemoteMediaClient().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                            playPauseButton.setImageResource(R.drawable.listen_live_player_pause);
                        } else {
                            playPauseButton.setImageResource(R.drawable.listen_live_player_play);
                        }
                    }

                    stationImageView.setImageResource(R.drawable.station_image);
                    // Without a cast device the previous artistName is kept and shown, while the
                    // track text is still cleared.
                    if (mCastSession.getCastDevice() != null) {
                        artistName = "Casting to " + mCastSession.getCastDevice().getFriendlyName();
                    }

                    trackName = "";
                    artistTextView.setText(artistName);
                    trackTextView.setText("");

                    NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancel(StreamService.NOTIFICATION_ID);
                } else {
                    volumeSeekbar.setVisibility(View.VISIBLE);
                    chromecastSeekBar.setVisibility(View.GONE);

                    playPauseButton.setImageResource(R.drawable.listen_live_player_play);
                    setOnAirInfo();
                }
            }
        }, 200);
    }
}
