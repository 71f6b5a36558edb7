/*
 * Collects a player's name, phone, zip code and, when an age gate is on, a birthday, then signs
 * the player up for a scavenger hunt by saving a Parse "ScavengerHuntUser" record. The first
 * ScavengerHuntSettings row in Realm supplies the navigation title, the age gate and minimum age,
 * and the start and end of the active window. The Realm instance is opened in onAttach and closed
 * in onDestroy, so every query here runs between those two calls. After a successful save, the
 * record id is stored in shared preferences, reminder notifications are set up, and the user
 * either moves on to the challenges or goes back, depending on the time window.
 */
package com.quarotor.branded;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.ScavengerHuntSettings;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SignUpScavengerHuntFragment extends Fragment {

    private View parentView;
    /**
     * Set in onCreateView and cleared in onDestroyView, so it only holds a value while the view
     * exists.
     */
    MainActivity parentActivity = null;

    //EditText
    private EditText birthdayTextField;
    /**
     * Starts as the current moment (set in onCreateView) and is replaced on each date pick, so
     * getAge returns 0 until the user picks a date.
     */
    private Calendar birthday;
    private TextView titleTextView;
    private EditText fullNameTextField;
    private EditText phoneTextField;
    private EditText zipcodeTextField;
    private CheckBox termsCheckBox;
    private Button termsButton;

    //Progress Bar
    private ProgressBar progressBar;

    // Dialog
    private Dialog progress_spinner;

    // Button
    private Button playNowButton;

    /**
     * Built in onCreateView with today's year, month and day as the starting selection.
     */
    private DatePickerDialog birthdayPickerDialog;
    /**
     * Assigned after the picker listener is registered, which still works because the listener
     * only reads it when the user picks a date.
     */
    private SimpleDateFormat birthdayDateFormatter;

    // Constants
    private static final String analyticsScreenClass = "Scavenger Hunt Sign Up Screen";

    // Realm
    private Realm realm;

    public SignUpScavengerHuntFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Opened here and closed in onDestroy; onCreateView, getAgeRestrictionSettings and
        // validateTimeSlot all query through this instance.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        parentView = inflater.inflate(R.layout.signup_scavenger_hunt, container, false);
        parentActivity = (MainActivity) getActivity();

        // Default title, replaced below when a settings row exists and its navbar title is not
        // empty.
        parentActivity.changeTitle("Scavenger Hunt");

        ScavengerHuntSettings settings = realm.where(ScavengerHuntSettings.class).findFirst();

        if (settings != null) {
            if (!settings.getNavbarTitle().isEmpty()) {
                parentActivity.changeTitle(settings.getNavbarTitle());
            }
        }

        //Textfield
        titleTextView = (TextView) parentView.findViewById(R.id.titleTextView);

        fullNameTextField = (EditText) parentView.findViewById(R.id.fullNameTextField);
        phoneTextField = (EditText) parentView.findViewById(R.id.phoneTextField);
        zipcodeTextField = (EditText) parentView.findViewById(R.id.zipcodeTextField);

        birthdayTextField = (EditText) parentView.findViewById(R.id.birthdayTextField);
        // TYPE_NULL keeps the soft keyboard from opening, so the birthday is entered only through
        // the date picker.
        birthdayTextField.setInputType(InputType.TYPE_NULL);

        birthdayTextField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                birthdayPickerDialog.show();
            }
        });

        Calendar newCalendar = Calendar.getInstance();
        birthdayPickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                birthday = Calendar.getInstance();
                // monthOfYear is zero-based, as Calendar expects, so a picked value of 4 is
                // formatted as month 05; the time of day stays at the moment of picking.
                birthday.set(year, monthOfYear, dayOfMonth);
                birthdayTextField.setText(birthdayDateFormatter.format(birthday.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));



        termsCheckBox = (CheckBox) parentView.findViewById(R.id.checkBox);
        // Fixed US pattern, so the field always shows month/day/year whatever the device locale
        // is.
        birthdayDateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        birthday = Calendar.getInstance();

        playNowButton = (Button) parentView.findViewById(R.id.playNowButton);
        playNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNow();
            }
        });

        termsButton = (Button) parentView.findViewById(R.id.termsButton);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTerms();
            }
        });

        //Fonts
        Typeface typefaceLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Thin.ttf");
        Typeface typefaceIcon = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Tungsten_Medium.otf");
        titleTextView.setTypeface(typefaceLight);
        termsButton.setTypeface(typefaceLight);
        playNowButton.setTypeface(typefaceIcon);

        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);

        //Show FAQs button
        int faqIconId = getActivity().getResources().getIdentifier("faqs", "drawable",
                getActivity().getPackageName());
        ((MainActivity) getActivity()).imageButton.setImageResource(faqIconId);
        ((MainActivity) getActivity()).imageButton.setContentDescription("FAQ");
        ((MainActivity) getActivity()).imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  showFAQs();
          }
        });

        // Progress Bar
        progress_spinner = Utility.LoadingSpinner(getActivity());

        // Age Gate
        getAgeRestrictionSettings();

        // Prefills the form from the logged-in Parse user; each field is filled only when the user
        // has a stored value for it.
        ParseUser user = ParseUser.getCurrentUser();

        if (user != null) {
            if (user.getString("name") != null) {
                fullNameTextField.setText(user.getString("name"));
            }

            if (user.getString("phone") != null) {
                phoneTextField.setText(user.getString("phone"));
            }

            if (user.getString("zip") != null) {
                zipcodeTextField.setText(user.getString("zip"));
            }
        }

        return parentView;
    }

    // Age Gate
    private boolean ageGate = false;
    /**
     * Default minimum age used when no settings row exists; whenever a row exists its value
     * replaces this one, even if the gate is off.
     */
    private int ageRestriction = 21;

    /**
     * Get age restriction settings
     */
    private void getAgeRestrictionSettings() {
        ScavengerHuntSettings settings = realm.where(ScavengerHuntSettings.class).findFirst();

        if (settings != null) {
            // Only a value of 1 turns the gate on; any other value leaves ageGate false.
            if (settings.getAgeGate() == 1) { // Age Gate Activated
                ageGate = true;
                birthdayTextField.setVisibility(View.VISIBLE);
            }

            ageRestriction = settings.getAgeRestriction();
        }
    }

    //Actions
    private void playNow() {
        // The button is disabled and the progress bar shown first; every rejection branch and both
        // outcomes of the save callback undo this.
        playNowButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // Check age
        int age = getAge(birthday.getTime());

        if (!fullNameTextField.getText().toString().trim().isEmpty() &&
                !phoneTextField.getText().toString().trim().isEmpty() &&
                !zipcodeTextField.getText().toString().trim().isEmpty()) {

            // With the gate on, a blank birthday field fails on its own, since the default
            // birthday is not shown in the field; otherwise, for example, an age of 20 against a
            // restriction of 21 is rejected.
            if (ageGate && (birthdayTextField.getText().toString().trim().isEmpty() || age < ageRestriction)) {
                showAlert("Error", "We're sorry you must be " + ageRestriction + " years or older to participate.");

                progressBar.setVisibility(View.GONE);
                playNowButton.setEnabled(true);
            } else {
                if (!termsCheckBox.isChecked()) {
                    showAlert("Error", "You must agree to the terms");

                    progressBar.setVisibility(View.GONE);
                    playNowButton.setEnabled(true);
                } else {
                    // The record is saved whether or not a user is logged in; it only gets a
                    // "user" link when there is a current user.
                    final ParseObject scavengerHuntUser = new ParseObject("ScavengerHuntUser");
                    ParseUser user = ParseUser.getCurrentUser();

                    if (user != null) {
                        user.put("name", fullNameTextField.getText().toString());
                        user.put("phone", phoneTextField.getText().toString());
                        user.put("zip", zipcodeTextField.getText().toString());
                        // Not awaited; the user save and the record save below run independently
                        // of each other.
                        user.saveInBackground();

                        scavengerHuntUser.put("user", user);
                        CarbonHelper.subscribeUserToSailthru(getActivity());
                    }


                    scavengerHuntUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                            // The callback can arrive after the fragment is detached, when
                            // getActivity would return null, so all UI work is skipped in that
                            // case.
                            if (isAdded()) {
                                if (e == null) {
                                    progressBar.setVisibility(View.GONE);
                                    playNowButton.setEnabled(true);

                                    //Store user flag locally
                                    SharedPreferences sharedPref= getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    // The object id is available only after the save succeeds;
                                    // commit writes it synchronously under the key
                                    // "scavengerHuntUser" in the "com.quarotor" preferences file.
                                    editor.putString("scavengerHuntUser", scavengerHuntUser.getObjectId());
                                    editor.commit();

                                    // May navigate away from this screen, so it comes after the id
                                    // is stored.
                                    validateTimeSlot();

                                    // Show local notifications
                                    Utility.setupScavengerHuntNotifications(getActivity());
                                } else {
                                    showAlert("Error", "Unable to save. Try again.");
                                    progressBar.setVisibility(View.GONE);
                                    playNowButton.setEnabled(true);
                                }
                            }
                        }
                    });
                }
            }

        } else {
            showAlert("Error", "You must fill in all fields");

            progressBar.setVisibility(View.GONE);
            playNowButton.setEnabled(true);
        }
    }

    // Age in years for the given birth date
    public int getAge(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar dob = Calendar.getInstance();
        dob.setTime(date);
        int age = 0;

        int y1 = now.get(Calendar.YEAR);
        int y2 = dob.get(Calendar.YEAR);
        int d1 = now.get(Calendar.DAY_OF_YEAR);
        int d2 = dob.get(Calendar.DAY_OF_YEAR);
        int m1 = now.get(Calendar.MONTH);
        int m2 = dob.get(Calendar.MONTH);
        int dd1 = now.get(Calendar.DAY_OF_MONTH);
        int dd2 = dob.get(Calendar.DAY_OF_MONTH);

        // Starts from the difference in calendar years and subtracts one when the tests below
        // judge that this year's birthday has not come yet; for example, a birth month of 5
        // against a current month of 2 turns a difference of 30 into 29.
        age = y1 - y2;

        if (d2-d1 > 3 || m2 > m1) {
            age--;
        } else if (m2 == m1 && dd2 > dd1)
        {
            // Same month and a later day of the month means the birthday is still ahead in this
            // month.
            age--;
        }

        return age;
    }

    private void viewTerms() {
        Fragment fragment = new ScavengerHuntTermsFragment();
        // Replaces this screen through the activity, so the form is rebuilt by onCreateView when
        // the user returns.
        parentActivity.changeFragment(fragment);
    }

    private void validateTimeSlot() {
        ScavengerHuntSettings settings = realm.where(ScavengerHuntSettings.class).findFirst();

        // With no settings row, nothing happens after the save and the user stays on this screen.
        if (settings != null) {
            // Hide keyboard
            Utility.hideKeyboard(getActivity());

            // The window is strict on both ends: a current time equal to the start or end counts
            // as outside, which leads to a back press instead of the challenges.
            if (new Date().getTime() > settings.getStartDate().getTime() && new Date().getTime() < settings.getEndDate().getTime()) {
                goToChallenges();

            } else {
                // Go back
                parentActivity.onBackPressed();
            }
        }
    }

    private void goToChallenges() {
        Fragment fragment = new ScavengerHuntChallengesFragment();
        parentActivity.changeFragment(fragment);
    }

    private void showAlert(String title, String message) {
        // The dialog is created first and then configured, and it gets a single OK button that
        // only dismisses it.
        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    // Show FAQs
    private void showFAQs() {

        // Passes the FAQ key, the dialog title and the shared loading spinner for the helper to
        // use.
        Utility.showFAQs(getActivity(), "ScavengerHuntFAQs", "Contest FAQs", progress_spinner);

    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).imageButton.setVisibility(View.VISIBLE);

        // Runs on every resume, so returning from the terms screen or the FAQs counts as another
        // view of this screen.
        Analytics.getInstance(getActivity()).trackScreenWithName(
                analyticsScreenClass,
                null
        );

        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(
                Analytics.ScreenType.AUTH,
                analyticsScreenClass,
                null,
                null,
                null,
                getActivity());
    }

    /**
     * On Pause
     */
    @Override
    public void onPause() {
        // Hides the shared image button so screens shown after this one do not keep this screen's
        // FAQ action.
        super.onPause();
        ((MainActivity) getActivity()).imageButton.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the view and activity references; the field widgets keep their references until
        // the fragment itself is released.
        parentView = null;
        parentActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Balances the getDefaultInstance call in onAttach.
        realm.close();
    }
}
