/*
 * Hosts one Ad Manager banner for podcast screens. onCreateView builds the ad view in code, sized
 * for tablet or phone, and places it in the layout's container, but does not load it; loading
 * happens only through refreshAd, which this class never calls itself. refreshAd adds a size code,
 * a fixed extra value and location to the request and passes it to Utility.loadDFPRequest, and the
 * listener shows the view on load and hides it on failure. onDestroyView destroys and nulls the ad
 * view, after which refreshAd does nothing.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;

import java.util.ArrayList;
import java.util.List;

public class PodcastAdViewFragment extends Fragment {

    private View parentView;
    private AdManagerAdView adView;

    /**
     * Sent as the second value of the "pos" targeting key, after the size code.
     */
    private static final String additionalDFPTargeting = "bottomapp320";

    public PodcastAdViewFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        parentView = inflater.inflate(R.layout.list_row_ad_podcast, container, false);
        FrameLayout adViewContainer = parentView.findViewById(R.id.adViewContainer);

        adView = new AdManagerAdView(getActivity());

        if (isTablet) {
            adView.setAdSizes(AdSize.LEADERBOARD);
        } else {
            adView.setAdSizes(AdSize.BANNER);
        }
        // The ad unit path comes from Utility.buildDFPPath with the "podcast" section.
        adView.setAdUnitId(Utility.buildDFPPath("podcast", getActivity()));

        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adViewContainer.addView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // adView is nulled in onDestroyView, so these checks keep a late callback from
                // touching it.
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        });

        return parentView;
    }

    public void refreshAd() {
        // Does nothing unless onCreateView has created the ad view, it has not yet been destroyed,
        // and the fragment is attached.
        if (adView != null && isAdded()) {

            String adSize;
            // The size code must agree with the size set in onCreateView: "728a" goes with
            // LEADERBOARD on tablets, "320a" with BANNER on phones.
            if (getResources().getBoolean(R.bool.isTablet)) {
                adSize = "728a";
            } else {
                adSize = "320a";
            }

            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

            List<String> customTargetingValues = new ArrayList<>();
            customTargetingValues.add(adSize);
            customTargetingValues.add(additionalDFPTargeting);
            // Both values go under one key, so on a phone the request carries pos = ["320a",
            // "bottomapp320"].
            builder.addCustomTargeting("pos", customTargetingValues);
            builder.setLocation(Analytics.getInstance(getActivity()).locationTargetingForDFP());

            if (getActivity() != null) {
                // "podcast-adhesion" is passed through to Utility.loadDFPRequest together with the
                // built request and the view to fill.
                Utility.loadDFPRequest(getActivity(), builder, adView, "podcast-adhesion");
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        // Destroying and nulling the view before super makes any later refreshAd call or listener
        // callback a no-op.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
