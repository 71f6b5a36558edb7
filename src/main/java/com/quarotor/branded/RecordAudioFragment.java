/*
 * Shows a full-screen dialog that records microphone audio to a WAV file, plays it back, draws its
 * waveform and passes the file path to the parent fragment on submit. onCreateView reads an
 * optional time limit from the arguments, wires the buttons, sets the file path and asks for the
 * record permission. record() and play() start the recorder or a MediaPlayer, along with Timer
 * tasks that post animateTime (every 10 ms) and animateRecordButton (every second) to the UI
 * thread. done() is the stop point shared by every path: it releases the recorder and player,
 * cancels the timers and resets the clock, and after a recording it loads the file into the
 * waveform view. The recording and playing flags decide what done() does and whether a button
 * press starts or stops. cancel() and submit() call done(), notify the callback and dismiss; a
 * denied permission leads to cancel().
 */
package com.quarotor.branded;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.quarotor.branded.helper.Analytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import omrecorder.AudioChunk;
import omrecorder.AudioRecordConfig;
import omrecorder.OmRecorder;
import omrecorder.PullTransport;
import omrecorder.PullableSource;
import omrecorder.Recorder;

import rm.com.audiowave.AudioWaveView;

public class RecordAudioFragment extends DialogFragment {
    private static final String analyticsScreenClass = "Record Audio Screen";

    private Timer animateRecordButtonTimer;
    private Timer animateTimeTimer;
    /**
     * Limit in seconds, taken from the "timeLimit" argument; if that argument is missing it stays
     * 0, so animateTime's first tick sees an elapsed time of at least 0 and calls done() right
     * away.
     */
    private double timeLimit = 0;
    /**
     * Wall-clock start in milliseconds from Date.getTime(); done() puts it back to 0.
     */
    private double startTime = 0;
    /**
     * Elapsed seconds, overwritten on each animateTime tick and then consumed in place while it is
     * split into minutes, seconds and centiseconds.
     */
    private double time = 0;
    /**
     * The recording flag is set only after the recorder, timers and animation have all started;
     * done() clears it and uses it to decide whether to draw the waveform.
     */
    private boolean recording = false;
    private boolean playing = false;

    private static final String LOG_TAG = "AudioRecordTest";
    /**
     * Static, so it is shared by every instance; it is set in onCreateView to the external cache
     * directory plus "/recording.wav", so each new recording overwrites the previous one.
     */
    private static String mFileName = null;

    /**
     * Passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private boolean permissionToRecordAccepted = false;
    private String [] permissions = {Manifest.permission.RECORD_AUDIO};

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    private View parentView;
    private TextView timeTextView;
    private TextView timeLimitTextView;
    private ImageView waveFormAnimationImageView;
    private AnimationDrawable waveFormAnimation;
    private AudioWaveView waveFormView;

    private Button playButton;
    private Button doneButton;
    private Button recordButton;
    private Button cancelButton;
    private Button submitButton;

    /**
     * Non-null only between record() and a successful stopRecording in done() or onDestroy.
     */
    private Recorder recorder;

    /**
     * Set only when the dialog has a parent fragment; when it is null, cancel and submit just
     * dismiss without reporting anything.
     */
    RecordAudioCallback mCallback;

    /**
     * Implemented by the parent fragment; audioRecorded receives the WAV path and audioCanceled is
     * called on cancel or on a refused permission.
     */
    public interface RecordAudioCallback {
        public void audioRecorded(String fileName);
        public void audioCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        //Remove the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A parent fragment that does not implement the callback fails here with a
            // ClassCastException whose message names the activity.
            if (getParentFragment() != null)
                mCallback = (RecordAudioCallback) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement RecordAudioCallback");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Done in onStart, once the dialog window exists, so it fills the screen; the
            // transparent background lets the layout draw its own backdrop.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_record_audio, container, false);

        Bundle extras = getArguments();
        if(extras != null) {
            if(extras.containsKey("timeLimit")) {
                timeLimit = extras.getDouble("timeLimit");
            }
        }

        waveFormView  = parentView.findViewById(R.id.waveFormView);
        waveFormAnimationImageView = parentView.findViewById(R.id.waveFormAnimationImageView);
        timeTextView = parentView.findViewById(R.id.timeTextView);
        timeLimitTextView = parentView.findViewById(R.id.timeLimitTextView);
        // The cast truncates, so a limit of 30.9 is shown as "30" in place of the "XX"
        // placeholder.
        String timeString = String.valueOf((int)timeLimit);
        timeLimitTextView.setText(getString(R.string.submit_media_audio_time_limit).replace("XX", timeString).toUpperCase());
        recordButton = parentView.findViewById(R.id.recordButton);
        playButton = parentView.findViewById(R.id.playButton);
        doneButton = parentView.findViewById(R.id.doneButton);
        cancelButton = parentView.findViewById(R.id.cancelButton);
        submitButton = parentView.findViewById(R.id.submitButton);

