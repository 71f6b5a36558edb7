/*
 * Displays a content list for one URL using a cache-first approach: loadData first shows any
 * cached Vertical, then downloads from requestUrl when a refresh is forced, nothing is cached, or
 * the cached copy has expired. Both paths end in displayData, which picks the data, sets the
 * screen title, pads the list for the on-air bar, and pushes everything to VerticalAdapter through
 * reloadData. When isHome is set, home deep-link buttons are also read from Realm and refreshed by
 * download. Swipe-to-refresh forces a reload and re-imports ads, alerts, settings and saved
 * articles. The Realm opened in onAttach is closed and nulled in onDestroy, and late callbacks
 * check for that null.
 */
package com.quarotor.branded;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.VerticalAdapter;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Alert;
import com.quarotor.branded.model.AlertChannel;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.DeepLinkButton;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.OnAlertsDownloadCompleteListener;
import com.quarotor.branded.model.OnDeepLinkButtonDownloadCompleteListener;
import com.quarotor.branded.model.OnSavedArticlesDownloadCompleteListener;
import com.quarotor.branded.model.SavedArticle;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.Vertical;
import com.quarotor.branded.model.VolleySingleton;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.json.JSONObject;

public class VerticalFragment extends BrandedMobileAdFragment
{
    private View parentView;
    private LayoutInflater inflater;
    private VerticalAdapter mAdapter;
    private RealmResults<DeepLinkButton> deepLinkButtonData;
    /**
     * Height in dp of the listen-live bar; it is converted to pixels and used as the list's top
     * padding when on-air data exists.
     */
    private float listenLiveViewHeight = 38;
    private SwipeRefreshLayout refreshLayout;
    private Vertical vertical;
    private Realm realm;
    private Dialog progressSpinner;
    /**
     * Saved scroll state: index is the first visible row and top is its pixel offset from the
     * list's top padding. Both are captured in onPause and restored in onResume.
     */
    private int index;
    private int top;

