/*
 * Lists coupons from the local Realm store in two groups, those the user has claimed and those
 * still open to claim, and opens a tapped coupon's landing page through a deep link. One Realm
 * instance, opened in onAttach and closed in onDestroy, serves every query, so loading and clicks
 * must happen between those two calls. Fresh data is downloaded in two steps, landings first and
 * then scavenger hunt challenges, and only then is the list rebuilt. onResume also rebuilds the
 * list from whatever is already stored, so stored coupons appear before a download ends. A coupon
 * tied to a scavenger hunt challenge prompts the user to play that challenge instead of opening.
 */
package com.quarotor.branded;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.LandingCouponsAdapter;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.helper.WebService;
import com.quarotor.branded.model.Landing;
import com.quarotor.branded.model.LandingCouponClaimed;
import com.quarotor.branded.model.OnLandingDownloadCompleteListener;
import com.quarotor.branded.model.OnScavengerHuntChallengesDownloadCompleteListener;
import com.quarotor.branded.model.ScavengerHuntChallenge;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LandingCouponsFragment extends BrandedFragment {

    private static final String analyticsScreenClass = "Coupons Screen";

    private View parentView;
    private StickyListHeadersListView listView;
    private LandingCouponsAdapter mAdapter;
    private Dialog progress_spinner;
    /**
     * Set only after both downloads finish while the fragment is added. It outlives view
     * recreation, so later onCreateView calls skip the download; if the fragment was detached when
     * the download ended, it stays false and the next view downloads again.
     */
    private boolean downloadedData = false;

    private Realm realm;
    /**
     * Both lists are replaced on each loadData and handed to the adapter. The click handler
     * indexes them by list position, with claimed entries counted first.
     */
    private ArrayList<LandingCouponClaimed> claimedCoupons;
    private ArrayList<Landing> availableCoupons;

    public void onAttach (Context mainActivity) {
        super.onAttach(mainActivity);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_landing_coupons, container, false);

        listView = (StickyListHeadersListView) parentView.findViewById(R.id.listView);

        AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int pos, long id) {

                System.out.println(pos);
                // Positions count claimed rows first, then available ones. When nothing is
                // claimed, the handler assumes one extra leading row and shifts by one, so pos 1
                // maps to available index 0. With 2 claimed coupons, pos 1 opens claimed index 1
                // and pos 3 opens available index 3 - 2 = 1.
                int adjustedPosition = pos;

                if (claimedCoupons.size() == 0) adjustedPosition = pos - 1;

                if (claimedCoupons != null && claimedCoupons.size() > 0 && pos < claimedCoupons.size() && claimedCoupons.get(pos) != null) {
                    LandingCouponClaimed landingCouponClaimed = claimedCoupons.get(pos);
                    // A claimed entry whose backing object is no longer valid is skipped.
                    // Otherwise its landing is looked up by the same objectId to get the title and
                    // id for the deep link.
                    if (landingCouponClaimed.isValid()) {
                        Landing landing = realm.where(Landing.class).equalTo("objectId", landingCouponClaimed.getObjectId()).findFirst();
                        String landingTitle = landing.getLandingTitle();
                        String landingURL = "app://landing/" + landing.getObjectId();

                        MainActivity mainActivity = (MainActivity) getActivity();
                        Utility.deepLink(landingURL, landingTitle, mainActivity, realm);
                    }
                } else if (availableCoupons != null && availableCoupons.size() > 0 && (adjustedPosition - claimedCoupons.size()) < availableCoupons.size() && availableCoupons.get(adjustedPosition - claimedCoupons.size()) != null) {
                    Landing landing = availableCoupons.get(adjustedPosition - claimedCoupons.size());
                    // A coupon linked to a challenge is not opened. The user is told to play that
                    // challenge first.
                    if (scavengerHuntChallengeTitleForCoupon(landing.getObjectId()) != null) {
                        showAlertForScavengerHunt(scavengerHuntChallengeTitleForCoupon(landing.getObjectId()));
                    } else {
                        String landingTitle = landing.getLandingTitle();
                        String landingURL = "app://landing/" + landing.getObjectId();

                        MainActivity mainActivity = (MainActivity) getActivity();
                        Utility.deepLink(landingURL, landingTitle, mainActivity, realm);
                    }
                }
            }
        };

        listView.setOnItemClickListener(mMessageClickedHandler);

        mAdapter = new LandingCouponsAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setEmptyView(parentView.findViewById(R.id.emptyElement));

        // Created for each view. downloadData shows it, and the final download callback dismisses
        // it.
        progress_spinner = Utility.LoadingSpinner(getActivity());

        if (!downloadedData) {
            downloadData();
        }

        return parentView;
    }

    public void onResume() {
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.changeTitle("Coupons");

        loadData();

        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.COMMERCE, analyticsScreenClass, null, null, null, getActivity());
    }

    private void downloadData() {
        // The two imports run in sequence: challenges are fetched only after landings finish, and
        // the list is rebuilt only after both. That way the challenge check on click sees both
        // sets of data.
        progress_spinner.show();
        WebService.getInstance(getActivity()).downloadAndImportLanding(new OnLandingDownloadCompleteListener() {
            @Override
            public void onLandingDownloadComplete() {
                WebService.getInstance(getActivity()).downloadAndImportScavengerHuntChallenges(new OnScavengerHuntChallengesDownloadCompleteListener() {
                    @Override
                    public void onScavengerHuntChallengesDownloadComplete() {
                        // The callback can arrive after the fragment has left its activity.
                        // isAdded keeps it from touching the spinner, the adapter or the flag in
                        // that case.
                        if (isAdded()) {
                            if (progress_spinner.isShowing()) {
                                progress_spinner.dismiss();
                            }

                            loadData();

                            downloadedData = true;
                        }
                    }
                });
            }
        });
    }

    private void loadData() {
        claimedCoupons = new ArrayList<LandingCouponClaimed>();
        RealmResults<LandingCouponClaimed> claimedReults = realm.where(LandingCouponClaimed.class).findAll();
        // Claimed coupons are ordered by expirationDate, earliest first.
        RealmResults<LandingCouponClaimed> sortedClaimedResults = claimedReults.sort(new String[]{"expirationDate"}, new Sort[]{Sort.ASCENDING});
        claimedCoupons.addAll(sortedClaimedResults);

        availableCoupons = new ArrayList<Landing>();
        // Only landings whose landingURL equals the coupon link are candidates. They are ordered
        // by couponEndDate ascending and then filtered through couponAvailable.
        RealmResults<Landing> sortedAvailableCouponsResults = realm.where(Landing.class).equalTo("landingURL", "app://coupon").findAll().sort(new String[]{"couponEndDate"}, new Sort[]{Sort.ASCENDING});
        for (int k = 0; k < sortedAvailableCouponsResults.size(); k++) {
            Landing landing = sortedAvailableCouponsResults.get(k);
            if (couponAvailable(landing)) {
                availableCoupons.add(landing);
            }
        }

        mAdapter.setData(claimedCoupons, availableCoupons, realm);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when four things hold: no claim record shares the coupon's objectId, its
     * start date has passed, its end date is still ahead, and it either has coupons remaining or
     * is unlimited. A live coupon with 0 remaining that is not unlimited returns false, and so
     * does any coupon already claimed.
     */
    private boolean couponAvailable(Landing landing) {
        boolean claimed = true;

        RealmResults<LandingCouponClaimed> landingCouponsClaimed = realm.where(LandingCouponClaimed.class).equalTo("objectId", landing.getObjectId()).findAll();
        if (landingCouponsClaimed.size() == 0) {
            claimed = false;
        }

        boolean available = false;
        Date start = landing.getCouponStartDate();
        Date end = landing.getCouponEndDate();
        if (start.before(new Date()) && end.after(new Date()) && (landing.getCouponsRemaining() > 0 || landing.isCouponsUnlimited())) {
            available = true;
        }

        return (!claimed && available);
    }

    private String scavengerHuntChallengeTitleForCoupon(String landingObjectId) {
        // Returns the title of the first challenge whose landingId matches, or null when there is
        // none. The caller treats null as meaning no challenge.
        RealmResults<ScavengerHuntChallenge> scavengerHuntChallenges = realm.where(ScavengerHuntChallenge.class).equalTo("landingId", landingObjectId).findAll();
        if (scavengerHuntChallenges.size() > 0) {
            ScavengerHuntChallenge scavengerHuntChallenge = scavengerHuntChallenges.first();
            return scavengerHuntChallenge.getChallengeTitle();
        }
        return null;
    }

    private void showAlertForScavengerHunt(String challengeTitle) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Scavenger Hunt")
                .setMessage("Play the " + challengeTitle + " challenge to earn this coupon.")
                .setPositiveButton("Play", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Play opens the scavenger hunt section, while Cancel only dismisses the
                        // dialog.
                        MainActivity mainActivity = (MainActivity) getActivity();
                        Utility.deepLink("app://scavengerhunt", "", mainActivity, realm);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Left empty, so nothing is written to the state bundle for this fragment, not even by the
     * superclass.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references and the click listener so the destroyed view tree is not held.
        // The Realm stays open, because a new view may be created before onDestroy.
        Utility.unbindDrawables(listView);
        listView.setOnItemClickListener(null);
        parentView = null;
        listView = null;
        mAdapter = null;
        System.gc();
    }

    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
