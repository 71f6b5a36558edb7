/*
 * Hosts one banner ad for the live listening screen. onCreateView builds the ad view with a
 * leaderboard size on tablets and a banner size otherwise, places it in its container and loads it
 * at once through refreshAd. A listener shows the view when an ad loads and hides it when loading
 * fails. refreshAd is public so callers can request a new ad. onDestroyView destroys the ad view
 * and nulls it, after which refreshAd does nothing.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class ListenLiveAdViewFragment extends Fragment {

    private View parentView;
    private AdManagerAdView adView;
    /**
     * Sent as the second value of the pos targeting key, after the size tag.
     */
    private final static String additionalDFPTargeting = "bottomapp320";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        parentView = inflater.inflate(R.layout.list_row_ad_listen_live, container, false);

        FrameLayout adViewContainer = parentView.findViewById(R.id.adViewContainer);

        adView = new AdManagerAdView(getActivity());
        if (isTablet) {
            adView.setAdSizes(new AdSize[]{AdSize.LEADERBOARD});
        } else {
            adView.setAdSizes(new AdSize[]{AdSize.BANNER});
        }
        adView.setAdUnitId(Utility.buildDFPPath("listen-live", getActivity()));

        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        adViewContainer.addView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // adView is nulled in onDestroyView, so a callback that arrives late finds null
                // and is ignored.
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        });

        refreshAd(0);

        return parentView;
    }

    /**
     * refreshCount is only written to the debug log. The request carries pos targeting made of the
     * size tag and the fixed extra value: 728a on tablets and 320a on phones, each followed by the
     * extra value. It also carries a location taken from Analytics.
     */
    public void refreshAd(int refreshCount) {
        if (adView != null && isAdded()) {
            DebugLog.log(getActivity(), "REFRESHED LISTEN LIVE AD " + refreshCount);

            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            String dfpLocTarget = "320a";
            if (isTablet) {
                dfpLocTarget = "728a";
            }

            AdManagerAdRequest.Builder adRequestBuilder = new AdManagerAdRequest.Builder();

            List<String> dfpTargets = new ArrayList<String>();
            dfpTargets.add(dfpLocTarget);
            dfpTargets.add(additionalDFPTargeting);

            adRequestBuilder.addCustomTargeting("pos", dfpTargets);

            adRequestBuilder.setLocation(Analytics.getInstance(getActivity()).locationTargetingForDFP());

            if (getActivity() != null) {
                Utility.loadDFPRequest(getActivity(), adRequestBuilder, adView, "listen-live-adhesion");
            }
        }
    }

    /**
     * Left empty, so nothing is saved to the state bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroyView() {
        // The ad view is destroyed before the superclass tears down the view.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroyView();
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
