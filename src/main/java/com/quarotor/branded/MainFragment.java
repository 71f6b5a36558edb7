/*
 * Builds the home screen on top of VerticalFragment by pointing it at the homepage endpoint and ad
 * path, and adds three extras: an interstitial ad, a version check, and a one-time analytics send.
 * The interstitial is loaded in onCreate and reloaded after each dismissal. showInterstitial,
 * called from outside, shows it at most once until the view is destroyed. Each resume fetches the
 * force-update config and records the screen view. If the installed version is older than the
 * store version, a dialog that cannot be cancelled is shown and any pending deep link is saved.
 */
package com.quarotor.branded;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.DebugLog;
import com.quarotor.branded.model.VolleySingleton;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends VerticalFragment {

    private static final String analyticsScreenClass = "Home Screen";

    public static final String homeEndpoint = "/app-homepage/";

    /**
     * Holds the loaded ad; it is null before loading finishes, after a failed load, and once an ad
     * has been shown, so showInterstitial does nothing in those states.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Keeps the force-update dialog so a second one is not stacked on it and so onDestroyView can
     * dismiss it.
     */
    private Dialog d = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * One-shot gate for showInterstitial; it is cleared on the first call even when no ad is
     * ready, and only onDestroyView sets it back to true.
     */
    public boolean shouldShowInterstitial = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createAndLoadInterstitial();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These inherited settings are assigned before delegating to the superclass view creation,
        // so they are in place when the base class builds the view.
        isHome = true;
        dfpPathSuffix = "homepage";
        requestUrl = Utility.buildBaseUrl(getActivity()) + homeEndpoint;
        sendToDstillery();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Re-arms the interstitial for the next time the view is created, and dismisses an open
        // dialog so it is not left bound to a view that is going away.
        shouldShowInterstitial = true;
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
    }

    @Override
    public void onResume() {
        // The update check runs on every resume, not only once, so a config change is picked up
        // when the user returns to the app.
        downloadForceUpdate();
        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass,null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.HOME, analyticsScreenClass,null, null,null, getActivity());

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    private void createAndLoadInterstitial() {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        // Custom targeting marks this request as the interstitial slot; the content URL is the
        // same base URL the homepage feed is built from.
        builder.addCustomTargeting("pos", "interstitial");
        builder.setLocation(Analytics.getInstance(getActivity()).locationTargetingForDFP());
        if (getActivity() != null) {
            builder.setContentUrl(Utility.buildBaseUrl(getActivity()));

            InterstitialAd.load(getActivity(),Utility.buildDFPPath("interstitial", getActivity()), builder.build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    DebugLog.log(getActivity(), "INTERSTITIAL AD LOADED");
                    // The loaded ad is only stored here; showing it is left to showInterstitial.
                    mInterstitialAd = interstitialAd;
                }
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    DebugLog.log(getActivity(), "INTERSTITIAL AD FAILED");
                    mInterstitialAd = null;
                }
            });
        }

    }

    public void showInterstitial() {
        // Clearing the flag before checking the ad means a call made while the ad is still loading
        // uses up the chance for this view.
        if (!shouldShowInterstitial) {
            return;
        }
        shouldShowInterstitial = false;
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                }
                @Override
                public void onAdShowedFullScreenContent() {
                    // The reference is dropped as soon as the ad is on screen so the same ad
                    // cannot be shown twice; after a failed show it stays in place.
                    mInterstitialAd = null;
                }
                @Override
                public void onAdDismissedFullScreenContent() {
                    // A fresh ad starts loading only after the user closes the current one, which
                    // keeps one ready for the next view lifecycle.
                    createAndLoadInterstitial();
                }
            });
            if ((getActivity() != null)) {
                DebugLog.log(getActivity(), "INTERSTITIAL AD SHOWN");
                mInterstitialAd.show(getActivity());
            }
        }

    }

    // Prompts for an update when the store version is newer and the device meets the minimum OS version
    private void downloadForceUpdate() {
        BrandedJsonObjectRequest jsonObjectRequest = new BrandedJsonObjectRequest(getActivity(), Request.Method.GET, getString(R.string.force_update_url), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The response may arrive after the fragment is detached; isAdded stops
                        // getActivity and getString from being used without a host.
                        if (isAdded()) {
                            try {
                                if (response.has("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    if (dataObject.has("forceUpdate")) {
                                        String forceUpdate = dataObject.getString("forceUpdate");
                                        // Only the string "1" turns on the check; any other value,
                                        // or a missing key, leaves the screen alone.
                                        if (forceUpdate.equals("1")) {
                                            if (dataObject.has("version") && dataObject.has("minOSVersion")) {
                                                String storeVersion = dataObject.getString("version");
                                                String minOsVersion = dataObject.getString("minOSVersion");

                                                PackageInfo pInfo = null;
                                                try {
                                                    pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                                } catch (PackageManager.NameNotFoundException e) {
                                                    e.printStackTrace();
                                                }

                                                // The check continues only when versionCompare puts
                                                // minOSVersion at or below the device SDK level, for
                                                // example minOSVersion "21" on a device running SDK
                                                // 30.
                                                if (Utility.versionCompare(minOsVersion, String.valueOf(Build.VERSION.SDK_INT)) < 0 || Utility.versionCompare(minOsVersion, String.valueOf(Build.VERSION.SDK_INT)) == 0) {
                                                    String currentVersion = pInfo.versionName;

                                                    System.out.println("*** STORE VERSION " + storeVersion);
                                                    System.out.println("*** CURRENT VERSION " + currentVersion);

                                                    System.out.println(Utility.versionCompare(currentVersion,storeVersion));

                                                    // A negative result means the installed versionName
                                                    // is older than the store version, for example "2.3"
                                                    // against "2.4", so the user is prompted and the
                                                    // deep link is saved for later.
                                                    if (Utility.versionCompare(currentVersion,storeVersion) < 0) {
                                                        showForceUpdateAlert();
                                                        savePendingDeepLink();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // add request to queue
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsonObjectRequest);
    }

    private void sendToDstillery() {
        // The flag is application-wide and is set before the send, so the send happens at most
        // once while the flag stays true, whatever the send's result.
        boolean isDstilleryDeviceIdSent = BrandedApplication.getContext().isDstilleryDeviceIdSent();
        if (!isDstilleryDeviceIdSent) {
            BrandedApplication.getContext().setDstilleryDeviceIdSent(true);
            Analytics.getInstance(getContext()).sendToDstillery();
        }
    }

    private void showForceUpdateAlert() {
        // A new dialog is built only when none is showing, because repeated resumes can deliver
        // several positive responses.
        if (d == null || !d.isShowing()) {
            d = new AlertDialog.Builder(getActivity()).setTitle("New Update")
                    .setMessage(getString(R.string.force_update))
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openDownloadLink();
                        }
                    })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    private void savePendingDeepLink() {
        // Assumes the host is MainActivity; a null or empty deepLinkURL means there is nothing to
        // keep.
        if (((MainActivity) getActivity()).deepLinkURL == null || ((MainActivity) getActivity()).deepLinkURL.isEmpty()) return;

            SharedPreferences preferences = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Stored under pendingDeepLinkURL in the app's private preferences so the link can be
            // read back after the update, and apply writes it asynchronously.
            editor.putString("pendingDeepLinkURL", ((MainActivity) getActivity()).deepLinkURL);
            editor.apply();


    }

    private void openDownloadLink() {
        Utility.openDownloadLink(getActivity());
    }


}
