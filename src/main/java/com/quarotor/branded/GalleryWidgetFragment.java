/*
 * Shows a swipeable photo gallery with one child page per photo, plus close, back and forward
 * buttons laid over it. onCreateView reads the photo list and mode flags from the arguments, sizes
 * the arrow overlay, installs the pager adapter, builds the pages and jumps to the requested page.
 * The adapter and loadGalleryViews share the fragments list, and getItem pairs each entry with the
 * photo at the same index, so the two lists must stay the same length. A configuration change or a
 * fullScreenMode toggle resizes the overlay and rebuilds the pages.
 */
package com.quarotor.branded;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GalleryPhoto;
import com.quarotor.branded.model.HackyViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GalleryWidgetFragment extends Fragment {

    // Data
    private ArrayList<GalleryPhoto> galleryPhotos = new ArrayList<>();

    // Views
    private View parentView;

    private FragmentStatePagerAdapter mPagerAdapter;
    private HackyViewPager mPager;
    /**
     * Replaced rather than cleared on each rebuild. getCount returns its size and getItem indexes
     * into it by pager position.
     */
    private List<Fragment> fragments = new Vector<>();

    private RelativeLayout arrowLayoutView;

    private ImageButton closeButton;
    private ImageButton backButton;
    private ImageButton forwardButton;

    private boolean isLandscape = false;
    /**
     * Set back to false whenever landscape is detected, so a toggle only has effect in portrait.
     */
    private boolean fullScreenMode = false;
    private boolean soloMode = false;

    /**
     * Offset added to the pager's current item, applied once by jumpToImage.
     */
    private int currentPage = 0;

    private LayoutInflater inflater;

    public GalleryWidgetFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;

        parentView =  inflater.inflate(R.layout.fragment_gallery_widget, container, false);

        // Orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            // Landscape always gets full display height in setupArrowView, so the full-screen flag
            // is cleared there.
            fullScreenMode = false;
        } else {
            isLandscape = false;
        }

        // GalleryPager
        mPager = (HackyViewPager) parentView.findViewById(R.id.pager);

        // Parse args
        final Bundle args = getArguments();
        if (args != null) {
            // These values override the orientation defaults above, so a fullScreenMode argument
            // can be true even in landscape. setupArrowView ignores the flag in landscape.
            if (args.containsKey("galleryPhotos"))
                galleryPhotos = (ArrayList<GalleryPhoto>)args.getSerializable("galleryPhotos");
            if (args.containsKey("fullScreenMode"))
                fullScreenMode = args.getBoolean("fullScreenMode");
            if (args.containsKey("soloMode"))
                soloMode = args.getBoolean("soloMode");
            if (args.containsKey("currentPage"))
                currentPage = args.getInt("currentPage");
        }

        // Arrows
        arrowLayoutView = (RelativeLayout) parentView.findViewById(R.id.arrowLayoutView);
        // Must run after the arguments are parsed because the overlay height depends on
        // fullScreenMode.
        setupArrowView();

        // Close Button
        closeButton = (ImageButton) parentView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Back Button
        backButton = (ImageButton) parentView.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollLeft();
            }
        });
        backButton.setColorFilter(Color.WHITE);

        // Forward Button
        forwardButton = (ImageButton) parentView.findViewById(R.id.forwardButton);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollRight();
            }
        });
        forwardButton.setColorFilter(Color.WHITE);

        // Solo mode
        if (soloMode) {
            // Solo mode only hides the arrows. The pager is still built from every photo.
            backButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
        }

        // The adapter must exist first. loadGalleryViews only notifies a non-null adapter, and the
        // adapter reports the new page count after that notify.
        setupGallery();
        loadGalleryViews();

        // Jump to current page
        jumpToImage();

        return parentView;
    }

    /**
     * Portrait without full screen uses two-thirds of the screen width: pixels are converted to
     * dp, truncated to an int and converted back. With 1080 px at density 3 that gives 360 dp,
     * then 240 dp, then 720 px. Landscape and full screen use the full display height. Nothing
     * changes when the overlay has no layout params.
     */
    private void setupArrowView() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = arrowLayoutView.getLayoutParams();
        if (params != null) {
            float scale = getResources().getDisplayMetrics().density;
            float dpWidth = displayMetrics.widthPixels/scale;
            if (!isLandscape) {
                if (fullScreenMode) {
                    params.height = displayMetrics.heightPixels;
                } else {
                    // 2:3 Ratio
                    int pixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) (dpWidth * 2) / 3, getResources().getDisplayMetrics());
                    params.height = pixelHeight;
                }
            } else {
                params.height = displayMetrics.heightPixels;
            }

            arrowLayoutView.setLayoutParams(params);
        }
    }

    // Setup
    private void determineImageLayout() {
        // getResources needs an attached host, so calls made after detaching stop here.
        if (!isAdded()) return;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            fullScreenMode = false;
        } else {
            isLandscape = false;
        }

        // Arrows
        setupArrowView();

        // Update Views
        loadGalleryViews();
    }

    /**
     * Called from outside this class. It flips full screen in portrait and does nothing in
     * landscape.
     */
    public void fullScreenMode() {
        if (isLandscape) return;

        if (!fullScreenMode) {
            fullScreenMode = true;
        } else {
            fullScreenMode = false;
        }
        determineImageLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        determineImageLayout();
    }

    /**
     * Assumes the host is MainActivity. The action bar is hidden while this screen is resumed, and
     * onPause shows it again.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).changeTitle(null);
        ((MainActivity)getActivity()).getSupportActionBar().hide();

        Analytics.getInstance(getActivity()).trackScreenWithName("Gallery Widget Screen", null);
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MainActivity)getActivity()).getSupportActionBar().show();
    }

    // Main
    private void setupGallery() {
        fragments = new Vector<>();

        // Pager
        mPagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int iPosition) {
                // Reuses the fragment stored for this position and gives it the photo at the same
                // index. It also passes the total count and the current mode flags as they are at
                // the time of the call.
                final Fragment currentFragment = fragments.get(iPosition);

                final GalleryPhoto galleryPhoto = galleryPhotos.get(iPosition);

                final Bundle args = new Bundle();
                args.putSerializable("galleryPhoto", galleryPhoto);
                args.putInt("count", galleryPhotos.size());
                args.putBoolean("fullScreenMode", fullScreenMode);
                args.putBoolean("soloMode", soloMode);
                currentFragment.setArguments(args);

                return currentFragment;
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public int getItemPosition(Object object) {
                // Returning POSITION_NONE makes the pager discard every existing page on
                // notifyDataSetChanged, so the freshly built fragments are shown.
                return POSITION_NONE;
            }
        };

        if (mPager.getAdapter() == null)
            mPager.setAdapter(mPagerAdapter);
    }

    private void loadGalleryViews() {
        // An empty photo list leaves the current pages and adapter as they were.
        if (galleryPhotos.size()> 0) {
            fragments = new Vector<>();

            // Add fragment
            for (int i = 0; i < galleryPhotos.size(); i++) {
                GalleryWidgetViewFragment galleryWidgetViewFragment = new GalleryWidgetViewFragment();
                fragments.add(galleryWidgetViewFragment);
            }

            // An exception from the refresh is printed and swallowed, so the pager keeps its old
            // pages.
            try {
                // Notify Pager
                if (mPagerAdapter != null)
                    mPagerAdapter.notifyDataSetChanged();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void jumpToImage() {
        // This is relative to the pager's current item, which is the first page on creation. For
        // example, currentPage 3 lands on item 3 with no animation.
        if (currentPage != 0)
            mPager.setCurrentItem(mPager.getCurrentItem() + currentPage, false);
    }

    // Left
    private void scrollLeft() {
        // Stops at the first page.
        if (mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        }
    }

    private void scrollRight() {
        // The upper bound comes from the photo count. With 5 photos it moves only while the
        // current item is below 4.
        if (mPager.getCurrentItem() < (galleryPhotos.size()-1)) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        }
    }

    private void close() {
        // Closing goes through the activity's back handling rather than removing this fragment
        // directly.
        getActivity().onBackPressed();
    }

    @Override
    public void onDestroyView() {
        // Drawables are released through the pager before it is nulled, because unbindDrawables
        // needs the pager view.
        super.onDestroyView();

        // Recycle all content views
        Utility.unbindDrawables(mPager);

        // Destroy all references
        parentView = null;
        mPager = null;
        mPagerAdapter = null;

        System.gc();
    }
}
