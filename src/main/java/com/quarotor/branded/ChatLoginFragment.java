/*
 * Collects a nickname, city and optional phone for the current Parse user before the chat screen
 * opens. onCreateView builds the form, fills it from the user's saved values and keeps any
 * deep-link show name from the arguments. onResume sends the app to account creation when nobody
 * is signed in, and logs the screen view. The button runs login, which needs nickname and city,
 * saves all three values and swaps in ChatFragment, passing the show name on.
 */
package com.quarotor.branded;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.ParseUser;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.CarbonHelper;

public class ChatLoginFragment extends Fragment {

	/**
	 * Screen name given to both analytics calls in onResume.
	 */
	private final static String analyticsScreenClass = "Chat Login Screen";
	private Button loginButton;
	private EditText nicknameEditText;
	private EditText cityEditText;
	private EditText phoneEditText;
	/**
	 * Set only from the "deepLinkShowName" argument; while null, login opens ChatFragment with no
	 * arguments.
	 */
	private String deepLinkShowName = null;
	
	private View parentView; 
	@Override
	public void onAttach(Context activity) {
	    super.onAttach(activity);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        super.onCreateView(inflater, container, savedInstanceState);        
        parentView = inflater.inflate(R.layout.fragment_chat_login, container, false);
        nicknameEditText = (EditText) parentView.findViewById(R.id.nicknameEditText);
        cityEditText = (EditText) parentView.findViewById(R.id.cityEditText);
        phoneEditText = (EditText) parentView.findViewById(R.id.phoneEditText);
        loginButton = (Button) parentView.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				login();  
			}
		});
    	
        // Adds a red asterisk to the layout's hint to mark the field as required; only nickname
        // and city get one, matching the two checks in login.
        nicknameEditText.setHint(Html.fromHtml(nicknameEditText.getHint().toString() + " <font color='#ff0000'>*</font>"));
        cityEditText.setHint(Html.fromHtml(cityEditText.getHint().toString() + " <font color='#ff0000'>*</span>"));

        // Each field is filled only when the user has a non-null value for it, and the
        // subscription call runs only when a user exists.
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            if (currentUser.getString("nickname") != null) {
            	nicknameEditText.setText(currentUser.getString("nickname"));
            }
            if (currentUser.getString("city") != null) {
            	cityEditText.setText(currentUser.getString("city"));
            }
            if (currentUser.getString("phone") != null) {
            	phoneEditText.setText(currentUser.getString("phone"));
            }
            
            CarbonHelper.subscribeUserToSailthru(getActivity());
        }

        Bundle arguments = this.getArguments();
        if (arguments != null) {
	        if (arguments.containsKey("deepLinkShowName") == true) {
	        	deepLinkShowName = arguments.getString("deepLinkShowName");        	
	        }
        }
		return parentView;
	}
	
    @Override
    public void onResume() {
        super.onResume();
        
        // With no signed-in user the app moves to account creation, yet the title change and
        // analytics below still run.
        if (ParseUser.getCurrentUser() == null) {
        	AccountCreateFragment fragment = new AccountCreateFragment();
            ((MainActivity)getActivity()).changeFragment(fragment);
        }
        ((MainActivity)getActivity()).changeTitle("Send Message");
        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
		Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.AUTH, analyticsScreenClass, null, null, null, getActivity());
    }
		
    
    private void login() {
    	// Nickname and city must be non-empty; a whitespace-only entry passes because isEmpty does
    	// not trim. Phone may be empty and is then stored as an empty string.
    	if (nicknameEditText.getText().toString().isEmpty() == false && cityEditText.getText().toString().isEmpty() == false ) {
    		ParseUser currentUser = ParseUser.getCurrentUser();
    		if (currentUser != null) {
    			currentUser.put("nickname", nicknameEditText.getText().toString());
    			currentUser.put("city", cityEditText.getText().toString());
    			currentUser.put("phone", phoneEditText.getText().toString());
    			// The save runs in the background and is not awaited, so navigation below goes
    			// ahead whatever its outcome.
    			currentUser.saveInBackground();

                // this user logged in with email, so save to analytics
                if (currentUser.getString("emailAddress") != null) {
                    Bundle params = new Bundle();
                    params.putString("action", "connect");
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("live_chat", params);
                }
    		}

    		// Reached whenever both required fields are filled, even if no user is signed in.
    		ChatFragment fragment = new ChatFragment();
            if (deepLinkShowName != null) {
	        	Bundle arguments = new Bundle();
	        	arguments.putString("deepLinkShowName", deepLinkShowName);
	        	fragment.setArguments(arguments);
            }
            ((MainActivity)getActivity()).changeFragment(fragment);
    	}
    	else {
    		generateAlert("Please fill out all required fields");
    	}
    }
    
    /**
     * Shows a dialog whose OK button has no listener, so tapping it only closes the dialog.
     */
    private void generateAlert(String message) {
		new AlertDialog.Builder(getActivity())
	    .setTitle("Error")
	    .setMessage(message)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setPositiveButton(android.R.string.ok, null)
	    .show();    
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
        // Drops the root view reference once the view is destroyed; the widget fields still point
        // at their views.
        parentView = null;
		System.gc();
	}
	
	@Override
	public void onDestroy()  {
		super.onDestroy();
	}
}
