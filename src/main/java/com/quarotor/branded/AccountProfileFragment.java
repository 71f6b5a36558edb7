/*
 * Lets the signed-in user view and edit profile fields stored as strings on the current ParseUser.
 * onCreateView inflates the form, wires the update button and prefills each field from the user's
 * values. The market field is shown, prefilled, required and saved only when the
 * enterprise_app_login string resource is non-empty, with a fixed list of names as autocomplete
 * suggestions. update validates the input, writes the fields back and saves in the background,
 * calls the installation and CarbonHelper hooks, then leaves the screen in a way that depends on
 * the hosting activity. onResume sets the title and records screen analytics.
 */
package com.quarotor.branded;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.parse.ParseUser;
import com.quarotor.branded.activity.EnterpriseAccountLoginActivity;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;

public class AccountProfileFragment extends Fragment {

    private View parentView;

    /**
     * Screen name passed to both analytics calls in onResume.
     */
    private static final String analyticsScreenClass = "Account Profile Screen";

    private EditText emailEditText;
    private EditText nameEditText;
    private AutoCompleteTextView marketEditText;
    private EditText nicknameEditText;
    private EditText cityEditText;
    private EditText zipEditText;
    private EditText phoneEditText;
    private Button updateButton;

    /**
     * Suggestions for the market autocomplete, listed in this order. The saved market is whatever
     * text the field holds, so it need not match an entry here.
     */
    private static final String[] marketData = new String[]{
            //Add all of the available markets to this array
            "Abilene",
            "Albany",
            "Amarillo",
            "Atlantic City",
            "Augusta",
            "Bangor",
            "Battle Creek",
            "Berkshire",
            "Billings",
            "Binghamton",
            "Bismarck",
            "Boise",
            "Bozeman",
            "Buffalo",
            "Casper",
            "Cedar Rapids",
            "Cheyenne",
            "Danbury",
            "Dubuque",
            "Duluth",
            "El Paso",
            "Evansville",
            "Evansville-Owensboro",
            "Faribault",
            "Flint",
            "Ft Collins",
            "Grand Junction",
            "Grand Rapids",
            "Kalamazoo",
            "Killeen-Temple",
            "Lafayette",
            "Lake Charles",
            "Lansing",
            "Laramie",
            "Lawton",
            "Lubbock",
            "Lufkin",
            "Midland-Odessa",
            "Missoula",
            "New Bedford",
            "Oneonta",
            "Portland",
            "Portsmouth",
            "Poughkeepsie",
            "Presque Isle",
            "Princeton",
            "Quad Cities",
            "Quincy_Hannibal",
            "Rochester",
            "Rockford",
            "San Angelo",
            "Sedalia",
            "Shelby",
            "Shore",
            "Shreveport",
            "Sioux Falls",
            "St Cloud",
            "Texarkana",
            "Trenton",
            "Tri-Cities",
            "Tuscaloosa",
            "Twin Falls",
            "Tyler",
            "Utica",
            "Victoria",
            "Waterloo",
            "Wichita Falls",
            "Yakima",
            "Analytic Owl",
            "Corporate",
            "IGNITE",
            "Live Events",
            "National",
            "Programming",
            "Townsquare Commerce",
            "TSI"

    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        parentView = inflater.inflate(R.layout.fragment_account_profile, container, false);

        emailEditText = (EditText) parentView.findViewById(R.id.emailEditText);
        nameEditText = (EditText) parentView.findViewById(R.id.nameEditText);
        marketEditText = (AutoCompleteTextView) parentView.findViewById(R.id.marketEditText);

        // When the enterprise login string is empty the field keeps the visibility set in the
        // layout. The same check gates the market prefill, the validation and the save.
        if (!getString(R.string.enterprise_app_login).isEmpty())
            marketEditText.setVisibility(View.VISIBLE);

        nicknameEditText = (EditText) parentView.findViewById(R.id.nicknameEditText);
        cityEditText = (EditText) parentView.findViewById(R.id.cityEditText);
        zipEditText = (EditText) parentView.findViewById(R.id.zipEditText);
        phoneEditText = (EditText) parentView.findViewById(R.id.phoneEditText);
        updateButton = (Button) parentView.findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });

        // Null when nobody is signed in, and then every field keeps the layout's text.
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            // Each field is set only when its key holds a value, so a missing key leaves the
            // layout's text in place.
            if (parseUser.getString("emailAddress") != null)
                emailEditText.setText(parseUser.getString("emailAddress"));
            if (parseUser.getString("name") != null)
                nameEditText.setText(parseUser.getString("name"));
            if (!getString(R.string.enterprise_app_login).isEmpty() && parseUser.getString("market") != null)
                marketEditText.setText(parseUser.getString("market"));
            if (parseUser.getString("nickname") != null)
                nicknameEditText.setText(parseUser.getString("nickname"));
            if (parseUser.getString("city") != null)
                cityEditText.setText(parseUser.getString("city"));
            if (parseUser.getString("zip") != null)
                zipEditText.setText(parseUser.getString("zip"));
            if (parseUser.getString("phone") != null)
                phoneEditText.setText(parseUser.getString("phone"));
        }

        // One adapter per created view, attached to the field the first time it gains focus.
        final ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.select_dialog_singlechoice, marketData);
        // A threshold of 1 starts filtering the suggestions after one typed character.
        marketEditText.setThreshold(1);
        marketEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // After the adapter is attached, the parent group is made focusable in touch mode
                // so that its requestFocus can succeed in touch mode. Focus then leaves the field,
                // so a later touch on the field fires this listener again and reopens the full
                // list.
                if (hasFocus) {
                    marketEditText.setAdapter(adapter);
                    ((ViewGroup) marketEditText.getParent()).setFocusableInTouchMode(true);
                    ((ViewGroup) marketEditText.getParent()).requestFocus();
                    marketEditText.showDropDown();
                }
            }
        });

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is changed only when the host is MainActivity, because changeTitle is defined
        // there.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).changeTitle("Account Profile");
        }
        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.USER, analyticsScreenClass, null, null, null, getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * The checks run in order, and the first one that fails shows an alert and returns before
     * anything is written to the user.
     */
    private void update() {

        if (!Utility.isValidEmail(emailEditText.getText().toString())) {
            generateAlert("Email is invalid!");
            return;
        }
        if (nameEditText.getText().toString().isEmpty()) {
            generateAlert("Name can't be empty!");
            return;
        }
        // Market is required only in the enterprise configuration, matching its visibility in
        // onCreateView.
        if (marketEditText.getText().toString().isEmpty() && !getString(R.string.enterprise_app_login).isEmpty()) {
            generateAlert("Market can't be empty!");
            return;
        }

        // If no user is signed in at this point, validation has passed but nothing is saved, no
        // alert is shown and the screen stays open.
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            parseUser.put("emailAddress", emailEditText.getText().toString());
            parseUser.put("name", nameEditText.getText().toString());
            if (!getString(R.string.enterprise_app_login).isEmpty())
                parseUser.put("market", marketEditText.getText().toString());
            // Optional fields are written even when empty, so clearing one stores an empty string
            // rather than keeping the old value.
            parseUser.put("nickname", nicknameEditText.getText().toString());
            parseUser.put("city", cityEditText.getText().toString());
            parseUser.put("zip", zipEditText.getText().toString());
            parseUser.put("phone", phoneEditText.getText().toString());
            // saveInBackground returns at once. The steps below run without waiting for the save
            // and without checking whether it failed.
            parseUser.saveInBackground();

            BrandedApplication.getContext().saveUserDataToInstallation();
            CarbonHelper.subscribeUserToSailthru(getActivity());

            // A MainActivity host pops the back stack to return to the previous fragment. An
            // EnterpriseAccountLoginActivity host is finished. Any other host keeps this screen
            // showing after a save.
            if (getActivity() instanceof MainActivity) {
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            } else if (getActivity() instanceof EnterpriseAccountLoginActivity) {
                getActivity().finish();
            }
        }
    }

    /**
     * Builds a modal error dialog around the given message. The OK button has no listener, so
     * pressing it only dismisses the dialog.
     */
    private void generateAlert(String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Error");
        alert.setMessage(message);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setPositiveButton(android.R.string.ok, null);

        alert.show();
        return;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the inflated layout once the view is destroyed, so the fragment
        // no longer holds onto it.
        parentView = null;
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
