/*
 * Compact player strip built on PodcastPlayerFragment. It inflates its own layout and assigns the
 * image, title, play/pause, jump-forward and progress views to fields it does not declare, and
 * only then calls the superclass onCreateView. A tap or an upward fling on the strip opens
 * PodcastPlayerFullFragment through its show method. Play/pause taps go to the superclass and are
 * then logged as "mini player" events.
 */
package com.quarotor.branded;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quarotor.branded.helper.Analytics;

public class PodcastPlayerCompactFragment extends PodcastPlayerFragment {
    private View parentView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        //init view
        parentView = inflater.inflate(R.layout.fragment_podcast_player_compact, container, false);


        // A tap can reach openFullPlayer through this click listener or through the gesture
        // detector's onSingleTapUp.
        RelativeLayout mainLayout = parentView.findViewById(R.id.mainLayout);
        mainLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openFullPlayer();

            }

        });

        // The detector sees every touch on the main layout, and its return value decides whether
        // the layout's own touch handling, including the click listener, still runs.
        final GestureDetector mainViewGestureDetector = new GestureDetector(getActivity(), new MainViewSwipeGestureDetector());
        mainLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mainViewGestureDetector.onTouchEvent(event);
            }


        });

        podcastImageView = (ImageView)parentView.findViewById(R.id.podcastImageView);

        titleTextView = (TextView)parentView.findViewById(R.id.titleTextView);

        playPauseButton = (ImageButton)parentView.findViewById(R.id.playPauseButton);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                playPause();
            }
        });

        jumpForwardButton = (ImageButton)parentView.findViewById(R.id.jumpForwardButton);
        jumpForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                jumpForward();
            }
        });

        progress = new ProgressDialog(getActivity());
        // Cancelable, so the user can dismiss the dialog with back or an outside tap.
        progress.setCancelable(true);

        progressBar = (ProgressBar)parentView.findViewById(R.id.progressBar);

        // Called last, after the views are assigned; the superclass's return value is ignored and
        // this fragment's own view is returned.
        super.onCreateView(inflater, container, savedInstanceState);

        return parentView;
    }

    /**
     * Overridden without calling super, so nothing is written to outState here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void refresh(){
    }

    private void openFullPlayer(){
        // Uses the activity's fragment manager, not the child one, so the full player belongs to
        // the activity rather than to this fragment.
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            PodcastPlayerFullFragment podcastPlayerFullFragment = new PodcastPlayerFullFragment();
            podcastPlayerFullFragment.show(fragmentManager, "podcast player full");
        }
    }

    /**
     * The event is chosen from isPodcastPlaying as read after super.playPause() returns: true logs
     * AUDIO_PAUSE and false logs AUDIO_PLAYBACK, both tagged "mini player".
     */
    protected void playPause() {
        super.playPause();

        if (BrandedApplication.getContext().getSelectedPodcast() != null) {
            if (BrandedApplication.getContext().isPodcastPlaying()) {
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "mini player", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            } else {
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "mini player", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Only the inflated root is released; the view fields assigned in onCreateView are not
        // cleared here.
        this.parentView = null;

        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Screen Y grows downward, so a fling from e1 at y 800 to e2 at y 300 counts as upward and
     * opens the full player.
     */
    class MainViewSwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // upward fling opens the full player
            if (e1.getY() > e2.getY()) {
                openFullPlayer();
            }

            // true is returned for every fling, including downward ones that open nothing.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            openFullPlayer();

            return true;
        }
    }
}
