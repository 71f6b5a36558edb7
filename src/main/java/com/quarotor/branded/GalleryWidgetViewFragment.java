/*
 * Shows one gallery photo as a page: a zoomable image, a count line, a caption, and an HTML block
 * holding the title and description, all filled from the arguments bundle. onCreateView reads the
 * orientation first and then the arguments, and derives isZoomable from both before wiring
 * gestures. The same flags pick which tap handler exists and, in loadData, the target image
 * height. loadData animates the image area to that height, and only when the animation ends does
 * it build the sized image URL and hand it to the image loader. Downward flings call the host
 * activity's back handling, and taps call fullScreenMode on the parent fragment, which the casts
 * require to be a GalleryWidgetFragment.
 */
package com.quarotor.branded;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GalleryPhoto;

public class GalleryWidgetViewFragment extends Fragment {

    // Data
    private GalleryPhoto galleryPhoto;
    /**
     * Total photo count, shown as the denominator of the count line; stays 0 when the argument is
     * absent.
     */
    private int count;
    /**
     * Built in onCreateView before loadData runs, so the animation-end callback always finds it
     * set.
     */
    private DisplayImageOptions options;

    // Views
    private View parentView;

    private RelativeLayout progressBarContainerView;

    private PhotoView imageView;

    private RelativeLayout imageFooterView;
    private TextView countTextView;
    private TextView captionTextView;
    private WebView webView;

    /**
     * isLandscape reflects the device orientation when the view is created; fullScreenMode and
     * soloMode come from arguments; isZoomable is derived from the first two.
     */
    private boolean isLandscape = false;
    private boolean fullScreenMode = false;
    private boolean isZoomable = true;

    /**
     * When true, tapping a zoomable photo does not ask the parent to toggle full screen.
     */
    private boolean soloMode = false;

    private LayoutInflater inflater;

    private String TAG = "GalleryWidget";

    public GalleryWidgetViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;

        parentView =  inflater.inflate(R.layout.fragment_gallery_widget_view, container, false);

        // Orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape resets fullScreenMode here, but a fullScreenMode argument read below still
            // overrides it.
            isLandscape = true;
            fullScreenMode = false;
        } else {
            isLandscape = false;
        }

        // Gather Arguments
        final Bundle args = getArguments();
        // Each key is read only if present, so missing keys keep their defaults: galleryPhoto
        // null, count 0, soloMode false, fullScreenMode as set above.
        if (args != null) {
            if (args.containsKey("galleryPhoto"))
                galleryPhoto = (GalleryPhoto)args.getSerializable("galleryPhoto");
            if (args.containsKey("count"))
                count = args.getInt("count");
            if (args.containsKey("fullScreenMode"))
                fullScreenMode = args.getBoolean("fullScreenMode");
            if (args.containsKey("soloMode"))
                soloMode = args.getBoolean("soloMode");
        }

        // Zoom is off only in portrait outside full screen, the compact layout where loadData
        // sizes the image as a 2:3 band.
        if (!isLandscape && !fullScreenMode) {
            isZoomable = false;
        } else {
            isZoomable = true;
        }

        // Top View
        progressBarContainerView = (RelativeLayout) parentView.findViewById(R.id.progressBarContainerView);

        // Image
        imageView = (PhotoView) parentView.findViewById(R.id.imageView);
        imageView.setZoomable(isZoomable);

        // Any fling that ends lower than it started triggers back, whatever its speed; it returns
        // true in every case, so the fling is always consumed.
        imageView.setOnSingleFlingListener(new OnSingleFlingListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1.getY() < e2.getY()){ //up to down
                    Log.d(TAG,"Up to Down swipe performed");
                    if (getActivity() != null)
                        getActivity().onBackPressed();
                }
                return true;
            }
        });

        // When zoomable, photo taps toggle full screen unless soloMode is set; otherwise the
        // container behind the image takes the click instead, regardless of soloMode.
        if (isZoomable) {
            imageView.setOnPhotoTapListener(new OnPhotoTapListener() {

                @Override
                public void onPhotoTap(ImageView view, float x, float y) {
                    if (!soloMode)
                        ((GalleryWidgetFragment) getParentFragment()).fullScreenMode();
                }
            });
        } else {
            // Marks the container clickable so it receives the click events wired below.
            progressBarContainerView.setClickable(true);
            progressBarContainerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GalleryWidgetFragment) getParentFragment()).fullScreenMode();
                }
            });
        }

        // Footer
        imageFooterView = (RelativeLayout) parentView.findViewById(R.id.imageFooterView);
        countTextView = (TextView) parentView.findViewById(R.id.countTextView);
        captionTextView = (TextView) parentView.findViewById(R.id.captionTextView);
        webView = (WebView) parentView.findViewById(R.id.webView);
        // Alpha 0 so the WebView paints no background of its own; the page's body style supplies
        // the dark color.
        webView.setBackgroundColor(Color.parseColor("#00000000"));
        // Links in the description are routed through webClient instead of loading inside the
        // WebView.
        webView.setWebViewClient(webClient);

        // Background gesture listener
        final GestureDetector mainViewGestureDetector = new GestureDetector(getActivity(), new MainViewSwipeGestureDetector());
        // Feeds every touch on the container to the detector, so flings and single taps there
        // reach MainViewSwipeGestureDetector in both zoom modes.
        View.OnTouchListener mainViewGestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mainViewGestureDetector.onTouchEvent(event);
            }
        };
        progressBarContainerView.setOnTouchListener(mainViewGestureListener);

        // Image Loader
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).build();

        // Draw Content
        loadData();

        return parentView;
    }

    // Gesture Detection
    class MainViewSwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {

            // Same downward check as the image's fling listener; the fling is consumed either way.
            if (e1.getY() < e2.getY()){ //up to down
                getActivity().onBackPressed();
            }

            return true;
        }

        /**
         * A single tap on the container asks the parent fragment to toggle full screen,
         * independent of soloMode and isZoomable.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            ((GalleryWidgetFragment)getParentFragment()).fullScreenMode();
            return true;
        }
    }

    /**
     * Intercepts navigation from the description HTML; every branch returns true, so the WebView
     * never loads the URL itself.
     */
    private WebViewClient webClient = new WebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Check for Phone and Email Link
            if (url.startsWith("tel:")) {
                // A tel: link opens the dialer with the number filled in rather than placing a
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                // A mailto: link opens an email composer through ACTION_SENDTO.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
            } else {
                // Any other URL goes to Utility.deepLink with the host cast to MainActivity, so
                // such links need this fragment hosted by MainActivity.
                Utility.deepLink(url, "", ((MainActivity) getActivity()), null);
            }
            return true;
        }
    };

    /**
     * Sizes the image area, then fills the count, caption and HTML; the image itself is requested
     * only after the resize animation ends.
     */
    private void loadData() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float scale = getResources().getDisplayMetrics().density;
        // Screen width in dp, e.g. 1080 px at density 3.0 gives 360 dp.
        float dpWidth = displayMetrics.widthPixels/scale;

        int height = 0;

        // Set height of image
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // With no layout params, no animation runs and no image is requested, though the text
        // content is still filled below.
        if (params != null) {
            if (!isLandscape && !fullScreenMode) {
                // 2:3 Ratio
                int pixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) (dpWidth * 2) / 3, getResources().getDisplayMetrics());
                height = pixelHeight;
            } else {
                // Landscape or full screen uses the full screen height in pixels.
                height = displayMetrics.heightPixels;
            }

            // Starts from the current height, so a later call resizes smoothly from whatever
            // height was last applied.
            ValueAnimator anim = ValueAnimator.ofInt(params.height, height);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    layoutParams.height = val;
                    imageView.setLayoutParams(layoutParams);
                    // The same params object is applied to the progress container, keeping it the
                    // same height as the image on every frame.
                    progressBarContainerView.setLayoutParams(layoutParams);
                }
            });
            anim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    String imageURL = null;

                    // Formulate image URL, constraining the height when needed
                    if ((galleryPhoto.isLandscape() && !fullScreenMode) || (!galleryPhoto.isLandscape() && fullScreenMode)) {
                        imageURL = galleryPhoto.getImageURL() + "?w=" + imageView.getWidth() + "&h=" + imageView.getHeight() + "&a=t&q=80&cc=000000";
                    } else {
                        imageURL = galleryPhoto.getImageURL() + "?w=" + imageView.getWidth() + "&a=t&q=80&cc=000000";
                    }

                    // Uses the measured view size from after the animation, and the memory and
                    // disk caching options built in onCreateView.
                    ImageLoader.getInstance().displayImage(imageURL, imageView, options);
                }
            });
            // The image request waits for these 200 ms to finish.
            anim.setDuration(200);
            anim.start();
        }

        // Show image count, caption, title and description
        countTextView.setText("Image " + (galleryPhoto.getIndex() + 1) + " of " + count);

        // A null caption leaves the caption view's existing text in place.
        if (galleryPhoto.getCaption() != null)
            captionTextView.setText(galleryPhoto.getCaption());

        String append = "";
        // The header locks the viewport scale and styles the page as white text on a dark
        // background with a muted link color.
        append += "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'><style type='text/css'>a { color: #3b6489; text-decoration: none; } body { color: white; background: #111; font-family: \"Roboto\", \"Helvetica Neue\", Arial, Helvetica, Geneva, sans-serif; font-size: 85%; padding: 15px; }</style></head><body>";
        if(galleryPhoto.getTitle() != null) {
            // Title and description are inserted as-is, so any markup in them renders as HTML.
            append += "<h2>" + galleryPhoto.getTitle() + "</h2>";
        }

        if(galleryPhoto.getDescription() != null) {
            append += galleryPhoto.getDescription();
        }

        append += "</body></html>";
        // Loaded with a null base URL; any link the user taps in it is handled by webClient.
        webView.loadDataWithBaseURL(null, append, "text/html; charset=utf-8", "utf8", null);
    }
}
