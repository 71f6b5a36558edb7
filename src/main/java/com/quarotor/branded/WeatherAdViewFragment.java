/*
 * Hosts a single Ad Manager banner for the weather screen. onCreateView inflates a row layout and
 * builds an AdManagerAdView inside its container, sized by the isTablet resource. It targets the
 * ad with a "pos" list and the user's location, then starts the load through
 * Utility.loadDFPRequest. The ad listener shows the view when an ad arrives and hides it on
 * failure, and onDestroyView destroys the view and drops the reference.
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

import java.util.ArrayList;
import java.util.List;

public class WeatherAdViewFragment extends Fragment
{
    private AdManagerAdView adView;
    private View parentView;
    /**
     * Second "pos" targeting value, sent with every request alongside the size key on any device.
     */
    private static final String additionalDFPTargeting = "bottomapp320";

    public WeatherAdViewFragment()
    {
        //leave blank
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        parentView = inflater.inflate(R.layout.list_row_ad_weather, container, false);

        // The ad view is built in code and added to this container rather than inflated from the
        // layout.
        FrameLayout adViewContainer = parentView.findViewById(R.id.adViewContainer);
        // We create a new AdView programmatically and add it to this container.
        adView = new AdManagerAdView(getActivity());
        //Set ad size to phone vs. tablet size
        if(isTablet){
            // LEADERBOARD is 728x90 and BANNER is 320x50, matching the "728a" and "320a" size keys
            // sent in the targeting below.
            adView.setAdSizes(AdSize.LEADERBOARD);
        }else{
            adView.setAdSizes(AdSize.BANNER);
        }

        adView.setAdUnitId(Utility.buildDFPPath("weather", getActivity()));
        adViewContainer.addView(adView);

        //Adding Ad Listener
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();

                // adView is nulled in onDestroyView, so a callback arriving afterwards does
                // nothing.
                if(adView != null)
                {
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError)
            {
                super.onAdFailedToLoad(adError);

                if(adView != null)
                {
                    adView.setVisibility(View.GONE);
                }
            }
        });

        //Setting Ad size
        String adSize = isTablet ? "728a" : "320a";

        AdManagerAdRequest.Builder requestBuilder = new AdManagerAdRequest.Builder();

        List<String> adTargets = new ArrayList<>();
        adTargets.add(adSize);
        adTargets.add(additionalDFPTargeting);

        // Both values go under the single "pos" key, for example ["320a", "bottomapp320"] on a
        // phone.
        requestBuilder.addCustomTargeting("pos", adTargets);
        requestBuilder.setLocation(Analytics.getInstance(getActivity()).locationTargetingForDFP());

        // The request is sent only while the fragment is attached to an activity.
        if(getActivity() != null)
        {
            Utility.loadDFPRequest(getActivity(), requestBuilder, adView, "weather-adhesion");
        }

        return parentView;
    }

    @Override
    public void onDestroyView()
    {
        if(adView != null)
        {
            // Releases the ad's resources before the view hierarchy is torn down.
            adView.destroy();
            adView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }
}
