/*
 * Places three kinds of ad around a fragment's content: a banner pinned to the bottom of mainView,
 * an anchored unit inside anchoredUnitView, and a prestitial that opens MobilePrestitialActivity
 * after a set number of navigations. The anchored unit is filled by whatever one loader returns (a
 * native template or an AdManagerAdView), or by a child AnchoredUnitFragment built from a script
 * tag; that child then reports close, collapse and expand back through the AnchoredUnitCallback
 * methods. Every resize also resets listView's padding, using listViewTopPadding as shared state
 * so the top padding survives each setPadding call. onCreateView must run before a native ad
 * arrives, because it stores the inflater. loadAnchoredUnit must run before any show or resize
 * method, because it looks up anchoredUnitView.
 */
package com.quarotor.branded;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.MobilePrestitialActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.DebugLog;
import com.quarotor.branded.model.Setting;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives adClosed, adCollapsed and adExpanded from the child AnchoredUnitFragment, and turns
 * them into size and padding changes on the anchored container.
 */
public class BrandedMobileAdFragment extends BrandedFragment implements AnchoredUnitFragment.AnchoredUnitCallback {

    /**
     * Created lazily by the first loadBottomBanner call. Later calls reuse it and only send a new
     * request.
     */
    public AdManagerAdView bottomBannerView;
    public RelativeLayout bottomBannerViewContainer;
    /**
     * Looked up by loadAnchoredUnit. While it is null, the show methods do nothing, but the three
     * resize runnables read it without a check.
     */
    public FrameLayout anchoredUnitView;
    /**
     * Set by showAnchoredUnit(String) and removed again in anchoredUnitClosed.
     */
    public AnchoredUnitFragment auFragment;
    /**
     * Kept from onCreateView so showAnchoredUnit(NativeAd) can inflate the native template later,
     * from an ad callback.
     */
    private LayoutInflater inflater;
    /**
     * When non-null, its bottom padding is set to match whichever ad occupies the bottom, so the
     * last rows can scroll above it.
     */
    public ListView listView;
    public boolean anchoredUnitExpandedUponScrolling = false;

    /*
     variables
     */

    public String dfpPathSuffix = "";
    /**
     * Appended after the size-specific pos value. For example, a phone request ends up with pos =
     * ["320a", "bottomapp320"].
     */
    private List<String> additionalDFPTargetingBottom = new ArrayList<String>(Arrays.asList("bottomapp320"));
    /**
     * setPadding replaces all four sides, so the current top padding is read before each change
     * and written back. Left and right are always forced to 0.
     */
    private int listViewTopPadding;
    /**
     * Together with the width below, this fixes the native template's aspect ratio at 91/355,
     * about 0.256. That ratio turns the container width into its height.
     */
    private final double smallNativeTemplateHeight = 91.0;
    private final double smallNativeTemplateWidth = 355.0;

    public BrandedMobileAdFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved here because native ads arrive later, through a callback that has no inflater of
        // its own.
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /*
     bottom banner
     */