        String fontPath = "fonts/Tungsten_Medium.otf";
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), fontPath);
        cancelButton.setTypeface(tf);
        submitButton.setTypeface(tf);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                record();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // The same path is used for writing in file(), for playback and for reading in
        // displayWaveform.
        mFileName = getActivity().getExternalCacheDir().getAbsolutePath();
        mFileName += "/recording.wav";

        // Calling the fragment's requestPermissions sends the answer to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(permissions, REQUEST_RECORD_AUDIO_PERMISSION);

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.UTILITIES, analyticsScreenClass, null, null, null, getActivity());
    }

    /**
     * Acts as a toggle: any playback is stopped first, then a second press while recording goes to
     * done() instead of starting again.
     */
    private void record() {
        if (playing)
            done();

        if (!recording) {
            // Pulls 16-bit PCM from mic() and writes it as WAV to file(); the per-chunk listener
            // is left empty.
            recorder = OmRecorder.wav(
                    new PullTransport.Default(mic(), new PullTransport.OnAudioChunkPulledListener() {
                        @Override public void onAudioChunkPulled(AudioChunk audioChunk) {
                        }
                    }), file());
            recorder.startRecording();

            startTime = (new Date()).getTime();
            // A fresh Timer is created on each start because a cancelled Timer cannot be scheduled
            // again.
            animateTimeTimer = new Timer(); //At this line a new Thread will be created
            TimerTask animateTimeTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on a background thread, so view updates are posted to the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animateTime();
                        }
                    });
                }
            };
            animateTimeTimer.schedule(animateTimeTask, 0, 10); //period in milliseconds

            animateRecordButtonTimer = new Timer(); //At this line a new Thread will be created
            TimerTask animateRecordButtonTask = new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animateRecordButton();
                        }
                    });
                }
            };
            // A one-second period toggles the button's alpha, so it blinks at one change per
            // second.
            animateRecordButtonTimer.schedule(animateRecordButtonTask, 0, 1000); //period in milliseconds

            // The frame animation stands in for a live waveform while recording; done() hides it
            // again.
            waveFormAnimationImageView.setVisibility(View.VISIBLE);
            waveFormAnimationImageView.setImageDrawable(null);
            waveFormAnimationImageView.setBackgroundResource(R.drawable.wave_form_animation);
            waveFormAnimation = (AnimationDrawable) waveFormAnimationImageView.getBackground();
            waveFormAnimation.setOneShot(false);
            waveFormAnimation.start();

            // An empty array clears any waveform left from a previous take.
            byte[] rawData = {};
            waveFormView.setRawData(rawData);
            waveFormView.setProgress(0);
            waveFormView.setWaveColor(Color.BLACK);

            recording = true;
        } else {
            done();
        }
    }

    private PullableSource mic() {
        // 44100 Hz, mono, 16-bit PCM from the microphone, wrapped in the library's
        // noise-suppressing source.
        return new PullableSource.NoiseSuppressor(
            new PullableSource.Default(
                new AudioRecordConfig.Default(
                    MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT,
                    AudioFormat.CHANNEL_IN_MONO, 44100
                )
            )
        );
    }

    private File file() {
        return new File(mFileName);
    }

    /**
     * Also a toggle: an active recording is finished first, and a press during playback stops it.
     */
    private void play() {
        if (recording)
            done();

        if (playing)
            done();
        else {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(mFileName);
                // When the clip ends, done() releases the player and stops the clock without user
                // input.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer player) {
                        done(); //Automatically end playing when the sound clip has completed
                    }
                });
                // prepare() is synchronous and throws IOException, for example when nothing has
                // been recorded yet; the catch then releases the player and leaves playing false.
                mPlayer.prepare();
                mPlayer.start();
                playing = true;

                startTime = (new Date()).getTime();
                animateTimeTimer = new Timer(); //At this line a new Thread will be created
                TimerTask animateTimeTask = new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animateTime();
                            }
                        });
                    }
                };
                animateTimeTimer.schedule(animateTimeTask, 0, 10); //period in milliseconds
            } catch (IOException e) {
                Log.e(LOG_TAG, "prepare() failed");
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    /**
     * Shared stop routine for record, play, playback completion, the time limit, cancel and
     * submit; each step checks for null, so it is harmless when nothing is running.
     */
    private void done() {
        playing = false;

        if (recorder != null) {
            try {
                // Stopping finalises the WAV file; if it throws, recorder keeps its reference.
                recorder.stopRecording();
                recorder = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (animateRecordButtonTimer != null)
            animateRecordButtonTimer.cancel();

        if (animateTimeTimer != null)
            animateTimeTimer.cancel();

        // Clears the blink's fill-after animation and restores full opacity, whatever phase the
        // timer stopped in.
        recordButton.clearAnimation();
        recordButton.setAlpha(1); //Set button to be fully visible

        // The waveform is drawn only when a recording has just ended, not after playback.
        if (recording) {
            recording = false;

            if (waveFormAnimation != null) {
                waveFormAnimation.stop();
                waveFormAnimationImageView.setVisibility(View.GONE);
            }

            displayWaveform();
        }

        startTime = 0;
        time = 0;
    }

    /**
     * Green waveform of the whole file's bytes, with progress reset to the start.
     */
    private void displayWaveform() {
        waveFormView.setWaveColor(Color.parseColor("#06BD9A"));
        waveFormView.setProgress(0);
        waveFormView.setRawData(fileToBytes(new File(mFileName)));
    }

    private void cancel() {
        done();

        if(mCallback != null)
            mCallback.audioCanceled();

        dismiss();
    }

    /**
     * done() runs before the path is handed over, so the recorder has finished writing the file.
     */
    private void submit() {
        done();

        if(mCallback != null)
            mCallback.audioRecorded(mFileName);

        dismiss();
    }

    /**
     * Flips the alpha between 1 and 0.5 with a 100 ms fade; setFillAfter keeps the faded value
     * between ticks.
     */
    private void animateRecordButton() {
        AlphaAnimation recordButtonAnimation;
        if (recordButton.getAlpha() == 1) {
            recordButton.setAlpha((float) 0.5);
            recordButtonAnimation = new AlphaAnimation((float) 1.0, (float) 0.5);
        }
        else {
            recordButton.setAlpha(1);
            recordButtonAnimation = new AlphaAnimation((float) 0.5, (float) 1.0);
        }
        recordButtonAnimation.setDuration(100);
        recordButtonAnimation.setFillAfter(true);
        recordButton.startAnimation(recordButtonAnimation);
    }

    /**
     * Example: 75.432 s elapsed gives minutes 1, leaving 15.432, then seconds 15, leaving 0.432,
     * then centiseconds 43, so the text is "01:15:43".
     */
    private void animateTime() {
        Date currentTime = new Date();
        double deltaTime = (currentTime.getTime() - startTime) * .001;

        time = deltaTime;
        // This single check caps both recording and playback length at timeLimit.
        if (time >= timeLimit)
            done();
        else {
            if (playing && mPlayer != null) {
                // Elapsed seconds over the clip length in seconds as a percentage: 5 s into a
                // 20000 ms clip gives 5 / 20 * 100 = 25; it is capped at 100.
                float progress = (float) (time / (mPlayer.getDuration() * .001) * 100.0);
                if (progress > 100)
                    progress = 100;
                waveFormView.setProgress(progress);
            }

            int minutes = (int) (time / 60.0); //Will truncate to whole number
            time -= (minutes * 60.0);
            int seconds = (int) time;
            time -= seconds;
            int centiseconds = (int) (time * 100);
            String minutesText = String.format(Locale.US, "%02d", minutes);
            String secondsText = String.format(Locale.US, "%02d", seconds);
            String centisecondsText = String.format(Locale.US, "%02d", centiseconds);
            String timeText = minutesText + ":" + secondsText + ":" + centisecondsText;
            timeTextView.setText(timeText);
        }
    }

    private byte[] fileToBytes(File file) {
        // The buffer is sized from the file length cast to int; a missing file gives length 0 and
        // an empty array.
        byte[] bytes = new byte[(int) file.length()];

        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    @Override
    public void onDestroyView()
    {
        // Only parentView is released here; the other view fields remain set until the fragment is
        // gone.
        super.onDestroyView();

        //Unbind any views you're holding here
        parentView = null;

        System.gc();
    }

    @Override
    public void onDestroy() {
        // Stops anything still running if the dialog is destroyed without done(), such as on
        // rotation or when the host goes away.
        super.onDestroy();

        if (animateRecordButtonTimer != null)
            animateRecordButtonTimer.cancel();

        if (animateTimeTimer != null)
            animateTimeTimer.cancel();

        if (recorder != null) {
            try {
                recorder.stopRecording();
            } catch (IOException e) {
                e.printStackTrace();
            }
            recorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        mCallback = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION)
            permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // A refusal, or no answer at all, closes the dialog through cancel(), so the parent
        // receives audioCanceled.
        if (!permissionToRecordAccepted)
            cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
