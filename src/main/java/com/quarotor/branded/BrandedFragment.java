/*
 * Base fragment whose subclasses share one setup for MainActivity's imageButton as a live-play
 * shortcut, plus an embedded listen-live widget. onCreateView checks Realm for StreamingPlayer
 * rows to configure or hide the button, and for OnAir rows to set onAir. Subclasses call
 * setupListenLive to place a ListenLiveWidgetFragment inside listenLiveView. onResume and onPause
 * show and hide the button only when streamingApp is true. Every method casts the host to
 * MainActivity.
 */
package com.quarotor.branded;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.StreamingPlayer;

import io.realm.Realm;
import io.realm.RealmResults;

public class BrandedFragment extends Fragment {

    /**
     * Not assigned in this class; setupListenLive and the button's click handler treat a null
     * value as absent.
     */
    protected FrameLayout listenLiveView;
    protected RealmResults<OnAir> onAirInfo;
    protected boolean streamingApp = false;
    protected boolean onAir = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both steps run before the view exists. The base Fragment supplies the returned view, so
        // subclasses provide their own layout.
        setupListenLiveButton();
        determineOnAir();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }

    /**
     * When any StreamingPlayer row exists, the button gets a play icon looked up by resource name,
     * a tint, a description and a click handler; otherwise it is hidden and streamingApp is
     * cleared.
     */
    protected void setupListenLiveButton() {
        if (isAdded()) {
            Realm realmInstance = Realm.getDefaultInstance();
            RealmResults<StreamingPlayer> streamingPlayer = realmInstance.where(StreamingPlayer.class).findAll();
            if (streamingPlayer != null && streamingPlayer.size() > 0) {
                streamingApp = true;
                Context context = getActivity();
                ((MainActivity) getActivity()).imageButton.setImageResource(context.getResources().getIdentifier("play_icon", "drawable", context.getPackageName()));
                ((MainActivity) getActivity()).imageButton.setContentDescription("Play");
                ((MainActivity) getActivity()).imageButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.navbar_tint_color));
                ((MainActivity) getActivity()).imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Goes to podcasts only when the first OnAir row has goToOnDemand set; a
                        // null or empty onAirInfo falls back to listen live.
                        boolean useAlternateDeepLink = false;

                        if (onAirInfo != null) {
                            if (onAirInfo.size() > 0) {
                                if (onAirInfo.first() != null) {
                                    useAlternateDeepLink = onAirInfo.first().isGoToOnDemand();
                                }
                            }
                        }

                        if (useAlternateDeepLink) {
                            goToPodcasts();
                        } else {
                            goToListenLive();
                        }
                    }
                });
                ((MainActivity) getActivity()).imageButton.setVisibility(View.VISIBLE);
            } else {
                streamingApp = false;
                ((MainActivity) getActivity()).imageButton.setVisibility(View.GONE);
            }
            realmInstance.close();
        }
    }

    /**
     * onAir is true exactly when at least one OnAir row exists. The query result is held in a
     * local variable, so the onAirInfo field is left unchanged.
     */
    private void determineOnAir() {
        if (isAdded()) {
            Realm realmInstance = Realm.getDefaultInstance();
            RealmResults<OnAir> onAirInfo = realmInstance.where(OnAir.class).findAll();
            if (onAirInfo != null && onAirInfo.size() > 0) {
                onAir = true;
            } else {
                onAir = false;
            }
            realmInstance.close();
        }
    }

    protected void setupListenLive() {
        if (isAdded()) {
            Realm realmInstance = Realm.getDefaultInstance();
            RealmResults<StreamingPlayer> streamingPlayer = realmInstance.where(StreamingPlayer.class).findAll();
            if (streamingPlayer != null && streamingPlayer.size() > 0) {
                streamingApp = true;
                if (listenLiveView != null) {
                    // The widget is shown only when onAirInfo holds rows; otherwise the container
                    // is hidden.
                    if (onAirInfo != null && onAirInfo.size() > 0) {
                        listenLiveView.setVisibility(View.VISIBLE);
                        FragmentManager fragmentManager = getChildFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.listenLiveView, new ListenLiveWidgetFragment());
                        // commitAllowingStateLoss lets the commit go through even after state has
                        // been saved, at the cost of the change being lost if the activity is
                        // restored.
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        listenLiveView.setVisibility(View.GONE);
                    }
                }
            } else {
                streamingApp = false;
            }
            realmInstance.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button is shown only on screens whose setup found a streaming player, and onPause
        // hides it again.
        if (streamingApp && isAdded()) {
            ((MainActivity) getActivity()).imageButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (streamingApp && isAdded()) {
            ((MainActivity) getActivity()).imageButton.setVisibility(View.GONE);
        }
    }

    private void goToListenLive() {
        if (isAdded()) {
            // The Realm is passed to Utility.deepLink and closed after that call returns.
            Realm realm = Realm.getDefaultInstance();
            Utility.deepLink("app://listenlive", "", (MainActivity) getActivity(), realm);
            realm.close();
        }
    }

    private void goToPodcasts() {
        if (isAdded()) {
            Realm realm = Realm.getDefaultInstance();
            Utility.deepLink("app://podcasts", "", (MainActivity) getActivity(), realm);
            realm.close();
        }
    }

}
