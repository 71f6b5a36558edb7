/*
 * Shows the topics stored in Realm, sorted by name, and opens a CategoryFragment for the tapped
 * topic with a URL built from its type and slug. On each resume, loadData shows the cached rows
 * and then decides whether to refetch. When online, it records the current time in
 * SharedPreferences and downloads if no time is stored yet, if the stored time is more than 150
 * seconds away, or if no rows are cached. A successful download replaces the stored topics with
 * the response's "sections" array, refreshes the adapter and calls setupListenLive. The Realm
 * instance opened in onAttach is shared by every method and closed in onDestroy.
 */
package com.quarotor.branded;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.CategoryTopicsAdapter;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.CategoryTopic;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.VolleySingleton;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryTopicsFragment extends BrandedFragment {
	
	/**
	 * Screen name passed to both analytics calls in onResume.
	 */
	private final static String analyticsScreenClass = "Category Topics Screen";
	private Realm realm;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView listView;
	private Dialog progress_spinner;
    private CategoryTopicsAdapter mAdapter;
    private View parentView; 
    private RealmResults<CategoryTopic> categoryTopics;
	/**
	 * Window in seconds within which a recorded fetch time suppresses a new download, provided
	 * cached rows exist.
	 */
	int contentCacheTimeInSeconds = 150;
	/**
	 * SharedPreferences key holding the epoch-millisecond time at which the last download was
	 * started.
	 */
	private String categoryTopicsString = "categoryTopics";
	/**
	 * Appended to the base URL, followed by "?" and today's date.
	 */
	private final String categoryTopicsEndpoint = "/topics-list/";

	@Override
	public void onAttach(Context activity) {
	    super.onAttach(activity);
	    // Every query and transaction in the fragment runs on this one instance, which stays open
	    // until onDestroy.
	    realm = Realm.getDefaultInstance();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        super.onCreateView(inflater, container, savedInstanceState);      
        parentView = inflater.inflate(R.layout.fragment_category_topics, container, false);
        listenLiveView = (FrameLayout) parentView.findViewById(R.id.listenLiveView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) parentView.findViewById(R.id.activity_main_swipe_refresh_layout);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This method performs the actual data-refresh operation.
                // The method calls setRefreshing(false) when it's finished.
                downloadData();
            }
        });

        // Shown when a download starts and dismissed in each response callback that runs to
        // completion.
        progress_spinner = Utility.LoadingSpinner(getActivity());

        listView = (ListView) parentView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            	// The position indexes the same sorted results that were handed to the adapter, so
            	// a tap maps to the row the user sees.
            	if (categoryTopics != null && categoryTopics.get(position) != null) {
	            	CategoryTopic topic = categoryTopics.get(position);
	
	            	// A topic deleted by a later download is no longer valid, so the tap is
	            	// ignored rather than reading a removed row.
	            	if (topic.isValid()) {
		            	CategoryFragment fragment = new CategoryFragment();
		            	Bundle arguments = new Bundle();
		
		            	String urlString = "";
		            	urlString = Utility.buildBaseUrl(getActivity());
		            	
	                    String urlSubPath = "";
		            	// The type is stored as an enum ordinal; a topic with a slug of "news" and
		            	// the CATEGORY type gives the base URL + "/category/news/". If the type
		            	// matches neither branch, the sub path stays empty.
		            	if (topic.getTopicType() == CategoryTopic.TopicType.CATEGORY.ordinal()) {
	                        urlSubPath = "category";
		            	}
		            	else if (topic.getTopicType() == CategoryTopic.TopicType.TAGS.ordinal()) {
	                        urlSubPath = "tags";
		            	}
	
	            		urlString += "/" + urlSubPath + "/" + topic.getSlug();
	            		
                        // Guarantees a trailing slash, so ".../tags/sports" becomes
                        // ".../tags/sports/".
                        if (!urlString.endsWith("/")) {
                            urlString += "/";
                        }
	
		            	arguments.putString("requestURLString", urlString);
		            	// Html.fromHtml decodes entities in the stored name, so "Arts &amp; Music"
		            	// becomes "Arts & Music" in the title.
		            	arguments.putString("title", Html.fromHtml(topic.getName()).toString());
		            	fragment.setArguments(arguments);
		
		            	((MainActivity)getActivity()).changeFragment(fragment);
	            	}
            	}
            }
        });

        mAdapter = new CategoryTopicsAdapter(getActivity());        
        listView.setAdapter(mAdapter);

        // The ListView shows this view whenever the adapter has no rows.
        listView.setEmptyView(parentView.findViewById(R.id.emptyElement));
        
        return parentView;
	}
	
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).changeTitle("Topics");
        
        loadData();

        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
		Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.ARCHIVE, analyticsScreenClass, null, null, null, getActivity());
	}

    
    private void loadData() {
	    // Refreshes the onAirInfo field, which is inherited, from Realm on every load.
	    onAirInfo = realm.where(OnAir.class).findAll();

        categoryTopics = realm.where(CategoryTopic.class).findAll();
        // The same name ordering is reapplied after each download, so click positions keep
        // matching the displayed list.
        categoryTopics = categoryTopics.sort(new String[] {"name"},new Sort[] {Sort.ASCENDING});
        // Cached rows are shown first, so the list is filled even while a download is pending.
        if (mAdapter != null && categoryTopics != null) {
    	   	mAdapter.setData(categoryTopics);        	
        	mAdapter.notifyDataSetChanged();     
        }
        
        if (Utility.isOnline(getActivity()) == true) {
	        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
	        if (sharedPreferences.contains(categoryTopicsString)) {
		        Date timeLastLoaded = new Date(sharedPreferences.getLong(categoryTopicsString, 0));
		        Date currentTime = new Date();
		        
		        // Math.abs treats a stored time in the future like one in the past. For example, a
		        // stored time of 1,000,000 ms and a current time of 1,100,000 ms give 100 seconds,
		        // which is inside the 150-second window, so no download happens if rows exist.
		        long difference = Math.abs(timeLastLoaded.getTime() - currentTime.getTime());
		        long         seconds = difference / 1000;
		        // An empty cache forces a download even inside the window.
		        if (seconds <= contentCacheTimeInSeconds && categoryTopics.size() != 0) {
			        if (mAdapter != null && categoryTopics != null) {
			    	   	mAdapter.setData(categoryTopics);        	
			        	mAdapter.notifyDataSetChanged();     
			        }
        			setupListenLive();

		        }
		        else {
					// The timestamp is written before the request is sent, so a download that
					// fails still starts a new 150-second window.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putLong(categoryTopicsString, new Date().getTime());
					editor.commit();
					
	        		downloadData();
		        }
	        }
	        else {
				// No fetch time is stored yet, so a download always happens here.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putLong(categoryTopicsString, new Date().getTime());
				editor.commit();

	        	downloadData();
	        }
        }
        else {
	        // Offline, only the cached rows are shown and no timestamp is written.
	        if (mAdapter != null && categoryTopics != null) {
		    	mAdapter.setData(categoryTopics);        	
	        	mAdapter.notifyDataSetChanged();   
    	    }

        	setupListenLive();
        }
    }
	
	private void downloadData() {
		progress_spinner.show();
        // Appending today's date makes the URL change once per day, while requests made on the
        // same day stay identical.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

        String urlString = "";
        urlString = Utility.buildBaseUrl(getActivity()) + categoryTopicsEndpoint + "?" + sdf.format(new Date());
		BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest(getActivity(), Request.Method.GET, urlString, null, new Response.Listener<JSONObject>() {
	
		    @Override
		    public void onResponse(JSONObject response) {
	        	// realm is null after onDestroy, so a response that arrives once the fragment is
	        	// destroyed is dropped without touching Realm or the views.
	        	if (realm != null)
	        	{
		         	if (mSwipeRefreshLayout != null) {
		        		mSwipeRefreshLayout.setRefreshing(false);
		           	}
		
		    		try {
		    			// Without a "sections" key, the stored topics are left as they are and the
		    			// cached list is shown again.
		    			if (response.has("sections")) {
		    				JSONArray topicsArray = response.getJSONArray("sections");
			    			// The old topics are deleted in their own committed transaction before
			    			// any new one is created.
			    			realm.beginTransaction();
			            	realm.where(CategoryTopic.class).findAll().deleteAllFromRealm();
			            	realm.commitTransaction();
			            	
				            for (int j = 0; j < topicsArray.length(); j++) {
					             JSONObject topicObject = topicsArray.getJSONObject(j);
					             
				            	// Each topic is created and filled inside its own transaction;
				            	// fields missing from the JSON object are left unset.
				            	realm.beginTransaction();
					            final CategoryTopic topic = realm.createObject(CategoryTopic.class);    
				            	
					            if (topicObject.has("name")) {
						            String name = topicObject.getString("name");
						            topic.setName(name);
					            }
					            
					            if (topicObject.has("slug")) {
						            String slug = topicObject.getString("slug");
						            topic.setSlug(slug);
					            }
					            
					            if (topicObject.has("count")) {
						            int count = topicObject.getInt("count");
						            topic.setCount(count);
					            }
		            	
					            if (topicObject.has("taxonomy")) {
						            String taxonomy = topicObject.getString("taxonomy");
						            // Only "category" and "post_tag" map to a topic type; any
						            // other taxonomy leaves the type as created.
						            if (taxonomy.equals("category")) {
						            	topic.setTopicType(CategoryTopic.TopicType.CATEGORY.ordinal());
						            }
						            else if (taxonomy.equals("post_tag")) {
						            	topic.setTopicType(CategoryTopic.TopicType.TAGS.ordinal());			    
						            }
					            }
			    	            realm.commitTransaction();
			    	            
						        // Re-queried after each commit, so the adapter receives the sorted
						        // set that includes every topic written so far.
						        categoryTopics = realm.where(CategoryTopic.class).findAll();
						        categoryTopics = categoryTopics.sort(new String[] {"name"},new Sort[] {Sort.ASCENDING});
				            }
		    			}
	
    	            	if (mAdapter != null) {
    	   	            	mAdapter.setData(categoryTopics);        	
    	   	            	mAdapter.notifyDataSetChanged();        	
    	            	}
    	            	
       					setupListenLive();

		    		} catch (JSONException e) {
		    			// On malformed JSON, the list shows whichever topics were stored before
		    			// the error.
		    			e.printStackTrace();
	
    	            	if (mAdapter != null && categoryTopics != null) {
    	   	            	mAdapter.setData(categoryTopics);        	
    	   	            	mAdapter.notifyDataSetChanged();        		    	            	
    	            	}
    	
    					setupListenLive();
		    		}
		    		progress_spinner.dismiss();
		        }
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		    	if (mSwipeRefreshLayout != null) {
            		mSwipeRefreshLayout.setRefreshing(false);
            	}

		    	// A failure leaves the stored topics and the recorded fetch time unchanged, so the
		    	// cached rows stay on screen.
		    	VolleyLog.e("Error: ", error.getMessage());

            	if (mAdapter != null && categoryTopics != null) {
   	            	mAdapter.setData(categoryTopics);        	
   	            	mAdapter.notifyDataSetChanged();    
            	}

            	setupListenLive();

		    	System.out.println(error);
		    	progress_spinner.dismiss();
		        }
		});
	
	    // The request runs asynchronously, and one of the listeners above fires when it finishes.
	    VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
	}

	/**
	 * The empty body writes nothing to the saved state and does not call super.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the drawables in the list's views; the fields nulled below are rebuilt by the
		// next onCreateView.
		Utility.unbindDrawables(listView);
        listView.setOnItemClickListener(null);
        
        parentView = null;
        listView = null;
        mAdapter = null;
        System.gc();
	}
	
	@Override
	public void onDestroy()  {
		super.onDestroy();
        // Closes the instance opened in onAttach; setting realm to null lets a late onResponse
        // detect that the fragment is destroyed.
        realm.close();
        realm = null;
	}
}
