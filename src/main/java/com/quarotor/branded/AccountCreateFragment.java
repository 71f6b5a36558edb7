/*
 * Attaches an email address and an email-updates choice to a Parse user, then leaves the screen.
 * If a Parse user already exists without an emailAddress field, createAccount writes to that user;
 * otherwise it first logs in anonymously and writes to the new user. Both paths show the shared
 * loading spinner while the server answers and finish in close. close pops back at once or, if the
 * fragment's state is already saved, sets closeOnResume so that onResume pops back later. Server
 * errors appear in an alert only while the fragment is still added.
 */
package com.quarotor.branded;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.OnSavedArticlesDownloadCompleteListener;
import com.quarotor.branded.model.OnWeatherLocationDownloadCompleteListener;
import com.quarotor.branded.model.SavedArticle;
import com.quarotor.branded.model.WeatherLocation;

public class AccountCreateFragment extends Fragment {

	/**
	 * Set in onCreateView and cleared in onDestroyView, so it is null whenever no view exists.
	 */
	private View parentView;
	
	/**
	 * Screen name passed to both analytics calls in onResume.
	 */
	private static final String analyticsScreenClass = "Account Create Screen";

	private EditText userEditText;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private Button createAccountButton;
	private Button loginButton;
	private ToggleButton emailUpdatesToggleButton;
	private Button termsPrivacyButton;
	private Dialog progress_spinner;
	
	/**
	 * Set once per view in onCreateView; it picks which branch createAccount takes.
	 */
	private boolean userLoggedInWithoutEmail = false;
	// the account was made while the app was away: close on return
	private boolean closeOnResume = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		parentView = inflater.inflate(R.layout.fragment_account_create,
				container, false);
		