    public void loadBottomBanner(String adUnit, View view) {
        // The isTablet resource picks the leaderboard size over the standard banner, both here and
        // in the pos targeting further down.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // The view, its grey container and the listener are built only once. A repeat call skips
        // straight to building and sending a new request.
        if (bottomBannerView == null) {
            bottomBannerView = new AdManagerAdView(getActivity());
            final int adHeightPixels;
            // Starts at the banner's pixel height and is replaced with the leaderboard height on
            // tablets.
            int finalAdHeightInPixels = AdSize.BANNER.getHeightInPixels(getActivity());

            if (isTablet) {
                bottomBannerView.setAdSizes(AdSize.LEADERBOARD);
                finalAdHeightInPixels = AdSize.LEADERBOARD.getHeightInPixels(getActivity());
            } else {
                bottomBannerView.setAdSizes(AdSize.BANNER);
            }

            bottomBannerView.setAdUnitId(adUnit);
            // Copied into a final local so the anonymous listener can use the height in the
            // padding it sets after loading.
            adHeightPixels = finalAdHeightInPixels;

            bottomBannerViewContainer = new RelativeLayout(getActivity());
            bottomBannerViewContainer.setBackgroundColor(Color.parseColor("#cecece"));
            final RelativeLayout mainView = (RelativeLayout) view.findViewById(R.id.mainView);
            RelativeLayout.LayoutParams bottomBannerViewContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // ALIGN_PARENT_BOTTOM pins the container to the bottom edge. The cast above requires
            // the view with id mainView to be a RelativeLayout.
            bottomBannerViewContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            mainView.addView(bottomBannerViewContainer, bottomBannerViewContainerLayoutParams);

            // The banner wraps its width but takes exactly the ad's pixel height, and is centred
            // in the container.
            RelativeLayout.LayoutParams bottomBannerViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, finalAdHeightInPixels);
            bottomBannerViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            bottomBannerViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bottomBannerViewContainer.addView(bottomBannerView, bottomBannerViewLayoutParams);

            bottomBannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    if(isAdded() && getActivity() != null) {
                        System.out.println("320H LOADED!");
                        if (listView != null) {
                            // The top padding is captured before posting, so the runnable writes
                            // back the value the list had when the ad arrived.
                            listViewTopPadding = listView.getPaddingTop();
                        }
                        // The padding, visibility and margin changes are posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // isAdded is checked again because the fragment can detach between
                                // posting and running.
                                if (isAdded()) {
                                    if (listView != null) {
                                        // The bottom padding is the ad height plus
                                        // Utility.pixelsFromDP(getActivity(), 10). For example, an
                                        // adHeightPixels of 100 with the 10 converting to 20 gives
                                        // a padding of 120.
                                        listView.setPadding(0, listViewTopPadding, 0, adHeightPixels + Utility.pixelsFromDP(getActivity(), 10));
                                    }
                                    if (bottomBannerViewContainer != null) {
                                        bottomBannerViewContainer.setVisibility(View.VISIBLE);
                                    }
                                    if (bottomBannerView != null) {
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBannerView.getLayoutParams();
                                        // Top and bottom margins are written into the banner's
                                        // existing layout params object.
                                        params.topMargin = Utility.pixelsFromDP(getActivity(), 5);
                                        params.bottomMargin = Utility.pixelsFromDP(getActivity(), 5);
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    // Code to be executed when an ad request fails.
                    if(isAdded() && getActivity() != null) {
                        System.out.println("320H FAILED TO LOAD");
                        if (listView != null) {
                            listViewTopPadding = listView.getPaddingTop();
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure, the list's bottom padding drops to 0. GONE below
                                // also removes the container's space from the layout, not just its
                                // drawing.
                                if (listView != null) {
                                    listView.setPadding(0, listViewTopPadding, 0, 0);
                                }
                                if (bottomBannerViewContainer != null) {
                                    bottomBannerViewContainer.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            });
        }

        // A fresh request is built on every call, including calls that reuse the existing banner
        // view.
        AdManagerAdRequest.Builder dfpAdRequest = new AdManagerAdRequest.Builder();
        List<String> posValue = new ArrayList<>();
        if (isTablet) {
            posValue.add("728a");
        } else {
            posValue.add("320a");
        }
        posValue.addAll(additionalDFPTargetingBottom);
        // All pos values go under one key. For example, a tablet sends ["728a", "bottomapp320"].
        dfpAdRequest.addCustomTargeting("pos", posValue);
        dfpAdRequest.setLocation(Analytics.getInstance(getActivity()).locationTargetingForDFP());

        // load dfp bottom banner request
        if (getActivity() != null) {
            // The ad path passed is dfpPathSuffix with "-adhesion" appended. With the default
            // empty suffix, that is just "-adhesion".
            Utility.loadDFPRequest(getActivity(), dfpAdRequest, bottomBannerView, dfpPathSuffix + "-adhesion");
        }
    }

    /*
        Mobile prestitial
    */

    public void loadMobilePrestitial(Realm realm, String adUnit) {
        // The loader asks only for the given custom template id. The click listener attached to it
        // takes no action.
        AdLoader adLoader = new AdLoader.Builder(getActivity(), adUnit)
                .forCustomTemplateAd("10042145",
                        new NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener() {
                            @Override
                            public void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad) {
                                // Asset names are scanned one by one. Each one equal to "js"
                                // launches the prestitial with that asset's text.
                                for (int i = 0; i < ad.getAvailableAssetNames().size(); i++) {
                                    if (ad.getAvailableAssetNames().get(i).equals("js")) {
                                        String scriptString = ad.getText("js").toString();
                                        showMobilePrestitial(scriptString);
                                    }
                                }
                            }
                        }, new NativeCustomTemplateAd.OnCustomClickListener() {
                            @Override
                            public void onCustomClick(final NativeCustomTemplateAd ad, final String assetName) {

                            }
                        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

        // The refresh interval comes from the stored mpAdRefresh setting. It is used only when
        // exactly one such row exists and its value is non-empty. A non-numeric value makes
        // parseInt throw NumberFormatException.
        RealmResults<Setting> settingsFromRealm = realm.where(Setting.class)
                .equalTo("settingName", "mpAdRefresh")
                .findAll();

        if (settingsFromRealm.size() == 1 && !settingsFromRealm.first().getSettingValue().isEmpty()) {
            ((MainActivity) getActivity()).mobilePrestitialAdRefresh = Integer.parseInt(settingsFromRealm.first().getSettingValue());
        }

        ((MainActivity) getActivity()).mobilePrestitialNavCount++;
        // A load happens only when the refresh value is above 0 and the counter has reached it.
        // For example, with a refresh of 3, loads happen on the 3rd and 6th calls, because the
        // counter resets to 0 each time. A refresh of 0 never loads.
        if (((MainActivity) getActivity()).mobilePrestitialAdRefresh > 0 && ((MainActivity) getActivity()).mobilePrestitialNavCount >= ((MainActivity) getActivity()).mobilePrestitialAdRefresh) {
            ((MainActivity) getActivity()).mobilePrestitialNavCount = 0;
            adLoader.loadAd(new AdManagerAdRequest.Builder().setLocation(Analytics.getInstance(getActivity()).locationTargetingForDFP())
                    .setContentUrl(Utility.buildBaseUrl(getActivity())).build());
        }

    }

    /*
       anchored unit
    */

    public void loadAnchoredUnit(View view, String dfpPATH, ArrayList<String> keywordsTargeting, ArrayList<String> keywordValuesTargeting) {
        // The container is looked up before the activity check, so later show calls have a target
        // even if no request is sent here.
        anchoredUnitView = (FrameLayout) view.findViewById(R.id.anchoredUnitView);

        if (getActivity() != null) {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            AdSize adSize = AdSize.BANNER;
            if (isTablet) {
                adSize = AdSize.LEADERBOARD;
            }

            // One loader accepts either a native ad or an AdManagerAdView. Whichever format is
            // returned decides which showAnchoredUnit overload runs.
            AdLoader adLoader =
                    new AdLoader.Builder(getActivity(), Utility.buildDFPPath(dfpPATH, getActivity()))
                            .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                @Override
                                public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                                    System.out.println("HYBRID AD RECEIVED NATIVE AD!");
                                    DebugLog.log(getActivity(), "HYBRID AD RECEIVED NATIVE AD!");
                                    showAnchoredUnit(unifiedNativeAd);
                                }

                            })
                            .forAdManagerAdView(new OnAdManagerAdViewLoadedListener() {
                                        @Override
                                        public void onAdManagerAdViewLoaded(AdManagerAdView adManagerAdView) {
                                            System.out.println("HYBRID AD RECEIVED BANNER AD!");
                                            DebugLog.log(getActivity(), "HYBRID AD RECEIVED BANNER AD!");
                                            showAnchoredUnit(adManagerAdView);

                                        }
                                    }
                                    , adSize)
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    // A failure is only logged, so the anchored container keeps
                                    // whatever size it already had.
                                    System.out.println("HYBRID BANNER AD FAILED: " + adError.getMessage());
                                    DebugLog.log(getActivity(), "HYBRID AD AD FAILED: " + adError.getMessage());
                                }
                            })
                            .withAdManagerAdViewOptions(new AdManagerAdViewOptions.Builder().build())
                            .build();

