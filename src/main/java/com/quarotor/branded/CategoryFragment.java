/*
 * A category screen built on VerticalFragment: onCreateView marks the screen as non-home, sets the
 * ad path suffix, and takes the request URL and title from the fragment arguments before the
 * superclass builds the view. onResume then reports a screen view, picking the videos or archive
 * type from that URL, before calling the superclass.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.CarbonHelper;

public class CategoryFragment extends VerticalFragment {
    /**
     * categories endpoints
     */
    public static final String newsEndpoint = "/branded-app-news/";
    public static final String videosEndpoint = "/branded-app-videos/";
    public static final String musicEndpoint = "/branded-app-music/";

    private static final String analyticsCategoryScreenClass = "Category Screen";
    private static final String analyticsVideosScreenClass = "Featured Videos Screen";

    public CategoryFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView so these values are in place while the superclass builds
        // the view.
        this.isHome = false;
        this.dfpPathSuffix = "categories";

        Bundle arguments = getArguments();
        // Without arguments, requestUrl and title keep whatever values they already hold.
        if (arguments != null) {
            requestUrl = arguments.getString("requestURLString", null);
            title = arguments.getString("title", null);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        // The same URL decides both the screen name and the Firebase screen type.
        if (CarbonHelper.isPageVideos(requestUrl)) {
            Analytics.getInstance(getActivity()).trackScreenWithName(analyticsVideosScreenClass, null);
            Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.VIDEO,
                    analyticsVideosScreenClass, requestUrl, null, null, getActivity());
        } else {
            Analytics.getInstance(getActivity()).trackScreenWithName(analyticsCategoryScreenClass, null);
            Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.ARCHIVE,
                    analyticsCategoryScreenClass, requestUrl, null, null, getActivity());
        }
        super.onResume();
    }
}
