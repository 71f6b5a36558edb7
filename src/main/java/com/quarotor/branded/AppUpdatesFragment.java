/*
 * Builds the screen once in onCreateView. The version line reads the first-run time stored in the
 * shared preferences under the version name. A GET to the force-update URL then fills the status
 * text. The response's data.version is compared with the installed version, and only a newer store
 * version shows the update button, which opens the download link. Both callbacks check isAdded
 * because the reply may arrive after the fragment is gone.
 */
package com.quarotor.branded;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.VolleySingleton;

import java.util.Date;

// This version of the app, since when it runs here, and whether the force-update file names a newer one.
public class AppUpdatesFragment extends Fragment {

    private static final String analyticsScreenClass = "App Updates Screen";

    private TextView statusTextView;
    private Button updateButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_app_updates, container, false);
        String versionName = Utility.getApplicationVersionName(getActivity());
        // A missing key gives 0, so the shown date falls back to the epoch, formatted in the
        // device's medium date format.
        long firstRun = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).getLong(versionName, 0);
        ((TextView) parentView.findViewById(R.id.versionTextView)).setText(getString(R.string.app_updates_version, versionName,
                DateFormat.getMediumDateFormat(getActivity()).format(new Date(firstRun))));
        statusTextView = parentView.findViewById(R.id.statusTextView);
        updateButton = parentView.findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.openDownloadLink(getActivity());
            }
        });
        // Runs on each view creation, and the status text keeps its layout value until the request
        // answers.
        checkForUpdate(versionName);
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle("App Updates");
        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.SETTINGS, analyticsScreenClass, null, null, null, getActivity());
    }

    private void checkForUpdate(final String versionName) {
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(new BrandedJsonObjectRequest(getActivity(), Request.Method.GET,
                getString(R.string.force_update_url), null,
                response -> {
                    if (!isAdded()) {
                        return;
                    }
                    // A missing data object or version field gives an empty string, which is
                    // treated as already up to date.
                    String storeVersion = response.optJSONObject("data") == null ? "" : response.optJSONObject("data").optString("version");
                    // Only a result below zero, meaning the installed version is older than the
                    // store's, offers the update; equal or newer reads as latest.
                    if (!storeVersion.isEmpty() && Utility.versionCompare(versionName, storeVersion) < 0) {
                        statusTextView.setText(getString(R.string.app_updates_available, storeVersion));
                        updateButton.setVisibility(View.VISIBLE);
                    } else {
                        statusTextView.setText(R.string.app_updates_latest);
                    }
                },
                error -> {
                    if (isAdded()) {
                        // Network and parse failures report the version as unknown instead of
                        // claiming it is current.
                        statusTextView.setText(R.string.app_updates_unknown);
                    }
                }));
    }
}
