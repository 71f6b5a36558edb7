/*
 * Shows a scavenger hunt welcome screen and decides where a user goes next. Each resume downloads
 * sponsorship data and then hunt settings, one after the other. The screen is then filled from the
 * first ScavengerHuntSettings record in Realm: title, intro text, and a sponsor or intro image.
 * The settings version is compared with the one kept in the "com.quarotor" preferences; a change
 * resets the local score and completed challenges, otherwise a signed-up user may be sent straight
 * to challenges. Both the join button and the download path route on whether a "scavengerHuntUser"
 * preference exists and whether Utility.isValidUser() holds, with the start and end flags gating
 * entry to challenges.
 */
package com.quarotor.branded;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.helper.WebService;
import com.quarotor.branded.model.OnScavengerHuntSettingsDownloadCompleteListener;
import com.quarotor.branded.model.OnSponsorshipDownloadCompleteListener;
import com.quarotor.branded.model.ScavengerHuntCompleted;
import com.quarotor.branded.model.ScavengerHuntSettings;
import com.quarotor.branded.model.Sponsorship;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JoinScavengerHuntFragment extends Fragment {

    // Class Variables
    MainActivity parentActivity = null;
    private View parentView;
    private DisplayImageOptions options;
    private TextView introTextView;
    private TextView titleTextView;
    private ImageView sponsorImageView;
    private Button joinNowButton;
    private ProgressDialog progress_spinner;
    /**
     * String form of the downloaded settings version, compared against the "scavengerHuntVersion"
     * preference to detect a new hunt.
     */
    private String scavengerHuntVersion = "0";
    /**
     * Set when the user is sent to account creation; on a later settings download with no hunt
     * user stored, a true value with a valid user sends them to sign-up once and is then cleared.
     */
    private boolean userJustLoggedIn = false;
    /**
     * Starts true so joining is allowed before settings arrive; only validateTimeSlot changes this
     * and scavengerHuntEnded, and neither is reset afterwards.
     */
    private boolean scavengerHuntStarted = true;
    private boolean scavengerHuntEnded = false;
    private FrameLayout loadingBackgroundView;
    /**
     * Opened in onAttach and closed in onDestroy; every settings, sponsorship and
     * completed-challenge query in this fragment goes through it.
     */
    private Realm realm;
    private static final String analyticsScreenClass = "Scavenger Hunt Welcome Screen";


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.join_scavenger_hunt, container, false);
        parentActivity = ((MainActivity) this.getActivity());
        parentActivity.changeTitle("Scavenger Hunt");

        // Uses whatever settings are already stored so a custom title shows before the download
        // finishes; it is applied again after the download.
        this.setupNavbarTitle();

        joinNowButton = (Button) parentView.findViewById(R.id.joinNowButton);
        joinNowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // User chose to join, check if he's logged in first
                // If he's logged in, then we can create a Scavenger Hunt User on Parse
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
                // Four cases: hunt user stored and valid login goes to challenges only while the
                // hunt is running, and otherwise nothing happens; hunt user stored but no valid
                // login, or neither, goes to account creation; valid login without a hunt user
                // goes to sign-up.
                if (sharedPreferences.contains("scavengerHuntUser")) {
                    if (Utility.isValidUser()) {
                        // User is valid, go to Scavenger Hunt Challenge page
                        if (scavengerHuntStarted && !scavengerHuntEnded) {
                            goToChallenges();
                        }
                    } else {
                        // User is not valid, prompt user to create a full account or to login
                        goToCreateAccountOrLogin();
                    }

                } else {
                    if (Utility.isValidUser()) {
                        // User has already logged in, he mustn't have clicked Join Scavenger Hunt yet
                        goToSignUp();
                    } else {
                        // User hasn't logged in yet, prompt user to create a full account or to login
                        goToCreateAccountOrLogin();
                    }
                }
            }
        });

        titleTextView = (TextView) parentView.findViewById(R.id.titleTextView);
        introTextView = (TextView) parentView.findViewById(R.id.introTextView);
        Typeface robotoThin = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Thin.ttf");
        Typeface robotoLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Light.ttf");
        Typeface Tungsten = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Medium.otf");
        titleTextView.setTypeface(robotoThin);
        introTextView.setTypeface(robotoLight);
        joinNowButton.setTypeface(Tungsten);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).build();

        // Set FAQ image
        int resId = getActivity().getResources().getIdentifier("faqs", "drawable",
                getActivity().getPackageName());
        ((MainActivity) this.getActivity()).imageButton.setImageResource(resId);
        ((MainActivity) this.getActivity()).imageButton.setContentDescription("FAQ");
        ((MainActivity) this.getActivity()).imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FAQ button lives on the activity, so this fragment rebinds its image,
                // description and listener each time its view is created.
                showFAQs();
            }
        });

        // Setup loading spinner
        progress_spinner = new ProgressDialog(this.getActivity());
        progress_spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress_spinner.setMessage("Loading Scavenger Hunt Data...");
        progress_spinner.setIndeterminate(true);
        // Cancelable, so the user can dismiss the spinner while downloads continue; the button
        // stays disabled until the settings callback runs.
        progress_spinner.setCancelable(true);
        sponsorImageView = (ImageView) parentView.findViewById(R.id.sponsorImageView);

        loadingBackgroundView = (FrameLayout) parentView.findViewById(R.id.loadingBackgroundView);
        // Covers the screen until the settings download decides what to show; downloadSettings
        // hides it only on the branches that keep the user on this screen or send them to account
        // creation.
        loadingBackgroundView.setVisibility(View.VISIBLE);


        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not just creation, so returning from login or sign-up re-runs the
        // version check and the routing.
        this.downloadSettings();

        // Show FAQs button
        ((MainActivity) this.getActivity()).imageButton.setVisibility(View.VISIBLE);
        // Screen analytics
        Analytics.getInstance(this.getActivity()).trackScreenWithName(analyticsScreenClass, null);
        // Firebase analytics
        Analytics.getInstance(this.getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.SCAVENGER_HUNT, analyticsScreenClass,
                null, null, null, this.getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed here so the dialog is not left attached to a paused activity; a download that
        // finishes later can show the screen without a spinner.
        progress_spinner.dismiss();
        // Hide FAQs button
        ((MainActivity) this.getActivity()).imageButton.setVisibility(View.GONE);
    }

    private void setupNavbarTitle() {
        ScavengerHuntSettings settings = this.realm.where(ScavengerHuntSettings.class).findFirst();
        // An empty navbar title keeps the default "Scavenger Hunt" title set in onCreateView.
        if (settings != null && !settings.getNavbarTitle().isEmpty()) {
            parentActivity.changeTitle(settings.getNavbarTitle());
        }
    }

    /**
     * Picks a random sponsorship for the "scavenger-loading" location; if there is none, or its
     * image string is empty, it falls back to the settings intro image, and if that is also
     * missing it shows nothing.
     */
    private void addSponsorOrIntroImage() {
        // add sponsored image
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).build();

        // First check if there's a sponsorship specifically for the loading screen
        final Sponsorship sponsorship = Utility.chooseRandomSponsorForLocation("scavenger-loading", realm);

        // An empty image URL counts as no sponsor, so the intro image fallback is used instead.
        if (sponsorship != null && !sponsorship.getImage().equals("")) {
            // There is a sponsor, go ahead and set it
            sponsorImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A click-through link is opened only when one is set, with "?source=external"
                    // appended before handing it to Utility.deepLink.
                    if (!sponsorship.getClickThru().equals("")) {
                        Utility.deepLink(sponsorship.getClickThru() + "?source=external", sponsorship.getName(), parentActivity, realm);
                    }
                }
            });
            ImageLoader.getInstance().displayImage(sponsorship.getImage(), sponsorImageView, options);
            RelativeLayout.LayoutParams imageParams = (android.widget.RelativeLayout.LayoutParams)sponsorImageView.getLayoutParams();
            DisplayMetrics displayMetrics = this.getActivity().getResources().getDisplayMetrics();
            // The height becomes two thirds of the screen width. For a 1080 px wide screen at
            // density 3.0: 1080 / 3 = 360 dp, times 200 = 72000, integer-divided by 300 = 240 dp,
            // converted back to 720 px. The integer casts drop fractions before the dp-to-px step.
            float density = this.getActivity().getResources().getDisplayMetrics().density;
            // Keep a 300x200 aspect ratio across the screen width
            imageParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (int) (displayMetrics.widthPixels / density * 200.0F) / 300,
                    this.getActivity().getResources().getDisplayMetrics());
            sponsorImageView.requestLayout();

            // Record the sponsorship impression
            if (!sponsorship.getImpression().equals("")) {
                // An impression is reported only when the sponsorship has a non-empty impression
                // URL, and only on the sponsor branch, not for the intro image.
                WebService.getInstance(this.getActivity()).sponsorshipImpression(sponsorship.getImpression());
            }
        } else {
            // Use the settings intro image if it exists
            ScavengerHuntSettings settings = this.realm.where(ScavengerHuntSettings.class).findFirst();

            // The intro image branch uses the same 300:200 sizing but sets no click listener, so
            // tapping it does nothing.
            if (settings != null && settings.getIntroImage() != null && !settings.getIntroImage().isEmpty()) {
                ImageLoader.getInstance().displayImage(settings.getIntroImage(), sponsorImageView, options);
                RelativeLayout.LayoutParams imageParams = (android.widget.RelativeLayout.LayoutParams)sponsorImageView.getLayoutParams();
                DisplayMetrics displayMetrics = this.getActivity().getResources().getDisplayMetrics();
                float density = this.getActivity().getResources().getDisplayMetrics().density;
                imageParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (int) (displayMetrics.widthPixels / density * 200.0F) / 300,
                        this.getActivity().getResources().getDisplayMetrics());
                sponsorImageView.requestLayout();
            }
        }
    }

    /**
     * Chains two downloads: sponsorship data is imported first, and only its completion callback
     * starts the settings download, whose callback then updates the views. The join button is
     * disabled and the spinner shown until that last step, so a user cannot join on stale
     * settings.
     */
    private void downloadSettings() {
        // Disable the button until download is complete
        joinNowButton.setEnabled(false);
        progress_spinner.show();

        // First download and import any sponsorships
        WebService.getInstance(this.getActivity()).downloadAndImportSponsorshipData(new OnSponsorshipDownloadCompleteListener() {
            @Override
            public void onSponsorshipDownloadComplete() {
                // Safety check
                if (!JoinScavengerHuntFragment.this.isAdded()) {
                    return;
                }

                // After Sponsorship data is downloaded, download Scavenger Hunt Settings
                WebService.getInstance(JoinScavengerHuntFragment.this.getActivity()).downloadAndImportScavengerHuntSettings(new OnScavengerHuntSettingsDownloadCompleteListener() {
                    @Override
                    public void onScavengerHuntSettingsDownloadComplete() {
                        // Safety check
                        if (!JoinScavengerHuntFragment.this.isAdded()) {
                            return;
                        }

                        // After Settings data is downloaded, run on UI thread
                        JoinScavengerHuntFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // add the sponsor image
                                JoinScavengerHuntFragment.this.addSponsorOrIntroImage();

                                // Download is complete, enable the button
                                joinNowButton.setEnabled(true);
                                progress_spinner.dismiss();

                                // Cleared first so that if no settings record exists, the intro
                                // text is left empty rather than showing old content.
                                JoinScavengerHuntFragment.this.introTextView.setText("");

                                JoinScavengerHuntFragment.this.setupNavbarTitle();

                                // Load the Scavenger Hunt Settings we just downloaded
                                ScavengerHuntSettings settings = JoinScavengerHuntFragment.this.realm.where(ScavengerHuntSettings.class).findFirst();

                                if (settings != null) {
                                    // Set text and a few other objects that depend on the settings
                                    titleTextView.setText(settings.getIntroTitle());
                                    introTextView.setText(settings.getIntroText());
                                    // Each settings version is stored as a string, so version 3 is
                                    // kept as "3" and compared as text.
                                    scavengerHuntVersion = String.valueOf(settings.getVersion());

                                    // validate the time slot
                                    validateTimeSlot();
                                    // setup the notifications
                                    Utility.setupScavengerHuntNotifications(JoinScavengerHuntFragment.this.getActivity());

                                    // Compare the version to the one on the device
                                    // If it is missing or different then reset the user score
                                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();

                                    // Example: preference "3" and downloaded version 3 match, so
                                    // the user keeps their progress; downloaded version 4, or no
                                    // preference at all, takes the reset branch.
                                    if (sharedPreferences.contains("scavengerHuntVersion") &&
                                            sharedPreferences.getString("scavengerHuntVersion", "").equals(scavengerHuntVersion)) {
                                        // Version unchanged, so if user is already signed up, go to next screen
                                        System.out.println("version is up to date and user already created so going to challenges");

                                        if (sharedPreferences.contains("scavengerHuntUser")) {
                                            // Go to Challenges page, no need to show join screen
                                            JoinScavengerHuntFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (Utility.isValidUser()) {
                                                        // User is valid, go to Scavenger Hunt Challenges page
                                                        if (scavengerHuntStarted && !scavengerHuntEnded) {
                                                            // The loading cover is not hidden on this path
                                                            // because the fragment is replaced right away.
                                                            goToChallenges();
                                                        } else {
                                                            // Scavenger hunt has not yet started or has ended, so
                                                            // disable Play Now button and show a message
                                                            joinNowButton.setEnabled(false);
                                                            ((GradientDrawable)joinNowButton.getBackground()).setColor(Color.LTGRAY);
                                                            // Outside the hunt window the button is greyed out
                                                            // and disabled; its background is cast to
                                                            // GradientDrawable, so the button's drawable must be
                                                            // of that type.
                                                            joinNowButton.setText("PLAY NOW");
                                                            loadingBackgroundView.setVisibility(View.GONE);
                                                        }
                                                    } else {
                                                        // User is not logged in, need to go to Create or Log In page
                                                        goToCreateAccountOrLogin();
                                                        loadingBackgroundView.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        } else {
                                            // User isn't created yet; if he just logged in, go to Sign Up page
                                            if (Utility.isValidUser() && userJustLoggedIn) {
                                                userJustLoggedIn = false;
                                                goToSignUp();
                                            }
                                            loadingBackgroundView.setVisibility(View.GONE);
                                        }
                                    } else {
                                        // Version missing or different
                                        // Reset the local score and completed challenges
                                        System.out.println("version does not exist or is different so resetting score");
                                        // The score is reset to "0" and the new version saved
                                        // synchronously with commit, so the next resume takes the
                                        // matching-version branch.
                                        editor.putString("scavengerHuntPoints", "0");
                                        editor.putString("scavengerHuntVersion", scavengerHuntVersion);
                                        // This branch does no routing even when a hunt user is
                                        // stored, so after a version change the user stays on the
                                        // join screen until the next resume or a tap.
                                        editor.commit();

                                        // Deletes every completed-challenge record so progress
                                        // from the previous hunt version does not carry over.
                                        JoinScavengerHuntFragment.this.realm.beginTransaction();
                                        JoinScavengerHuntFragment.this.realm.where(ScavengerHuntCompleted.class).findAll().deleteAllFromRealm();
                                        JoinScavengerHuntFragment.this.realm.commitTransaction();

                                        loadingBackgroundView.setVisibility(View.GONE);
                                    }
                                }

                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Compares the current time with the settings start and end dates. At or before the start it
     * marks the hunt as not started and shows the teaser with the start time; at or after the end
     * it marks it ended and shows the closed text. With no settings record it changes nothing.
     */
    private void validateTimeSlot() {
        SharedPreferences sharedPreferences = this.getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);

        ScavengerHuntSettings settings = this.realm.where(ScavengerHuntSettings.class).findFirst();

        // Set Scavenger Hunt dates
        if (settings != null) {
            if (new Date().getTime() <= settings.getStartDate().getTime()) {
                scavengerHuntStarted = false;
                // Show the starting date
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d, h:mm a", Locale.US);
                introTextView.setText(settings.getTeaserText() +
                        "\n\nBegins on " + dateFormat.format(settings.getStartDate()) + ".");
                // Before the start, only users who have already joined lose the button, since they
                // have nothing left to join; new users can still sign up early.
                if (sharedPreferences.contains("scavengerHuntUser")) {
                    // User already created, so no need to join (the way the screen is designed)
                    // just hide the Join button and show message
                    joinNowButton.setVisibility(View.GONE);
                }
            } else if (new Date().getTime() >= settings.getEndDate().getTime()) {
                scavengerHuntEnded = true;
                // Show scavenger Hunt already ended message
                introTextView.setText(settings.getClosedText());
                // After the end the button is hidden for everyone, whether or not they joined.
                joinNowButton.setVisibility(View.GONE);
            }
        }
    }

    private void goToChallenges() {
        ScavengerHuntChallengesFragment challengesFragment = new ScavengerHuntChallengesFragment();
        // Navigation goes through MainActivity.changeFragment, as it does for sign-up and account
        // creation.
        parentActivity.changeFragment(challengesFragment);
    }

    /**
     * Does nothing when no settings record exists. With bypassSecondAuth set it creates the hunt
     * user on Parse directly; otherwise it opens the separate sign-up screen.
     */
    private void goToSignUp() {
        ScavengerHuntSettings settings = this.realm.where(ScavengerHuntSettings.class).findFirst();

        if (settings != null) {
            if (settings.isBypassSecondAuth()) {
                // Create a Scavenger Hunt User on Parse & save the objectId locally
                // Show loading
                progress_spinner.show();
                final ParseObject scavengerHuntUser = new ParseObject("ScavengerHuntUser");
                ParseUser user = ParseUser.getCurrentUser();
                if (user != null) {
                    // The current Parse user is linked only when one exists; otherwise the
                    // ScavengerHuntUser object is saved without a user pointer.
                    scavengerHuntUser.put("user", user);
                }
                scavengerHuntUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Safety check - Do not do anything if the fragment is no longer attached to an Activity,
                        // for instance, the user has shut the app before the Parse upload finished.
                        if (JoinScavengerHuntFragment.this.isAdded() == false) {
                            return;
                        }
                        progress_spinner.dismiss();
                        if (e == null) {
                            // Saved on Parse OK
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // The saved objectId is what the "scavengerHuntUser" preference checks
                            // in this fragment look for, so storing it marks the user as joined.
                            editor.putString("scavengerHuntUser", scavengerHuntUser.getObjectId());
                            editor.commit();

                            // Go to Challenges page, if Scavenger Hunt has started
                            if (scavengerHuntStarted && !scavengerHuntEnded) {
                                // If the hunt has not started or has ended, the user stays on this
                                // screen with the hunt user already stored.
                                goToChallenges();
                            }
                        } else {
                            // On failure nothing is stored locally, so tapping join again retries
                            // the whole creation.
                            Toast.makeText(getActivity(), "Unable to join. Try again.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // Go to the Scavenger Hunt sign up screen
                SignUpScavengerHuntFragment signUpFragment = new SignUpScavengerHuntFragment();
                parentActivity.changeFragment(signUpFragment);
            }
        }
    }

    private void goToCreateAccountOrLogin() {
        AccountCreateFragment accountCreateFragment = new AccountCreateFragment();
        parentActivity.changeFragment(accountCreateFragment);
        // Set after the fragment change; it is read when downloadSettings next completes on this
        // same fragment instance.
        userJustLoggedIn = true;
    }

    private void showFAQs() {
        // The spinner is passed along, presumably so Utility.showFAQs can show it while the FAQs
        // load.
        Utility.showFAQs(this.getActivity(), "ScavengerHuntFAQs", "Contest FAQs", progress_spinner);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view and activity references are dropped with the view; fields such as joinNowButton
        // still point at the old views until onCreateView runs again.
        parentView = null;
        parentActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the Realm opened in onAttach; no Realm queries on this instance are valid after
        // this.
        this.realm.close();
    }
}