    /**
     * These are set before the view is built: title overrides the screen title, isHome switches on
     * home behaviour, and requestUrl is both the download URL and the cache lookup key.
     */
    String title = "";
    boolean isHome = false;
    String requestUrl;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        parentView              = inflater.inflate(R.layout.fragment_vertical, container, false);
        listView                = (ListView) parentView.findViewById(R.id.listView);
        refreshLayout           = parentView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener()
                {
                    @Override
                    public void onRefresh()
                    {
                        refresh();
                    }
                }
        );
        // Created once per view; it is shown only while a download runs and is dismissed by either
        // response callback or by onDestroyView.
        progressSpinner = Utility.LoadingSpinner(getActivity());

        loadAds();

        listenLiveView = (FrameLayout)parentView.findViewById(R.id.listenLiveView);

        if(getActivity() != null){
            // onDestroyView does not clear mAdapter, so when the view is rebuilt for the same
            // fragment, the existing adapter and its data are reattached instead of recreated.
            if(mAdapter == null)
            {
                System.out.println("ADAPTER IS NULL");
                mAdapter = new VerticalAdapter(getActivity(), this, isHome);
            }
            listView.setAdapter(mAdapter);
            // The load is not forced, so a fresh cached copy avoids any network request.
            loadData(false);
        }

        return parentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(listView != null)
        {
            listView.setSelectionFromTop(index, top);
        }
    }

    @Override
    public void onPause()
    {
        if(listView != null)
        {
            index = listView.getFirstVisiblePosition();
            View topView = listView.getChildAt(0);
            // For example, a first child at y=-25 with no padding gives top=-25, and
            // setSelectionFromTop(index, -25) later restores the same partial scroll; an empty
            // list stores 0.
            top = (topView == null) ? 0 : (topView.getTop() - listView.getPaddingTop());
        }
        super.onPause();
    }

    private void loadData(Boolean forceDownload)
    {
        Vertical localData = CarbonHelper.getVertical(requestUrl);
        // The cache is shown even when a download follows, so stored content appears at once; with
        // no cache, vertical keeps its previous value.
        displayData(true, localData, null);

        // Example: with a cached copy that has not expired and forceDownload false, no request is
        // made.
        if(forceDownload || localData == null || CarbonHelper.isVerticalExpired(localData))
        {
            progressSpinner.show();

            BrandedJsonObjectRequest jsonObjectRequest = new BrandedJsonObjectRequest(getActivity(), Request.Method.GET, requestUrl, null,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            // The swipe indicator and spinner are stopped first, whatever
                            // displayData then does.
                            if(refreshLayout != null){
                                refreshLayout.setRefreshing(false);
                            }
                            if(progressSpinner != null && progressSpinner.isShowing())
                            {
                                progressSpinner.dismiss();
                            }

                            // Expired cached verticals are removed before the new response is
                            // parsed.
                            CarbonHelper.deleteExpiredVerticals();

                            displayData(false, null, response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            if(refreshLayout != null){
                                refreshLayout.setRefreshing(false);
                            }
                            if(progressSpinner != null && progressSpinner.isShowing())
                            {
                                progressSpinner.dismiss();
                            }

                            // An error that carries a response body is still treated as content:
                            // the body is decoded as UTF-8 JSON and displayed, while a body that
                            // is not valid JSON is dropped by the empty catch. Errors without a
                            // body only stop the indicators.
                            if(error != null && error.networkResponse != null && error.networkResponse.data != null){
                                try {
                                    String jsonString = new String(error.networkResponse.data,"utf-8");
                                    JSONObject response = new JSONObject(jsonString);

                                    CarbonHelper.deleteExpiredVerticals();

                                    displayData(false, null, response);

                                }catch (Exception ex){

                                }

                                VolleyLog.e("Error: ", error.getMessage());
                            }
                        }
                    });

            // Adding request to request queue
            VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsonObjectRequest);
        }
    }

    /**
     * useCache selects the source: true takes localData (ignored when null) and re-reads the home
     * deep-link buttons from Realm, while false parses data into a new Vertical for requestUrl.
     */
    private void displayData(boolean useCache, Vertical localData, final JSONObject data)
    {
        // a download that ends after the screen was destroyed has nothing to show
        if(realm == null)
        {
            return;
        }

        if(useCache)
        {
            if(localData != null)
            {
                vertical = localData;
            }
            // Only home buttons are selected, ordered by their order field ascending.
            deepLinkButtonData = realm.where(DeepLinkButton.class).equalTo("isHomeButton", true).sort("order", Sort.ASCENDING).findAll();
        }
        else
        {
            vertical = CarbonHelper.parseVertical(data, requestUrl, isHome, getActivity());
            // On the home screen the buttons are downloaded again after each network load, and the
            // callback re-queries them and refreshes the list.
            if(isHome)
            {
                DeepLinkButton.downloadAndImportDeepLinkButtons(new OnDeepLinkButtonDownloadCompleteListener()
                {
                    @Override
                    public void onDeepLinkButtonDownloadComplete()
                    {
                        // The download may finish after onDestroy has closed and nulled the Realm.
                        if(realm == null)
                        {
                            return;
                        }
                        deepLinkButtonData = realm.where(DeepLinkButton.class).equalTo("isHomeButton", true).sort("order", Sort.ASCENDING).findAll();
                        reloadData();
                    }
                });
            }
        }

        // Re-read on every display; a non-empty result adds the top padding below.
        onAirInfo = realm.where(OnAir.class).findAll();

        // The internal ads header is fetched only for a valid Realm-backed vertical and when ads
        // are not hidden app-wide.
        if(vertical != null && vertical.isValid() && !BrandedApplication.getContext().isAdsHidden())
        {
            CarbonHelper.getInternalAdsHeader(vertical.getInternalAdsHeaderUrl(), listView, getActivity(), this);
        }

        if(getActivity() != null){
            // Title choice: an explicit title wins, then a non-home screen uses the vertical's
            // non-empty title, and anything else passes null. For example, title "" with isHome
            // false and a vertical titled "News" shows "News".
            if(title != null && !title.isEmpty()){
                ((MainActivity)getActivity()).changeTitle(title);
            } else if(!isHome){
                if(vertical != null && vertical.isValid() && !vertical.getTitle().isEmpty()){
                    ((MainActivity)getActivity()).changeTitle(vertical.getTitle());
                } else {
                    ((MainActivity)getActivity()).changeTitle(null);
                }
            } else {
                ((MainActivity)getActivity()).changeTitle(null);
            }
        }

        reloadData();

        // The padding keeps the first row from sitting under the listen-live bar, and
        // clipToPadding false lets rows scroll through that area.
        if(onAirInfo != null && onAirInfo.size() > 0 && listView != null)
        {
            listView.setClipToPadding(false);
            listView.setPadding(0, Utility.pixelsFromDP(getActivity(), listenLiveViewHeight), 0, 0);
        }

        // Posted so it runs after the pending layout. It scrolls to the top only when no saved
        // position exists, so a position restored in onResume is not overridden.
        listenLiveView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(listView != null && index == 0 && top == 0)
                {
                    listView.scrollTo(0,0);
                }
            }
        });
    }

    private void reloadData()
    {
        // The listen-live controls are refreshed on every reload, including when no vertical is
        // available yet.
        setupListenLiveButton();
        setupListenLive();

        // With no cache and a download still pending, vertical is null and the adapter keeps its
        // previous contents.
        if(mAdapter != null && vertical != null)
        {
            mAdapter.setData(vertical, deepLinkButtonData);
            mAdapter.notifyDataSetChanged();
        }
    }

    void loadAds(){
        // The bottom banner path uses dfpPathSuffix, while the prestitial always uses the fixed
        // "mobile-prestitial" suffix.
        loadBottomBanner(Utility.buildDFPPath(dfpPathSuffix, getActivity()), parentView);
        loadMobilePrestitial(realm, Utility.buildDFPPath("mobile-prestitial", getActivity()));
    }

    private void refresh()
    {
        // Forced, so the network request runs even when the cache is fresh; its callbacks stop the
        // swipe indicator.
        loadData(true);
        loadAds();
        // These imports are not awaited and their completion callbacks do nothing, so the list is
        // not redrawn when they finish.
        AlertChannel.downloadAndImportAlertChannels();
        Setting.downloadAndImportSettings();
        Alert.downloadAndImportAlerts(new OnAlertsDownloadCompleteListener(){
            @Override
            public void onAlertsDownloadComplete()
            {

            }
        });
        SavedArticle.downloadAndImportSavedArticles(new OnSavedArticlesDownloadCompleteListener()
        {
            @Override
            public void onSavedArticlesDownloadComplete()
            {

            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Dismisses a spinner still showing from an unfinished download before its window goes
        // away.
        if(progressSpinner != null && progressSpinner.isShowing())
        {
            progressSpinner.dismiss();
        }
        Utility.unbindDrawables(listView);
        listView.setAdapter(null);
        refreshLayout.setOnRefreshListener(null);
        listView.setOnItemClickListener(null);
        parentView              = null;
        listView                = null;
        bottomBannerView        = null;

        System.gc();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Nulling realm makes displayData and the deep-link callback return early for downloads
        // that finish after this point.
        realm.close();
        realm = null;
    }
}