            AdManagerAdRequest.Builder dfpAdRequest = new AdManagerAdRequest.Builder();
            // The anchored unit uses the "h" pos values, where the bottom banner uses the "a"
            // values.
            dfpAdRequest.addCustomTargeting("pos", isTablet ? "728h" : "320h");

            // kw and kv are added only when their lists are non-empty. The lists themselves must
            // not be null, since isEmpty is called on them directly.
            if (!keywordsTargeting.isEmpty()) {
                dfpAdRequest.addCustomTargeting("kw", keywordsTargeting);
            }

            if (!keywordValuesTargeting.isEmpty()) {
                dfpAdRequest.addCustomTargeting("kv", keywordValuesTargeting);
            }

            dfpAdRequest.setLocation(Analytics.getInstance(getActivity()).locationTargetingForDFP());
            dfpAdRequest.setContentUrl(Utility.buildBaseUrl(getActivity()));

            AdManagerAdRequest request = dfpAdRequest.build();
            adLoader.loadAd(request);
            // The custom targeting is printed after loadAd has already been called with the built
            // request.
            System.out.println("HYBRID BANNER AD CUSTOM TARGETING: " + request.getCustomTargeting());
        }
    }

    /*
    Mobile prestitial ad
     */

    public void showMobilePrestitial(String nativeContentJSTag){
        // Runs from an ad callback, so startActivity is attempted only while the fragment is
        // attached. The script reaches the activity under "nativeAdContent".
        if(isAdded()) {
            Intent mobilePrestitialIntent = new Intent(getActivity(), MobilePrestitialActivity.class);
            Bundle mobilePrestitialIntentExtras = new Bundle();
            mobilePrestitialIntentExtras.putString("nativeAdContent", nativeContentJSTag);
            mobilePrestitialIntent.putExtras(mobilePrestitialIntentExtras);
            startActivity(mobilePrestitialIntent);
        }
    }

    /*
               anchor unit functions
             */

    public void showAnchoredUnit(String nativeContentJSTag) {
        // The script tag is hosted in a child AnchoredUnitFragment, which gets the tag as an
        // argument and reports its size back through the callbacks.
        if(isAdded() && anchoredUnitView != null) {
            if (listView != null) {
                listViewTopPadding = listView.getPaddingTop();
            }

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            auFragment = new AnchoredUnitFragment();
            Bundle bundle = new Bundle();
            bundle.putString("nativeAdContent", nativeContentJSTag);
            auFragment.setArguments(bundle);
            // replace discards any child already in the container before adding the new one.
            ft.replace(R.id.anchoredUnitView, auFragment);
            // commitAllowingStateLoss lets the transaction go through even if the fragment's state
            // has already been saved.
            ft.commitAllowingStateLoss();

            // make anchored unit view small
            if (anchoredUnitView != null) {
                ViewGroup.LayoutParams params = anchoredUnitView.getLayoutParams();
                // The container is set to 1 pixel here. It gets its real height only when the
                // child calls adExpanded or adCollapsed.
                params.height = 1;
                anchoredUnitView.setLayoutParams(params);
            }
        }
    }

    // show hybrid ad unit function
    public void showAnchoredUnit(NativeAd nativeAd) {

        if (isAdded() && getActivity() != null) {
            if (anchoredUnitView != null) {
                // This depends on the inflater saved in onCreateView. The template is then moved
                // into the anchored container.
                View view = inflater.inflate(R.layout.native_ad_template, null);
                TemplateView nativeTemplate = (TemplateView) view.findViewById(R.id.native_template);
                nativeTemplate.setNativeAd(nativeAd);

                // Any earlier anchored ad or child view is cleared before the new one is added.
                anchoredUnitView.removeAllViews();
                if (listView != null) {
                    listViewTopPadding = listView.getPaddingTop();
                }

                RelativeLayout.LayoutParams nativeTemplateLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                nativeTemplateLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                nativeTemplateLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                anchoredUnitView.addView(nativeTemplate,nativeTemplateLayoutParams);

                ViewGroup.LayoutParams params = anchoredUnitView.getLayoutParams();
                double targetRatio = smallNativeTemplateHeight / smallNativeTemplateWidth;
                // The height is the container's current width times 91/355, truncated to an int.
                // For example, a width of 1080 gives 276.8, which becomes 276.
                params.height = (int)(anchoredUnitView.getWidth() * targetRatio);
                anchoredUnitView.setLayoutParams(params);
            }
        }
    }

    public void showAnchoredUnit(AdManagerAdView adManagerAdView) {
        if (isAdded()) {
            if (anchoredUnitView != null) {
                anchoredUnitView.removeAllViews();
                if (listView != null) {
                    listViewTopPadding = listView.getPaddingTop();
                }

                RelativeLayout.LayoutParams bannerAdLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                bannerAdLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                bannerAdLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // The banner delivered by the loader is placed directly into the container,
                // filling it.
                anchoredUnitView.addView(adManagerAdView, bannerAdLayoutParams);

                ViewGroup.LayoutParams params = anchoredUnitView.getLayoutParams();
                boolean isTablet = getResources().getBoolean(R.bool.isTablet);
                AdSize adSize = AdSize.BANNER;
                if (isTablet) {
                    adSize = AdSize.LEADERBOARD;
                }

                // The height is the ad size's dp height (50 for a banner, 90 for a leaderboard),
                // converted by Utility.pixelsFromDP.
                params.height = Utility.pixelsFromDP(getActivity(), adSize.getHeight());
                anchoredUnitView.setLayoutParams(params);
            }
        }
    }

    /**
     * Shrinks the container to 0, removes the child fragment if there is one, clears the views,
     * and resets the list's bottom padding to 0. It expects both the activity and anchoredUnitView
     * to be non-null.
     */
    public void anchoredUnitClosed() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // make anchored unit view small
                ViewGroup.LayoutParams params = anchoredUnitView.getLayoutParams();
                params.height = 0;
                anchoredUnitView.setLayoutParams(params);
                FragmentManager fragmentManager = getChildFragmentManager();
                if(auFragment != null) {
                    fragmentManager
                            .beginTransaction()
                            .remove(auFragment)
                            .commitAllowingStateLoss();
                }
                anchoredUnitView.removeAllViews();
                if (listView != null) {
                    listView.setPadding(0, listViewTopPadding, 0, 0);
                }
            }
        });
    }

    /**
     * The container height and the list's bottom padding are set to the same converted value, so
     * the list ends exactly where the collapsed ad starts.
     */
    public void anchoredUnitCollapsed(final int height) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = anchoredUnitView.getLayoutParams();
                params.height = Utility.pixelsFromDP(getActivity(), height);
                anchoredUnitView.setLayoutParams(params);

                if (listView != null) {
                    listView.setPadding(0, listViewTopPadding, 0, Utility.pixelsFromDP(getActivity(), height));
                }
            }
        });
    }

    /**
     * Works the same way as collapse: the container height and the list's bottom padding both come
     * from converting the reported height.
     */
    public void anchoredUnitExpanded(final int height) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = anchoredUnitView.getLayoutParams();
                params.height = Utility.pixelsFromDP(getActivity(), height);
                anchoredUnitView.setLayoutParams(params);

                if (listView != null) {
                    listView.setPadding(0, listViewTopPadding, 0, Utility.pixelsFromDP(getActivity(), height));
                }
            }
        });
    }

    @Override
    public void adClosed() {
        // Each callback method forwards straight to the matching method above, and each of those
        // does its work on the UI thread.
        anchoredUnitClosed();
    }

    @Override
    public void adCollapsed(int height) {
        anchoredUnitCollapsed(height);
    }

    @Override
    public void adExpanded(int height) {
        anchoredUnitExpanded(height);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