		userEditText = (EditText) parentView.findViewById(R.id.userEditText);
		passwordEditText = (EditText) parentView.findViewById(R.id.passwordEditText);
		confirmPasswordEditText = (EditText) parentView.findViewById(R.id.confirmPasswordEditText);
		createAccountButton = (Button) parentView.findViewById(R.id.createAccountButton);	
		createAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)	{
				createAccount();
			}
		});
		loginButton = (Button) parentView.findViewById(R.id.loginButton);	
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)	{
				login();
			}
		});
		emailUpdatesToggleButton = (ToggleButton) parentView.findViewById(R.id.emailUpdatesToggleButton);

		termsPrivacyButton = (Button) parentView.findViewById(R.id.termsPrivacyButton);
		termsPrivacyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)	{
				termsPrivacyPolicy();
			}
		});
		
		// Arguments may prefill the email field from the "userText" key; if the key is missing,
		// the field is set to empty text.
		Bundle bundle = getArguments();
		if(bundle != null) {
			userEditText.setText(bundle.getString("userText", ""));
		}
		
		// One dialog serves both network paths: it is shown before each request and dismissed
		// first thing in its callback, on success or failure.
		progress_spinner = Utility.LoadingSpinner(getActivity());

		ParseUser currentUser = ParseUser.getCurrentUser();
		// Only a current user that lacks emailAddress sets the flag. With no user, or with a user
		// that already has an address, the flag stays false and createAccount logs in anonymously.
		if(currentUser == null || currentUser.has("emailAddress")) {

		}
		else {
			userLoggedInWithoutEmail = true;
		}
		
		return parentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (closeOnResume) {
			// Reset before popping so that a later resume does not pop a second time.
			closeOnResume = false;
			getActivity().onBackPressed();
		}
		((MainActivity) getActivity()).changeTitle("Settings");
		Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
		Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.AUTH, analyticsScreenClass, null, null, null, getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	private void createAccount() {

		// Validation runs before any network work, so an invalid address shows an alert and
		// nothing is saved.
		if(!Utility.isValidEmail(userEditText.getText().toString())) {
			generateAlert("Email is invalid!");
			return;
		}

		if(userLoggedInWithoutEmail) {
			ParseUser parseUser = ParseUser.getCurrentUser();
			if(parseUser != null) {
				parseUser.put("emailAddress", userEditText.getText().toString());
				parseUser.put("emailUpdates", emailUpdatesToggleButton.isChecked());

				progress_spinner.show();
				// The screen closes only after the server confirms the save; on failure it stays
				// open with the entered values, so the user can try again.
				parseUser.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						progress_spinner.dismiss();
						if (e != null) {
							if (isAdded()) generateAlert(e.getMessage());
						} else {
							close();
						}
					}
				});

				// These two calls run as soon as the save is queued, not when it finishes, so they
				// happen whatever the save's outcome.
				BrandedApplication.getContext().saveUserDataToInstallation();
                CarbonHelper.subscribeUserToSailthru(getActivity());
			}
		}
		else {

			progress_spinner.show();

			// Reached when no user exists or the user already has an address; a new anonymous user
			// is created and receives the email fields.
			ParseAnonymousUtils.logIn(new LogInCallback() {
				public void done(ParseUser user, ParseException e) {
					progress_spinner.dismiss();
					if (e != null) {
						Log.d("Branded", "Anonymous login failed.");
						if (isAdded()) generateAlert(e.getMessage());
					} else {
						Log.d("Branded", "Anonymous user logged in.");

						ParseUser parseUser = user;

						//Save the emailAddress & emailUpdates
						if (parseUser != null) {
							parseUser.put("emailAddress", userEditText.getText().toString());
							parseUser.put("emailUpdates", emailUpdatesToggleButton.isChecked());
							// This save has no callback, so close runs straight after it is queued
							// and its result is not shown to the user.
							parseUser.saveInBackground();
							BrandedApplication.getContext().saveUserDataToInstallation();
                            CarbonHelper.subscribeUserToSailthru(BrandedApplication.getContext());
						}

						//Analytics
						Bundle bundle = new Bundle();
						// A Firebase LOGIN event with method "email" is logged after each
						// successful anonymous login.
						bundle.putString(FirebaseAnalytics.Param.METHOD, "email");
						FirebaseAnalytics.getInstance(BrandedApplication.getContext()).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

						close();
					}
				}
			});
		}

	}

	private void syncUserData() {

		SavedArticle.downloadAndImportSavedArticles(new OnSavedArticlesDownloadCompleteListener() {
			@Override
			public void onSavedArticlesDownloadComplete() {
			}
		});

		WeatherLocation.downloadAndImportWeatherLocation(new OnWeatherLocationDownloadCompleteListener() {
			@Override
			public void onWeatherLocationDownloadComplete() {
			}
		});
	}

	/**
	 * Goes back to the previous screen rather than signing in here.
	 */
	private void login() {
		((MainActivity) getActivity()).onBackPressed();
	}

	private void termsPrivacyPolicy() {

		// The positions 0, 1 and 2 must match the cases in the switch below.
		CharSequence[] items = {"Terms of Service", "Privacy Policy", "Cancel"};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case 0:	//Terms of Service
						dialog.dismiss();
						// The link is built from Utility.buildBaseUrl plus a path and
						// source=external, then opened through deepLink inside MainActivity.
						Utility.deepLink(Utility.buildBaseUrl(getActivity()) + "/terms?source=external", "Terms of Service", (MainActivity) getActivity(), null);
						break;
					case 1:	//Privacy Policy
						dialog.dismiss();
						Utility.deepLink(Utility.buildBaseUrl(getActivity()) + "/privacy?source=external", "Privacy Policy", (MainActivity) getActivity(), null);
						break;
					case 2:	//Cancel
						dialog.dismiss();
						break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

		return;
	}

	// the user may have left the screen or the app while the server answered
	private void close() {
		// Popping the back stack after state is saved can throw IllegalStateException, so the pop
		// waits for onResume. If the fragment is no longer added, nothing happens.
		if (isStateSaved()) {
			closeOnResume = true;
		} else if (isAdded()) {
			getActivity().onBackPressed();
		}
	}

	private void generateAlert(String message) {

		// Builds its dialog from getActivity, so callers from async callbacks check isAdded first.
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
		// Dropping the reference lets the inflated layout be collected after the view is
		// destroyed; onCreateView inflates a new one.
		parentView = null;
		System.gc();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
