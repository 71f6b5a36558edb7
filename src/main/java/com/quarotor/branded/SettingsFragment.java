/*
 * Shows a list of settings rows and turns each tap into a move to another fragment, an external
 * page, or a logout. onCreateView reads the national_app flag, attaches the click handler and
 * fills the adapter from loadSettingsArray. onResume rebuilds the rows through loadData so the
 * account row and the Logout row follow the current login state, then records a screen view with
 * Analytics. The click handler maps positions to actions using the same flag and row order that
 * loadSettingsArray builds, so the two must be changed together. Logout shows a spinner, calls the
 * enterprise helper and opens the login screen once the helper reports back.
 */
package com.quarotor.branded;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.parse.ParseUser;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.EnterpriseAccountHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.CompletionHandler;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsFragment extends Fragment {

    private View parentView;
    private ListView listView;
    private ArrayAdapter mAdapter;
    /**
     * Stays false until onCreateView reads the resource; it chooses both the row list in
     * loadSettingsArray and the branch taken in the click handler.
     */
    private boolean nationalApp = false;

    //Dialog
    private Dialog progress_spinner;

    /**
     * Both endpoints are appended to the result of Utility.buildBaseUrl; only the non-national
     * branch adds the "?source=external" query after them.
     */
    public static final String termsEndpoint = "/terms";
    public static final String privacyEndpoint = "/privacy";

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        parentView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Read before the listener and adapter are set up, because both depend on this flag.
        nationalApp = getResources().getBoolean(R.bool.national_app);

        //Connect UI to View
        listView = (ListView) parentView.findViewById(R.id.listView);
        // Every action casts getActivity() to MainActivity, so this fragment must be hosted by
        // that activity or the cast throws.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // Non-national rows run 0 to 6, plus 7 when Logout is shown, and follow the order
               // of the arrays in loadSettingsArray.
               if (!nationalApp) {
                   if (position == 0) {
                       Fragment fragment = new AlarmListFragment();
                       ((MainActivity) getActivity()).changeFragment(fragment);
                   } else if (position == 1) {
                       Fragment fragment = new AlertsSettingsFragment();
                       ((MainActivity) getActivity()).changeFragment(fragment);
                   } else if (position == 2) {
                       Fragment fragment = new WeatherSettingsFragment();
                       ((MainActivity) getActivity()).changeFragment(fragment);
                   } else if (position == 3) {
                       // The user is checked at tap time, so the destination matches the login
                       // state even if the row title has not been refreshed yet.
                       ParseUser user = ParseUser.getCurrentUser();
                       if (user != null) {
                           Fragment fragment = new AccountProfileFragment();
                           ((MainActivity) getActivity()).changeFragment(fragment);
                       } else {
                           Fragment fragment = new AccountCreateFragment();
                           ((MainActivity) getActivity()).changeFragment(fragment);
                       }
                   } else if (position == 4) {

                       // For example, a base URL B gives B + "/privacy?source=external", which
                       // opens titled "Privacy Policy".
                       String url = Utility.buildBaseUrl(getActivity()) + SettingsFragment.privacyEndpoint + "?source=external";

                       Utility.deepLink(url,
                               "Privacy Policy",
                               (MainActivity) getActivity(),
                               null);


                   } else if (position == 5) {
                       String url = Utility.buildBaseUrl(getActivity()) + SettingsFragment.termsEndpoint + "?source=external";
                       Utility.deepLink(
                               url,
                               "Terms of Service",
                               (MainActivity) getActivity(),
                               null);
                   } else if (position == 6) {
                       Fragment fragment = new AppUpdatesFragment();
                       ((MainActivity) getActivity()).changeFragment(fragment);
                   } else if (position == 7) {
                       // Position 7 exists only when loadSettingsArray appended the Logout row.
                       logout();
                   }
               } else {
                   // The national list has no Weather Settings row, so every later row sits one
                   // position earlier and nothing maps past position 5.
                   if (position == 0) {
                       Fragment fragment = new AlarmListFragment();
                       ((MainActivity) getActivity()).changeFragment(fragment);
                   } else if (position == 1) {
                       Fragment fragment = new AlertsSettingsFragment();
                       ((MainActivity) getActivity()).changeFragment(fragment);
                   } else if (position == 2) {
                       ParseUser user = ParseUser.getCurrentUser();
                       if (user != null) {
                           Fragment fragment = new AccountProfileFragment();
                           ((MainActivity) getActivity()).changeFragment(fragment);
                       } else {
                           Fragment fragment = new AccountCreateFragment();
                           ((MainActivity) getActivity()).changeFragment(fragment);
                       }
                   } else if (position == 3) {

                       // The national variant opens the page without the source query.
                       String url = Utility.buildBaseUrl(getActivity()) + SettingsFragment.privacyEndpoint;

                       Utility.deepLink(url,
                               "Privacy Policy",
                               (MainActivity) getActivity(),
                               null);


                   } else if (position == 4) {
                       String url = Utility.buildBaseUrl(getActivity()) + SettingsFragment.termsEndpoint;

                       Utility.deepLink(
                               url,
                               "Terms of Service",
                               (MainActivity) getActivity(),
                               null);
                   } else if (position == 5) {
                       Fragment fragment = new AppUpdatesFragment();
                       ((MainActivity) getActivity()).changeFragment(fragment);

                   }
               }
           }
        });

        // Progress Bar
        progress_spinner = Utility.LoadingSpinner(getActivity());

        // Item Adapter
        mAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.list_row_settings,
                R.id.titleTextView,
                loadSettingsArray());
        // The adapter keeps the list it was given, which is why loadSettingsArray returns a
        // mutable ArrayList.
        listView.setAdapter(mAdapter);

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle("Settings");
        // Rebuilding on every resume lets a login or logout made on another screen change the
        // account row title and the Logout row when the user returns here.
        loadData();

        Analytics.getInstance(getActivity()).trackScreenWithName(
                analyticsScreenClass,
                null
        );

        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(
                Analytics.ScreenType.SETTINGS,
                analyticsScreenClass,
                null,
                null,
                null,
                getActivity()
        );
    }

    /**
     * Used as the screen name in both tracking calls in onResume.
     */
    private static final String analyticsScreenClass = "Settings Screen";

    /**
     * Settings Array
     * @return the settings row titles
     */
    private ArrayList<String> loadSettingsArray() {

        String[] settingsArray;

        ParseUser user = ParseUser.getCurrentUser();

        // The empty start value is always replaced by one of the two titles below.
        String createOrProfile = "";

        if (user != null) {
            createOrProfile = "Update Account Profile";
        } else {
            createOrProfile = "Create Account";

        }

        if (!nationalApp) {
            // Seven rows whose order must match click positions 0 to 6.
            settingsArray = new String[]{"Alarm Clock", "Alert Settings", "Weather Settings", createOrProfile, "Privacy Policy", "Terms and Conditions", "App Updates"};

            // Logout is added only when the enterprise_app_login string is non-empty and a user is
            // logged in; if either check fails the list stays at seven rows.
            if (!getString(R.string.enterprise_app_login).isEmpty()) {
                if (user != null) {
                    settingsArray = new String[]{"Alarm Clock", "Alert Settings", "Weather Settings", createOrProfile, "Privacy Policy", "Terms and Conditions", "App Updates", "Logout"};
                }
            }
        } else {
            // Six rows, matching click positions 0 to 5 in the national branch.
            settingsArray = new String[]{"Alarm Clock", "Alert Settings", createOrProfile, "Privacy Policy", "Terms and Conditions", "App Updates"};
        }


        // Copying into an ArrayList matters because Arrays.asList is fixed-size, and the adapter's
        // clear and addAll in loadData would throw UnsupportedOperationException on it.
        ArrayList<String> array = new ArrayList<String>(Arrays.asList(settingsArray));

        return array;
    }

    /**
     * Load Data
     */
    private void loadData() {

        // Clearing and then adding replaces the whole list. mAdapter exists only between
        // onCreateView and onDestroyView, so this must run inside that window, as it does from
        // onResume.
        mAdapter.clear();
        mAdapter.addAll(loadSettingsArray());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Logout
     */
    private void logout() {
        // The spinner is shown before the call starts, and each callback dismisses it.
        progress_spinner.show();
        EnterpriseAccountHelper.logout(getActivity(), new CompletionHandler() {
            @Override
            public void onSuccess() {
                // The callback may arrive after the fragment has been detached, when getActivity()
                // would return null, so the work is skipped then.
                if (isAdded()) {
                    progress_spinner.dismiss();
                    EnterpriseAccountHelper.showLoginScreen(
                            getActivity(),
                            0,
                            null,
                            null,
                            null,
                            null);
                }
            }

            @Override
            public void onFailure() {
                // A failed logout takes the same path as a successful one, so the user lands on
                // the login screen either way.
                if (isAdded()) {
                    progress_spinner.dismiss();
                    EnterpriseAccountHelper.showLoginScreen(
                            getActivity(),
                            0,
                            null,
                            null,
                            null,
                            null);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set to null
        listView.setAdapter(null);
        // Clearing the adapter and listener releases the anonymous listener, which holds a
        // reference to this fragment.
        listView.setOnItemClickListener(null);
        // The view references are dropped so the destroyed hierarchy is not kept alive;
        // onCreateView creates all three again if the view is rebuilt.
        parentView = null;
        listView = null;
        mAdapter = null;
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
