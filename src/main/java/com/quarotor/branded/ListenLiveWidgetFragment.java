/*
 * Drives a small listen-now bar made of one button and a scrolling on-air label. On each onResume
 * it picks one of three setups from the application's current player: podcasts, the live stream
 * for any other player type, or a default bar when no player is set. Each setup sets the button
 * text, a play or pause icon, the label and two click handlers. The button toggles playback by
 * sending play or stop intents to the matching service, and a tap on the rest of the bar
 * deep-links to the live or podcast screen. The live and default setups read the first OnAir
 * record through a Realm that is opened and closed inside the method.
 */
package com.quarotor.branded;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

public class ListenLiveWidgetFragment extends Fragment {

    private View parentView;
    private Button listenNowButton;
    private TextView onAirTextView;
    private RelativeLayout listenLiveWidgetView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_listen_live_widget, container, false);

        listenNowButton = (Button) parentView.findViewById(R.id.listenNowButton);
        onAirTextView = (TextView) parentView.findViewById(R.id.onAirTextView);
        // Selection is set so a long label can scroll as a marquee, if the layout enables it.
        onAirTextView.setSelected(true);

        listenLiveWidgetView = (RelativeLayout) parentView.findViewById(R.id.listenLiveWidgetView);

        return parentView;
    }

    public void onResume() {
        super.onResume();

        setupButtonState();
    }

    private void setupButtonState() {
        // Any player that is not null and not PODCASTS is treated as the live stream.
        if (BrandedApplication.getContext().getCurrentPlayer() != null) {
            if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
                setupPodcastsButton();
            } else {
                setupListenLiveButton();
            }
        } else {
            setupDefaultButton();
        }
    }

    private void setupDefaultButton() {
        Realm realm = Realm.getDefaultInstance();
        // When no valid OnAir record exists, the method changes nothing, so the views and
        // listeners keep what the layout or an earlier setup gave them.
        final OnAir onAirInfo = realm.where(OnAir.class).findFirst();
        if (onAirInfo != null && onAirInfo.isValid()) {
            // Copied into a final local before the Realm is closed below, so the click listeners
            // never read the Realm object afterwards.
            final boolean goToOnDemand = onAirInfo.isGoToOnDemand();
            listenNowButton.setText(getString(R.string.listen_now));
            setPlayImage();

            // In on-demand mode the label shows a fixed string instead of the show name, and both
            // handlers open podcasts.
            if (onAirInfo.isGoToOnDemand()) {
                onAirTextView.setText(getString(R.string.on_air_show_radio_on_demand));
            } else {
                onAirTextView.setText(onAirInfo.getName().toUpperCase());
            }

            listenNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (goToOnDemand) {
                        goPodcasts();
                    } else {
                        goListenLive();
                    }
                }
            });

            listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (goToOnDemand) {
                        goPodcasts();
                    } else {
                        goListenLive();
                    }
                }
            });
        }
        realm.close();
    }

    private void setupListenLiveButton() {
        Realm realm = Realm.getDefaultInstance();
        final OnAir onAirInfo = realm.where(OnAir.class).findFirst();
        if (onAirInfo != null && onAirInfo.isValid()) {

            // An on-demand OnAir record turns the live bar back into the default bar, which opens
            // podcasts. That call opens and closes its own Realm.
            if (onAirInfo.isGoToOnDemand()) {
                setupDefaultButton();
            } else {
                listenNowButton.setText(getString(R.string.now_playing));

                // The icon follows the application's playing flag: pause while playing, play
                // otherwise.
                if (BrandedApplication.getContext().isPlaying()) {
                    setPauseImage();
                } else {
                    setPlayImage();
                }

                onAirTextView.setText(onAirInfo.getName().toUpperCase());

                // In this setup the button toggles the stream in place, while a tap on the rest of
                // the bar opens the live screen.
                listenNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playPauseListenLive();
                    }
                });

                listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goListenLive();
                    }
                });
            }
        }
        realm.close();
    }

    private void setupPodcastsButton() {
        listenNowButton.setText(getString(R.string.now_playing));

        if (BrandedApplication.getContext().isPlaying()) {
            setPauseImage();
        } else {
            setPlayImage();
        }

        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        if (podcast != null) {
            // When a show name exists, the label reads show, colon, title in capitals, so show
            // Morning and title Ep 4 give MORNING: EP 4. An empty show gives the title alone. With
            // no selected podcast the label is left as it was.
            String title = podcast.getTitle();
            if (!podcast.getShow().isEmpty()) {
                title = podcast.getShow() + ": " + podcast.getTitle();
            }
            onAirTextView.setText(title.toUpperCase());
        }

        listenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPausePodcasts();
            }
        });

        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPodcasts();
            }
        });
    }

    private void setPlayImage() {
        Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.listen_live_player_play)).getBitmap();
        // The icon bitmap is scaled to 10 by 12 dp and placed to the right of the button text,
        // with 6 dp between them.
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(b, Utility.pixelsFromDP(getActivity(), 10.0F), Utility.pixelsFromDP(getActivity(), 12.0F), true));
        // From Lollipop on, a color filter tints the drawable; older versions tint it through a
        // DrawableCompat wrapper. Both use link_color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        } else {
            Drawable wrapped = DrawableCompat.wrap(d);
            DrawableCompat.setTint(wrapped, getResources().getColor(R.color.link_color));
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, wrapped, null);
        }
        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6.0F));
    }

    private void setPauseImage() {
        // Same steps as setPlayImage but with the pause bitmap. The two must stay in step so the
        // icons swap without a change in size, tint or padding.
        Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.listen_live_player_pause)).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(b, Utility.pixelsFromDP(getActivity(), 10.0F), Utility.pixelsFromDP(getActivity(), 12.0F), true));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        } else {
            Drawable wrapped = DrawableCompat.wrap(d);
            DrawableCompat.setTint(wrapped, getResources().getColor(R.color.link_color));
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, wrapped, null);
        }
        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6.0F));
    }

    private void goListenLive() {
        MainActivity mainActivity = (MainActivity) getActivity();
        Utility.deepLink("app://listenlive", "", mainActivity, null);
    }

    private void goPodcasts() {
        MainActivity mainActivity = (MainActivity) getActivity();
        Utility.deepLink("app://podcasts", "", mainActivity, null);
    }

    private void playPauseListenLive() {
        // The icon is switched right after the intent is sent, without waiting for the service to
        // report playback.
        if (BrandedApplication.getContext().isPlaying()) {
            stopStreamService();
            setPlayImage();
        } else {
            startStreamService();
            setPauseImage();
        }
    }

    private void playPausePodcasts() {
        // When no podcast is selected, nothing happens, not even an icon change. Each action logs
        // two analytics events, each naming the listen now bar as its source.
        if (BrandedApplication.getContext().isPlaying()) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                stopPodcastService();
                setPlayImage();

                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }
        } else {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                startPodcastService();
                setPauseImage();

                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }
        }
    }

    private void startStreamService() {
        Intent startServiceIntent = new Intent(getActivity(), StreamService.class);
        startServiceIntent.setAction("com.quarotor.klaq.ACTION_PLAYER_PLAY");
        // Starting and stopping are both sent as action intents through startForegroundService.
        // Only the action differs within the stream pair and within the podcast pair.
        ContextCompat.startForegroundService(getActivity(), startServiceIntent);
    }

    private void stopStreamService() {
        Intent startServiceIntent = new Intent(getActivity(), StreamService.class);
        startServiceIntent.setAction("com.quarotor.klaq.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), startServiceIntent);
    }

    private void startPodcastService() {
        Intent startServiceIntent = new Intent(getActivity(), PodcastService.class);
        startServiceIntent.setAction("com.quarotor.klaq.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), startServiceIntent);
    }

    private void stopPodcastService() {
        Intent startServiceIntent = new Intent(getActivity(), PodcastService.class);
        startServiceIntent.setAction("com.quarotor.klaq.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), startServiceIntent);
    }

    /**
     * Left empty, so nothing is saved for this fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
