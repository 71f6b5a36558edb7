/*
 * Shows a server-described article in one WebView and keeps appending further articles as the
 * reader nears the bottom, with the page markup built here from the article's JSON pod content.
 * onCreateView downloads the first article URL. Its response is parsed into an Article, with the
 * nextUrls list passed to the parser, and the page document is loaded from it. Each later download
 * prefetches one article, which loadMoreArticles appends through injected script. Scroll callbacks
 * map the scroll position to an article index and page number through recorded content offsets,
 * which drive analytics and anchored-ad refreshes. Custom link schemes and a JavaScript bridge
 * route page events back into the app.
 */
package com.quarotor.branded;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.PanoActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.DebugLog;
import com.quarotor.branded.model.GalleryPhoto;
import com.quarotor.branded.model.NextArticle;
import com.quarotor.branded.model.ObservableWebView;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.OnSavedArticlesDownloadCompleteListener;
import com.quarotor.branded.model.SavedArticle;
import com.quarotor.branded.model.VolleySingleton;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds all reading-session state in fields shared by the Volley callbacks, the scroll listener
 * and the HTML builders. Volley delivers its listeners on the main thread, so these run in order
 * there. The WebAppInterface methods are the exception: they are called from page scripts, and the
 * two that touch views post their work back to the UI thread.
 */
public class ArticleFragment extends BrandedMobileAdFragment {

    /**
     * Pending callback of the chooser path used on Lollipop and later. The WebView expects it to
     * receive exactly one value, a result or null. onShowFileChooser and onActivityResult both
     * answer it before dropping it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request codes that tell onActivityResult which chooser path is answering: 100 for the
     * Uri-array callback, 1 for the single-Uri callback stored in mUploadMessage.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 1;

    /**
     * Keeps page scrolling vertical-only by editing touch events before the WebView sees them.
     */
    public class WebViewTouchListener implements View.OnTouchListener {
        /**
         * X position of the last ACTION_DOWN. Later events of the same gesture are pinned to it.
         */
        private float downX;

        @Override
        public boolean onTouch(View view, MotionEvent motion) {
            // A gesture with two or more pointers is consumed here by returning true, so pinch
            // gestures never reach the WebView.
            if ( motion.getPointerCount() > 1 ) {
                return true;
            }

            // For a single pointer, move, up and cancel events are rewritten to the stored down X,
            // so only vertical motion survives. Returning false hands the altered event on to the
            // WebView. Example: a down at x=120 followed by a move to (300, 500) is delivered as
            // (120, 500).
            switch ( motion.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    // Save X coordinate of ACTION_DOWN
                    downX = motion.getX();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_MOVE:
                    // Restore X coordinate
                    motion.setLocation(downX, motion.getY());
                    break;
            }

            return false;
        }
    }

    /**
     * Serves page file inputs by opening a system picker, and shows full-screen custom views such
     * as video players on top of the article layout.
     */
    private class MyWebChromeClient extends WebChromeClient {
        /**
         * Full-size params shared by the black container and the custom view placed inside it.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        /**
         * Same behaviour as the one-argument form; only the chooser title differs.
         */
        protected void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        /**
         * Same as above, with the three-argument signature.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            startActivityForResult(
                    Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (uploadMessage != null) {
                // Answering the old callback with null ends its pending request before it is
                // replaced.
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            // Kept until onActivityResult delivers the picked files for REQUEST_SELECT_FILE.
            uploadMessage = filePathCallback;

            // createIntent builds a picker from the page's accept settings. If no app can handle
            // it, the callback is dropped and false is returned, which leaves the callback to the
            // WebView's default handling instead of this fragment.
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                uploadMessage = null;
                Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                // The newly offered view is released through its own callback, so only one custom
                // view is shown at a time.
                callback.onCustomViewHidden();
                return;
            }

            // The container is laid over the contentView RelativeLayout found in parentView. Its
            // black background hides the article behind the full-screen view.
            mContentView = (RelativeLayout) parentView.findViewById(R.id.contentView);
            mCustomViewContainer = new FrameLayout(getActivity());
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            // mCustomView doubles as the flag for an active full-screen view. It is checked here,
            // in onHideCustomView and in onStop.
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            mContentView.addView(mCustomViewContainer);
        }

        @Override
        public void onHideCustomView() {
            // Returning early when nothing is shown lets both onStop and the WebView call this
            // without double work.
            if (mCustomView == null)
                return;

            // The steps run in reverse of onShowCustomView: detach the view, clear the flag, hide
            // the container, notify the WebView through the stored callback, then remove the
            // container from the content layout.
            mCustomView.setVisibility(View.GONE);

            // Remove custom view
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();

            mContentView.removeView(mCustomViewContainer);
        }
    }
    /**
     * Callback for the single-Uri chooser path. It is answered, with null on cancel, in the
     * pre-Lollipop branch of onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Kept so onStop can force an open full-screen view closed.
     */
    private MyWebChromeClient mWebChromeClient = null;

    /**
     * Root view, inflated only once. Later onCreateView calls return it unchanged, so the WebView
     * and its appended articles survive the fragment being re-shown. onDestroy clears it.
     */
    private View parentView;
    private View mCustomView;
    public static final String newsletterEndpoint = "/newsletter";
    public static final String weatherEndpoint = "/weather/";
    public static final String trafficEndpoint = "/traffic/";
    /**
     * Widget script bundles. They are protocol-relative, so they take their scheme from the base
     * URL passed to loadDataWithBaseURL in loadBaseHTML.
     */
    private static final String gravityFormJSURL = "//media-cdn.example/public/dist/gravity/prod.bundle.js";
    private static final String easyEntryJSURL = "//media-cdn.example/public/dist/easyentry/prod.bundle.js";
    private static final String sweepsJSURL = "//media-cdn.example/public/dist/sweeps/prod.bundle.js";
    private static final String podcastPlayerJSURL = "//media-cdn.example/public/dist/podcastplayer/prod.bundle.js";
    private static final String theBeetReviewJSURL = "//media-cdn.example/public/dist/thebeetreview/prod.bundle.js";
    private static final String newsletterJSURL = "//media-cdn.example/public/dist/newsletter/prod.bundle.js";
    private static final String reactJSURL = "//media-cdn.example/public/dist/external/ReactProd.dll.js";
    /**
     * Site-relative stylesheet paths. loadBaseHTML prefixes each with the carbon URL prefix and
     * the domain, and appends the build hash as v.
     */
    private static final String gravityFormCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/singlepostgravityform/base";
    private static final String easyEntryCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/singleposteasyentry/base";
    private static final String sweepsCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/singlepostsocialsweeps/base";
    private static final String podcastPlayerCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/podcastplayer/base";
    private static final String newsletterCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/newsletter/base";
    private static final String theBeetReviewCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/singlepostthebeetreview/base";
    /**
     * Poll vote endpoint. voteMediaPoll appends it to the host of the voted article's URL.
     */
    private static final String mediaPollURL = "/rest/carbon/api/poll/votenow";
    /**
     * Shared stylesheet; loadBaseHTML adds a daily date parameter to it.
     */
    private static final String cssURL = "https://app-assets.example/global/css/style.css";
    private static final String customCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/customcss/base&useCustomCss=yes";
    private static final String formFadeCSSURL = "/styles/mobile/base.css?styleBase=external&styleFile=components/fade/base";
    /**
     * Generic position names used in pos targeting: mid-article slots get the first name, all
     * other slot types the second.
     */
    private static final String additionalDFPTargetingFirst = "inarticleapp320";
    private static final String additionalDFPTargetingSecond = "midapp320";
    private static final String additionalDFPTargetingBottom = "'articleapp320'";
    private static final String prodBundleID = "com.quarotor.branded";
    private static final String releaseBundleID = "com.quarotor.branded.release";
    private static final String theBeetBundleID = "com.thebeet";
    /**
     * Placeholder src for lazily loaded images. The page's init() replaces it with the image's
     * data-src value.
     */
    private static final String loadingImageURL = "https://app-assets.example/global/icons/loading@3x.png";
    private static final String slideshowIconURL = "https://app-assets.example/global/icons/slideshowIcon@3x.png";
    private static final String slideshowImageURL = "https://app-assets.example/global/icons/slideshow@3x.png";
    private static final String panoIconURL = "https://app-assets.example/global/icons/panoIcon@3x.png";
    /**
     * Added to URLs opened outside the app: the open-in-browser button and sponsor links.
     */
    private static final String externalParam = "?external=yes";
    private static final AdSize normalRevealAdSize = new AdSize(320, 480);
    private static final AdSize smallRevealAdSize = new AdSize(300, 250);
    private static final String analyticsScreenClass = "Article Screen";
    /**
     * In list galleries an ad follows every third photo, that is after zero-based photo indexes 2,
     * 5, 8 and so on.
     */
    private static final int galleryAdFrequency = 3;

    /**
     * URL of the most recent download. Every downloadArticle call overwrites it, so once
     * prefetching starts it no longer names the first article.
     */
    private String requestURLString = "";
    /**
     * Build hash read from the first article's response options. It is added as v= to stylesheet
     * and widget script URLs.
     */
    private String gitHash = "";
    private Article currentArticle;
    /**
     * Placeholder page. It is loaded with the app assets folder as base, so its relative
     * loading.gif resolves to an asset.
     */
    private String loadingHTML = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0' /></head><body><p style='text-align: center;'><img style='width: 100%;' src='loading.gif' /></p></body></html>";
    /**
     * Link color for the generated CSS, in #rrggbb form once onCreateView strips the alpha byte.
     */
    private String linkColor = "";
    /**
     * Date string that changes the shared stylesheet URL once per day.
     */
    private String cssCacheBusting = "";
    /**
     * Host of the first article's URL. It is used as the base for site stylesheets and for the
     * document itself.
     */
    private String domain = "";
    private ObservableWebView webView;
    private ImageButton shareButton;
    private ImageButton saveArticleButton;
    private ImageButton openInBrowserButton;
    /**
     * Set from the loadingSavedArticle argument, which must equal 1. onCreateView resets it after
     * copying the saved article.
     */
    private boolean loadingSavedArticle = false;
    /**
     * Upper-cases article titles when the uppercase_fonts resource is true.
     */
    private boolean uppercaseFonts = false;
    /**
     * Set by downloadArticle's connectivity check. generateHTMLForArticle reads it to choose the
     * offline heading.
     */
    private boolean hasInternet = true;
    /**
     * imageHeight holds density-independent pixels for use in HTML sizes. imageWidth holds raw
     * screen pixels and is used in image resize parameters.
     */
    private int imageHeight = 0;
    private int imageWidth = 0;
    /**
     * Every downloaded article, in arrival order. Index 0 is the first article, and index i
     * matches the i-th block on the page.
     */
    private ArrayList<Article> articles = new ArrayList<Article>();
    /**
     * Follow-on article links. The first article and each appended article prefetch from this list
     * in order.
     */
    private ArrayList<NextArticle> nextUrls = new ArrayList<NextArticle>();
    /**
     * Scroll position at which each article on the page begins, in screen pixels. Entry 0 is
     * always 0 and entry i pairs with articles.get(i).
     */
    private ArrayList<Integer> articleContentOffsets = new ArrayList<>();
    /**
     * Count of articles placed on the page, 0 for the first. It is also the suffix of per-article
     * script variables and element ids, so it must already be incremented before the next
     * article's HTML is generated.
     */
    private int articleIndex = 0;
    /**
     * Article currently in view. It stays -1 until the reader scrolls past offset 0; share, save
     * and the browser button then treat it as 0.
     */
    private int currentArticleIndex = -1;
    /**
     * Page of the current article last reported. The value -1 forces the next calculation to count
     * as a change.
     */
    private int currentArticlePage = -1;
    /**
     * Index in nextUrls of the article last requested for prefetch. The first response requests
     * index 0, and each append requests the following one.
     */
    private int nextUrlIndex = 0;
    /**
     * Counts form widgets across all articles, so their container ids such as gravity-1 and
     * newsletter-2 never repeat within the page.
     */
    private int formIndex = 0;
    /**
     * Starts true so nothing is appended before the first response arrives. loadMoreArticles sets
     * it, and only the response listener of downloadArticle clears it.
     */
    private boolean downloading = true;
    /**
     * True while the document is loading. loadMoreArticles does not append while it is set.
     */
    private boolean webViewLoading = true;
    /**
     * Once the next-article card is added, addArticleHTML stops recording article offsets.
     */
    private boolean nextArticleLinkAdded = false;
    /**
     * Copied from the last appended article. Once it is true, loadMoreArticles returns early for
     * the rest of the session.
     */
    private boolean disableInfiniteScroll = false;
    /**
     * Each flag records that a widget's script tag is already on the page, so later articles do
     * not emit it again. onRefresh clears them all because it rebuilds the page.
     */
    private boolean loadedGravityForm = false;
    private boolean loadedEasyEntry = false;
    private boolean loadedFacebook = false;
    private boolean loadedTheBeetReview = false;
    private boolean loadedPodcastPlayer = false;
    private boolean loadedSweeps = false;
    private boolean loadedYouTube = false;
    /**
     * Makes sure a failed first download opens the web screen only once.
     */
    private boolean closing = false;
    /**
     * A reveal ad goes after each article whose articleIndex is a multiple of this value: 0, 2, 4
     * and so on.
     */
    private int revealAdRefresh = 2;
    /**
     * Height handed to generateCSS. loadBaseHTML reduces it by the page's top and bottom padding.
     */
    private int revealAdEmptyDivHeight = 640;
    /**
     * Distance from the content end, in CSS pixels and scaled by the WebView scale, at which the
     * next article is appended.
     */
    private static final int loadNextArticleHeightTrigger = 400;
    /**
     * First article URL. It is set once and used for the screen-type check, the save-state
     * fallback and the host of every next URL.
     */
    private String initialArticleURL = "";
    /**
     * Opened in onAttach and closed in onDestroy. It serves the Article, SavedArticle and OnAir
     * queries and is passed on to deep links.
     */
    private Realm realm;
    private LayoutInflater inflater;
    private RelativeLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private SwipeRefreshLayout mySwipeRefreshLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Opened here rather than in onCreateView, so it exists before any view work and stays
        // open across view recreation until onDestroy.
        realm = Realm.getDefaultInstance(); // obtain a Realm instance

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated and wired only when no cached parentView exists.
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        if ( parentView == null ) {
            this.inflater = inflater;
            parentView = inflater.inflate(R.layout.fragment_article, container, false);

            // The URL argument is used only while requestURLString is still empty.
            Bundle bundle = getArguments();
            if ( null != bundle ){
                if ( bundle.containsKey("requestURLString") && requestURLString.isEmpty() ) {
                    requestURLString = bundle.getString("requestURLString", null);
                }

                if ( bundle.containsKey("loadingSavedArticle") ) {
                    if (bundle.getInt("loadingSavedArticle") == 1) {
                        loadingSavedArticle = true;
                    }
                }
            }

            if ( initialArticleURL.isEmpty() ) {
                // Runs only once per fragment instance. The Article table is cleared before
                // loadSavedArticle below, so the copy made there is kept.
                initialArticleURL = requestURLString;

                // delete any previous articles from the in-article flow
                realm.beginTransaction();
                RealmResults<Article> results = realm.where(Article.class).findAll();
                results.deleteAllFromRealm();
                realm.commitTransaction();
            }

            // Copies the matching saved article into the Article table, then resets the flag so
            // the copy is not repeated.
            if (loadingSavedArticle) {
                loadSavedArticle();
                System.out.println("*** LOADED SAVED ARTICLE");
                loadingSavedArticle = false;
            }

            // listenLiveView is used by setupListenLive and by loadBaseHTML to subtract the
            // listen-live bar from the usable height.
            listenLiveView = (FrameLayout) parentView.findViewById(R.id.listenLiveView);
            setupListenLive();

            webView = (ObservableWebView) parentView.findViewById(R.id.webView);

            shareButton = (ImageButton) parentView.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share();
                }
            });

            saveArticleButton = (ImageButton) parentView.findViewById(R.id.saveArticleButton);
            saveArticleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveArticle();
                }
            });

            openInBrowserButton = (ImageButton) parentView.findViewById(R.id.openInBrowserButton);
            openInBrowserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps once the index has passed the end of the list. The value -1,
                    // meaning nothing scrolled yet, is treated as the first article.
                    if ( isAdded() && currentArticleIndex < articles.size() ) {
                        if ( currentArticleIndex == -1 ) {
                            currentArticleIndex = 0;
                        }

                        try {
                            Article article = articles.get(currentArticleIndex);

                            // Opens the article's URL with the external=yes parameter. A failure,
                            // such as no activity to handle it, is only logged.
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(article.getUrl() + externalParam));
                            startActivity(viewIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // The date string goes into the shared stylesheet URL, so that file is requested again
            // at most once per day.
            cssCacheBusting = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            // replace #ff with # for the webview
            linkColor = getResources().getString(R.color.article_link_color);
            // Example: a resource value of #ff0066cc becomes #0066cc, a form CSS accepts.
            linkColor = linkColor.replace("#ff", "#");

            // The first article's host is the base for site stylesheets and for the document
            // loaded into the WebView.
            Uri baseURL = Uri.parse(initialArticleURL);
            if ( baseURL.getHost() != null ) {
                domain = baseURL.getHost();
            }

            // Must run before loadContent, because the offline branch of downloadArticle writes
            // straight into the WebView.
            setupWebView();

            loadContent();

            // Read after loadContent, but used only when the asynchronous response builds the
            // article header.
            uppercaseFonts = getResources().getBoolean(R.bool.uppercase_fonts);

            // Offset 0 marks the start of the first article. determineArticleInView pairs each
            // offset with the article at the same index.
            if ( articleContentOffsets.size() == 0 ) {
                articleContentOffsets.add(0);
            }

            mySwipeRefreshLayout = (SwipeRefreshLayout)parentView.findViewById(R.id.swipe_refresh_layout);
            mySwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Clearing the flags lets the rebuilt page emit each widget's script
                            // again.
                            loadedGravityForm = false;
                            loadedEasyEntry = false;
                            loadedFacebook = false;
                            loadedTheBeetReview = false;
                            loadedPodcastPlayer = false;
                            loadedSweeps = false;
                            loadedYouTube = false;

                            // Reloads the first article from the network. The refresh spinner is
                            // hidden at once, not when the download finishes.
                            loadContent();
                            mySwipeRefreshLayout.setRefreshing(false);
                        }
                    }

            );
        }

        return parentView;
    }

    @Override
    public void onResume() {
        // The host activity must be a MainActivity, because its title is reset on every resume.
        super.onResume();
        ((MainActivity)getActivity()).changeTitle(null);
        // Forwards the fragment's lifecycle to the WebView so its timers and media pause and
        // resume with the screen.
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Configures the WebView once per inflated view: clients, settings, the script bridge and the
     * scroll and touch listeners. It then shows the placeholder page until the first article
     * arrives.
     */
    private void setupWebView() {
        mWebChromeClient = new MyWebChromeClient();
        // Children may draw outside the padding; nothing is clipped.
        webView.setClipToPadding(false);
        webView.setClipChildren(false);
        // webClient routes every link click to app handlers. MyWebChromeClient handles file
        // uploads and full-screen views.
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(mWebChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, HTTP resources inside pages are blocked.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Form data, history and cache are wiped each time the WebView is set up, so nothing from
        // an earlier article session is reused.
        webView.clearFormData();
        webView.clearHistory();
        webView.clearCache(true);

        // Page scripts get storage (app cache, database, DOM storage) and file and content access.
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);

        // Exposed to page scripts as window.Android. The YouTube state handler written by
        // generateHTMLForYouTube calls it by that name.
        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

        webView.setHorizontalScrollBarEnabled(false);
        webView.setOnScrollChangeListener(new ObservableWebView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(WebView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Content height is in CSS pixels, so it is multiplied by the scale and floored to
                // compare with scroll positions in screen pixels.
                float webViewContentHeight = (int) Math.floor((webView.getContentHeight() * webView.getScale()));
                int webViewViewHeight = webView.getMeasuredHeight();

                // The article index must be updated before the page number, because the page
                // calculation uses the offset of that article.
                determineArticleInView(scrollY);

                determinePageNumberOfArticleInView(scrollY);

                // checking for distance from the bottom of the view verses the bottom of the webview
                loadMoreArticles(scrollY, webViewViewHeight, (int)webViewContentHeight);
            }
        });
        // Pins horizontal touch movement; see WebViewTouchListener.
        webView.setOnTouchListener(new WebViewTouchListener());

        // Registers the WebView with the Mobile Ads SDK, since ad slots are rendered inside its
        // pages.
        MobileAds.registerWebView(webView);
        // The placeholder stays until loadBaseHTML or the offline branch replaces it.
        webView.loadDataWithBaseURL("file:///android_asset/", loadingHTML, "text/html", "utf-8", "");

    }

    /**
     * Walks the offsets from last to first and takes the first one the scroll position exceeds.
     * Example: offsets [0, 3000, 6500] and scrollY 4000 select index 1. The test is strict, so
     * scrollY 0 matches nothing and currentArticleIndex stays -1 until the reader scrolls.
     * articleChanged fires only when the index changes.
     */
    private void determineArticleInView(int scrollY) {
        for (int i = articleContentOffsets.size() - 1; i >= 0; i--) {
            int offset = articleContentOffsets.get(i);

            // the scroll position is within an article's boundaries
            if (scrollY > offset) {
                if (currentArticleIndex != i) {
                    currentArticleIndex = i;
                    System.out.println("you are on article index " + currentArticleIndex);
                    articleChanged();
                }
                break;
            }
        }
    }

    /**
     * Splits the current article into page-sized bands and reports band changes. Every third band
     * it may refresh the anchored ad.
     */
    private void determinePageNumberOfArticleInView(int scrollY) {
        // Does nothing while no article is in view, or when the index is not yet backed by a
        // downloaded article.
        if (currentArticleIndex >= 0 && currentArticleIndex < articles.size()) {
            // x px from article 0's start to article n's start, then y px to below the end of article n's first page, then for each successive page, 1000px increments (or the number of pixels that fit on the device's screen
            int currentOffset = articleContentOffsets.get(currentArticleIndex);
            // Scroll distance measured from the start of the current article.
            int currentArticleScrollY = scrollY - currentOffset;

            double pageHeight = webView.getScale() * 1000.0; // 1000px is an approximation for how tall the content is on each page (this varies depending on images, etc)

            if (webView.getMeasuredHeight() > pageHeight) { // use the webview height when it is taller than a page
                pageHeight = webView.getMeasuredHeight();
            }

            // Example: scale 2 gives pageHeight 2000. At scrollY 7500 inside an article starting
            // at 3000, 4500 / 2000 truncates to 2, so the page is 3.
            int page = (int) (currentArticleScrollY / pageHeight) + 1;

            // A change of page reports analytics. On pages 3, 6, 9 and so on, the anchored ad is
            // refreshed when at least one more page of content remains.
            if (currentArticlePage != page) {
                currentArticlePage = page;
                articlePageChanged();

                // every 3rd page, check if there is another page and refresh the anchored ad
                if (currentArticlePage % 3 == 0) {
                    // The height runs from the current article's start to the end of the whole
                    // document, so it includes articles appended after it. Example: scaled content
                    // 15000, pageHeight 2000 and offset 3000 give 10000. On page 3 the remainder
                    // is 10000 - 6000 = 4000, at least one page, so the refresh happens.
                    double totalArticleHeight = (int) Math.floor((webView.getContentHeight() * webView.getScale())) - pageHeight; // subtracting the height of a page from the total since the first page is missing from the webview html
                    totalArticleHeight -= currentOffset;
                    System.out.println("CURRENT ARTICLE HEIGHT: " + totalArticleHeight);

                    double remainingHeight = totalArticleHeight - (currentArticlePage * pageHeight);
                    System.out.println("CURRENT ARTICLE HEIGHT REMAINING: " + remainingHeight);

                    if (remainingHeight >= pageHeight) {
                        this.refreshAnchoredUnit(articles.get(currentArticleIndex));
                    }
                }
            }
        }
    }

    /**
     * Reports a scroll-into-article view and refreshes the save icon for that article's URL. It
     * then reloads the anchored ad with the article's targeting.
     */
    private void articleChanged() {
        if (currentArticleIndex >= 0 && currentArticleIndex < articles.size()) {
            Article article = articles.get(currentArticleIndex);
            Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, Analytics.getInstance(getActivity()).getArticleUrl(article));
            Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.ARTICLE, analyticsScreenClass, Analytics.getInstance(getActivity()).getArticleUrl(article), Analytics.ArticleViewType.SCROLL_NEW, article, getActivity());

            updateSaveArticleButton();

            // Resetting the page to -1 makes the next page calculation count page 1 of the new
            // article as a change.
            currentArticlePage = -1;
            this.refreshAnchoredUnit(article);
        }
    }

    /**
     * Collects the kw and genre values of adPageSettings.attrs into one keyword list and the kv
     * values into another. It then reloads the native anchored unit and the prestitial. Missing
     * keys leave the lists empty, while settings that are not valid JSON skip both loads. isValid
     * skips an Article that Realm no longer backs.
     */
    private void refreshAnchoredUnit(Article article) {
        if (article != null && article.isValid()) {
            ArrayList<String> kws = new ArrayList<>();
            ArrayList<String> kvs = new ArrayList<>();

            try {
                JSONObject settingsJSON = new JSONObject(article.getDfpAdSettings());
                if (settingsJSON.has("adPageSettings")) {
                    JSONObject adPageSettings = settingsJSON.getJSONObject("adPageSettings");

                    if (adPageSettings.has("attrs")) {
                        JSONObject attrsJSON = adPageSettings.getJSONObject("attrs");

                        if (attrsJSON.has("kw")) {
                            JSONArray kwArray = attrsJSON.getJSONArray("kw");

                            for (int i = 0; i < kwArray.length(); i++) {
                                kws.add(kwArray.getString(i));
                            }
                        }

                        if (attrsJSON.has("genre")) {
                            JSONArray genreArray = attrsJSON.getJSONArray("genre");

                            for (int i = 0; i < genreArray.length(); i++) {
                                kws.add(genreArray.getString(i));
                            }
                        }

                        if (attrsJSON.has("kv")) {
                            JSONArray kvArray = attrsJSON.getJSONArray("kv");

                            for (int i = 0; i < kvArray.length(); i++) {
                                kvs.add(kvArray.getString(i));
                            }
                        }
                    }
                }

                // loadAnchoredUnit and loadMobilePrestitial run only after all three key arrays
                // are read without a JSON error.
                loadAnchoredUnit(parentView, "articles", kws, kvs);
                loadMobilePrestitial(realm, Utility.buildDFPPath("mobile-prestitial", getActivity()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records a page-depth view for the article in view. It is called only from
     * determinePageNumberOfArticleInView when the page number changes.
     */
    private void articlePageChanged() {
        System.out.println("YOU ARE CURRENTLY ON PAGE " + currentArticlePage + " OF ARTICLE INDEX: " + currentArticleIndex);

        if (currentArticleIndex >= 0 && currentArticleIndex < articles.size()) {
            Article article = articles.get(currentArticleIndex);
            Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.ARTICLE, analyticsScreenClass, Analytics.getInstance(getActivity()).getArticleUrl(article), Analytics.ArticleViewType.SCROLL_ARTICLE, article, getActivity());
        }
    }

    /**
     * Runs on every scroll event and appends the next prefetched article when the bottom of the
     * view comes within 400 scaled pixels of the content end. Example: scale 2.625 gives 1050 px.
     * With a 2000 px view and 20000 px of content, it fires once scrollY reaches 16950.
     */
    private void loadMoreArticles(int scrollY, int webViewViewHeight, int webViewContentHeight) {
        if (scrollY + webViewViewHeight >= webViewContentHeight - (webView.getScale() * loadNextArticleHeightTrigger)) {
            System.out.println("DOWNLOADING: " + downloading);
            System.out.println("WEB VIEW LOADING: " + webViewLoading);
            System.out.println("ARTICLE INDEX: " + articleIndex);
            System.out.println("ARTICLES SIZE: " + articles.size());
            System.out.println("NEXT URLS SIZE: " + nextUrls.size());

            // Only one append runs at a time. An outstanding download, a page still loading, or an
            // article that disabled infinite scroll stops it here.
            if (downloading || webViewLoading || disableInfiniteScroll) {
                return;
            }

            // downloading is set here and cleared only in the response listener of
            // downloadArticle. If no request is started below, later bottom hits return early.
            downloading = true;
            System.out.println("bottom reached");
            // articleIndex moves forward before any markup is built, so the new article's ids and
            // script variables use the new index.
            articleIndex++;

            // Appends only an article that is already downloaded. When articleIndex reaches
            // nextUrls.size(), the follow-on card is shown instead. Example: with two next URLs,
            // the first is appended at index 1. At index 2 the card linking to the last next URL
            // is added, although that article was prefetched.
            if (articleIndex < articles.size() && articleIndex != nextUrls.size()) {
                Article article = articles.get(articleIndex);

                // Sets a page-level articleIndex variable before the article markup, which uses
                // the same index, is injected.
                String script = "articleIndex = '" + articleIndex + "';";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, null);
                } else {
                    webView.loadUrl("javascript:" + script);
                }

                // Injecting through script starts no page load, so this 1-second timer clears the
                // flag instead of onPageFinished.
                webViewLoading = true;
                addArticleHTML(generateHTMLForArticle(article));

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        webViewLoading = false;
                    }
                }, 1000);

                // The new article decides whether scrolling continues after it.
                disableInfiniteScroll = article.isDisableInfiniteScroll();

                if (!disableInfiniteScroll) {
                    // download the next url, if there is one
                    nextUrlIndex++;
                    // nextUrlIndex advances even when it passes the end of the list; nothing is
                    // then requested. Next URLs are paths resolved against the first article's
                    // host.
                    if (!nextUrls.isEmpty() && nextUrlIndex < nextUrls.size()) {
                        NextArticle nextArticle = nextUrls.get(nextUrlIndex);
                        String nextArticleURL = nextArticle.getUrl();
                        Uri baseURL = Uri.parse(initialArticleURL);
                        if (baseURL.getHost() != null) {
                            downloadArticle(getResources().getString(R.string.carbon_url_prefix) + baseURL.getHost() + nextArticleURL);
                        }
                    }
                }
            } else if (articleIndex == nextUrls.size()) {
                // Reached once every next URL has been used. downloading stays set afterwards, so
                // no further appends happen.
                addNextArticleHTML();
            }
        }
    }

    /**
     * Records where the article about to be appended will count as in view. The value is the
     * current content height minus one view height, the largest scrollY before the append.
     * Example: 12000 px of content and an 1800 px view give 10200, so the new article counts as
     * current as soon as its top enters the bottom of the screen.
     */
    private void saveArticleOffset() {
        float webViewContentHeight = (int) Math.floor((webView.getContentHeight() * webView.getScale()));
        int webViewViewHeight = webView.getMeasuredHeight();

        int contentHeight = (int) (webViewContentHeight - webViewViewHeight);

        articleContentOffsets.add(contentHeight);
        System.out.println("cumulative article content height is: " + contentHeight);
    }

    // COPY SAVED ARTICLE TO MAIN ARTICLE TABLE
    private void loadSavedArticle() {
        // Looks up the saved copy by requestURLString, which at this point still holds the URL
        // from the arguments. Only the first match is copied; without a match nothing is written.
        RealmResults<SavedArticle> results =
                realm.where(SavedArticle.class)
                        .equalTo("url", requestURLString)
                        .findAll();
        if (results.size() > 0) {
            System.out.println("*** COPYING FROM SAVED ARTICLE TO REGULAR ARTICLE TABLE");
            SavedArticle currentSavedArticle = results.first();

            // createObject must run inside a write transaction, so the copy is wrapped in one.
            realm.beginTransaction();
            Article newArticle = realm.createObject(Article.class);
            newArticle.setTitle(currentSavedArticle.getTitle());
            newArticle.setDate(currentSavedArticle.getDate());
            newArticle.setDateGMT(currentSavedArticle.getDateGMT());
            newArticle.setUrl(currentSavedArticle.getUrl());
            newArticle.setId(currentSavedArticle.getId());
            newArticle.setPodContent(currentSavedArticle.getPodContent());
            newArticle.setPodHeader(currentSavedArticle.getPodHeader());
            newArticle.setPodHeaderType(currentSavedArticle.getPodHeaderType());
            newArticle.setThumbnail(currentSavedArticle.getThumbnail());
            newArticle.setCaption(currentSavedArticle.getCaption());
            newArticle.setDfpAdSettings(currentSavedArticle.getDfpAdSettings());
            newArticle.setZergnetId(currentSavedArticle.getZergnetId());
            newArticle.setCrossPostAttribution(currentSavedArticle.getCrossPostAttribution());
            newArticle.setSponsors(currentSavedArticle.getSponsors());
            newArticle.setPodFooter(currentSavedArticle.getPodFooter());
            newArticle.setFacebookAppId(currentSavedArticle.getFacebookAppId());
            newArticle.setAuthors(currentSavedArticle.getAuthors());
            newArticle.setDisableInfiniteScroll(currentSavedArticle.isDisableInfiniteScroll());
            newArticle.setDisableInArticleAdApp(currentSavedArticle.isDisableInArticleAdApp());

            realm.commitTransaction();
        }
    }

    private void loadContent() {
        // Loads the on-air rows already stored in Realm so the listen-live bar can be set up
        // before the network answers. The first response later replaces onAirInfo with freshly
        // parsed data.
        onAirInfo = realm.where(OnAir.class).findAll();

        setupListenLive();

        // Always restarts from the first article URL, whether called from onCreateView or from a
        // pull-to-refresh.
        downloadArticle(initialArticleURL);
    }

    /**
     * Fetches one article as JSON. For the first URL, the response also decides whether this
     * screen is kept and builds the page. Any other URL is only parsed into the articles list for
     * a later append. When the device is offline, no request is made and the no-connection page is
     * shown.
     */
    private void downloadArticle(final String articleURL) {
        // requestURLString follows the last requested URL, first or prefetched.
        requestURLString = articleURL;

        if ( Utility.isOnline(getActivity()) ) {
            hasInternet = true;
            System.out.println("downloading " + articleURL);

            // Volley delivers both listeners on the main thread, so they may touch fields and
            // views directly.
            BrandedJsonObjectRequest req = new BrandedJsonObjectRequest(getActivity(), Request.Method.GET, articleURL, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Cleared before parsing, so a bad body still lets loadMoreArticles go on.
                    downloading = false;

                    // A response that arrives after the fragment is detached, or with no Realm, is
                    // discarded.
                    if ( null != realm && isAdded() ) {
                        try {
                            boolean isFirstArticle = false;
                            boolean isValidScreen = true;

                            // The screen type is checked only for the first article. get_single
                            // and get_page render here. get_external, and any other method, close
                            // this screen and open the web screen, with a different boolean
                            // passed. get_single_ts_template opens the category screen. A missing
                            // method also opens the web screen, and a response without options is
                            // kept.
                            if (articleURL.equals(initialArticleURL)) {
                                isFirstArticle = true;

                                if ( response.has("options") ) {
                                    JSONObject optionsObject = response.getJSONObject("options");

                                    if ( optionsObject.has("method") ) {
                                        String method = optionsObject.getString("method");

                                        if ( method.equals("get_single") || method.equals("get_page") ) {
                                            isValidScreen = true;
                                        } else {
                                            isValidScreen = false;

                                            if ( method.equals("get_external") ) {
                                                Utility.closeScreenAndOpenWebScreen(articleURL, (MainActivity)getActivity(), true);
                                            } else if ( method.equals("get_single_ts_template") ) {
                                                Utility.closeScreenAndOpenCategoryScreen(articleURL, (MainActivity)getActivity());
                                            } else {
                                                Utility.closeScreenAndOpenWebScreen(articleURL, (MainActivity)getActivity(), false);
                                            }
                                        }
                                    } else {
                                        isValidScreen = false;
                                        Utility.closeScreenAndOpenWebScreen(articleURL, (MainActivity)getActivity(), false);
                                    }

                                    // The build hash must be set before loadBaseHTML, which builds
                                    // stylesheet and script URLs from it.
                                    if ( optionsObject.has("gitHash") ) {
                                        gitHash = optionsObject.getString("gitHash");
                                    }
                                }
                            }

                            if ( isValidScreen ) {
                                // Articles are appended in arrival order. The first article always
                                // lands at index 0, because it is the only request made before its
                                // response.
                                Article article = CarbonHelper.parseArticle(response, isFirstArticle, nextUrls, getActivity());

                                articles.add(article);

                                if (isFirstArticle) {
                                    // Only the first article refreshes on-air data, the
                                    // listen-live bar and the save icon, and builds the whole
                                    // page.
                                    onAirInfo = CarbonHelper.parseOnAirInfo(response, realm);

                                    currentArticle = article;

                                    setupListenLive();

                                    updateSaveArticleButton();

                                    loadBaseHTML(article);

                                    // The flag is also cleared one second later, independently of
                                    // onPageFinished.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            webViewLoading = false;
                                        }
                                    }, 1000);

                                    // download the next article, starting with the first item of the nextUrls array
                                    if (!nextUrls.isEmpty()) {
                                        NextArticle nextArticle = nextUrls.get(0);

                                        String nextArticleURL = nextArticle.getUrl();

                                        // nextUrls[0] becomes articles[1] when its response
                                        // arrives. downloading is set again because this prefetch
                                        // is now outstanding.
                                        if (nextArticleURL != null) {
                                            Uri baseURL = Uri.parse(initialArticleURL);

                                            if (baseURL.getHost() != null) {
                                                downloading = true;
                                                downloadArticle(getResources().getString(R.string.carbon_url_prefix) + baseURL.getHost() + nextArticleURL);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A parse error on the first article falls back to the web screen. For
                            // a prefetched article it is only logged.
                            e.printStackTrace();
                            System.out.println("JSON is nil");

                            if (articleURL.equals(initialArticleURL)) {
                                Utility.closeScreenAndOpenWebScreen(articleURL, (MainActivity)getActivity(), false);
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors for prefetched articles are only logged. Only the first article's
                    // failure can close the screen.
                    if ( isAdded() ) {
                        if (articleURL.equals(initialArticleURL)) {
                            // The value 0 stands for a failure with no HTTP response, such as a
                            // timeout. It is not a redirect code, so it also leads to the web
                            // screen.
                            int statusCode = 0;

                            if (error.networkResponse != null) {
                                statusCode = error.networkResponse.statusCode;
                            }

                            // 301, 302 and 303 redirects are ignored here

                            if (HttpURLConnection.HTTP_MOVED_PERM != statusCode && HttpURLConnection.HTTP_MOVED_TEMP != statusCode && HttpURLConnection.HTTP_SEE_OTHER != statusCode && !closing) {
                                // Set before leaving, so a second failed response does not open
                                // another web screen.
                                closing = true;

                                Utility.closeScreenAndOpenWebScreen(articleURL, (MainActivity)getActivity(), false);
                            }
                        }

                        VolleyLog.e("Error: ", error.getMessage());
                        System.out.println(error);
                    }
                }
            });

            VolleySingleton.getInstance(getActivity()).addToRequestQueue(req);
        } else {
            // Offline: the WebView shows only the no-connection heading, because hasInternet is
            // false when generateHTMLForArticle(null) runs.
            hasInternet = false;
            System.out.println("no internet");
            String htmlContent = generateHTMLForArticle(null);
            webView.loadDataWithBaseURL(getString(R.string.carbon_url_prefix) + domain, htmlContent, "text/html", "utf-8", null);
        }
    }

    /**
     * Builds the complete document for the first article and loads it with the site as base URL.
     * The document holds the head with stylesheets, generated CSS and the ad and video bootstrap
     * scripts, then the article body and a lazy-image loader. Later articles are appended into
     * this document, so its head must already hold what they need.
     */
    private void loadBaseHTML(Article article) {
        if ( isAdded() ) {

            int height = 0;

            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            float density = getActivity().getResources().getDisplayMetrics().density;

            // Thumbnail height is two thirds of the screen width in dp, converted to pixels and
            // back to dp for HTML. Example: 1080 px wide at density 3 gives 360 dp, then 240 dp
            // and 720 px, so imageHeight is 240.
            height = (int) ((displayMetrics.widthPixels / density * 200) / 300);
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getActivity().getResources().getDisplayMetrics());
            imageHeight = height;

            // need to convert pixels to density independent pixels for html
            imageHeight /= density;

            // The width stays in raw pixels and is used for image resize parameters.
            imageWidth = displayMetrics.widthPixels;

            // The top padding is 53 instead of 15 px, and the listen-live margin 40px instead of
            // 0, only when the app is a streaming app and currently on air.
            int top = 15;

            if (streamingApp && onAir) {
                top = 53;
            }

            String paddingTop = top + "px";

            String listenLiveMargin = "0";

            if (streamingApp && onAir) {
                listenLiveMargin = "40px";
            }

            // Bottom padding is 50 px, or 90 on tablets. The sponsor offset is 10 more.
            int paddingBottom = 50;
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);

            if (isTablet) {
                paddingBottom += 40;
            }

            int postSponsors = paddingBottom + 10;

            // The integer addition happens before the string join. On a phone with top 15 and
            // postSponsors 60 the result is 75px.
            String zergnetHack = top + postSponsors + "px";

            // Example on a phone with top 15, starting from 640: 640 - (30 + 60) = 550.
            revealAdEmptyDivHeight = revealAdEmptyDivHeight - ((top * 2) + postSponsors);

            // Root ad path: the DFP path for an empty section with /brandedApp/ removed.
            String rootDfpPath = Utility.buildDFPPath("", getActivity()).replace("/brandedApp/", "");
            String dfpPath = Utility.buildDFPPath("articles", getActivity());

            int webViewHeight = webView.getMeasuredHeight() - listenLiveView.getHeight();
            float revealAdSizeHeight = normalRevealAdSize.getHeight() * webView.getScale();

            String dfpSizes;

            if (webViewHeight >= revealAdSizeHeight) {
                dfpSizes = "[" +
                        normalRevealAdSize.getWidth() + ", " +
                        normalRevealAdSize.getHeight() +
                        "]";
            } else {
                dfpSizes = "[" +
                        smallRevealAdSize.getWidth() + ", " +
                        smallRevealAdSize.getHeight() +
                        "]";
            }

            // Each site stylesheet carries v=gitHash. playerInfoList and youTubeIFrameAPIReady are
            // declared in the head because YouTube embeds in any later article push into them.
            String htmlContent = "<!doctype html>" +
                    "<html>" +
                    "<head>" +
                    "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no' />" +
                    "<link rel='stylesheet' id='ts3-css' href='" + cssURL + "?date=" + cssCacheBusting + "' type='text/css' media='all' />" +
                    "<link rel='stylesheet' href='https://fonts.googleapis.com/css?family=Roboto:400,500,700,300|Roboto+Condensed:300,400,700'>" +
                    "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + formFadeCSSURL + "&v=" + gitHash + "'>" +
                    "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + gravityFormCSSURL + "&v=" + gitHash + "'>" +
                    "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + easyEntryCSSURL + "&v=" + gitHash + "'>" +
                    "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + newsletterCSSURL + "&v=" + gitHash + "'>" +
                    "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + podcastPlayerCSSURL + "&v=" + gitHash + "'>" +
                    "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + sweepsCSSURL + "&v=" + gitHash + "'>" +
                    "<link rel='stylesheet' href='" + getString(R.string.carbon_url_prefix) + domain + customCSSURL + "&v=" + gitHash + "'>" +
                    "<style type='text/css'>" +
                    CarbonHelper.generateCSS(paddingTop, imageHeight, linkColor, listenLiveMargin, zergnetHack, revealAdEmptyDivHeight, postSponsors - 10, getActivity()) +
                    "</style>" +
                    "<script src='" + reactJSURL + "?v=" + gitHash + "'></script>" +
                    CarbonHelper.generateJavascriptForDFP(domain, rootDfpPath) +
                    "<script>var youTubeIFrameAPIReady = false;var playerInfoList = [];</script>" + // populated by the youtube oEmbeds until the iframe api is ready
                    CarbonHelper.generateJavascriptForRevealAdLogic(dfpPath, getActivity()) +
                    "<script>\n" +
                    "   var ZERG = ZERG || {};\n" +
                    "   ZERG.domain = \"" + domain + "\";\n" +
                    "   ZERG.user = \"ZERGNET_USER_ID\";\n" +
                    "</script>" +
                    "</head>" +
                    "<body>";

            // The first article's block is built with articleIndex 0, which gives it the header
            // thumbnail and the reveal-ad element.
            htmlContent += generateHTMLForArticle(article);

            // init() copies data-src into src for every image that has one. It runs on window load
            // here and again after each append in addArticleHTML, and that is how placeholder
            // images get their real source.
            htmlContent += "<script>" +
                    "function init() {" +
                    "    var imgDefer = document.getElementsByTagName('img');" +
                    "    for (var i=0; i<imgDefer.length; i++) {" +
                    "        if(imgDefer[i].getAttribute('data-src')) {" +
                    "            imgDefer[i].setAttribute('src',imgDefer[i].getAttribute('data-src'));" +
                    "        } " +
                    "} " +
                    "}" +
                    "window.onload = init;" +
                    "</script>";

            htmlContent += "</body>" +
                    "</html>";

            // log the html in chunks
            for (int i = 0; i < htmlContent.length(); i += 2048) {
                // Logcat cuts long messages, so the document is logged in 2048-character slices.
                Log.d("HTML", htmlContent.substring(i, Math.min(htmlContent.length(), i + 2048)));
            }

            // Relative stylesheet paths and protocol-relative script URLs resolve against this
            // base, so it must be the site's own scheme and host.
            webView.loadDataWithBaseURL(getString(R.string.carbon_url_prefix) + domain, htmlContent, "text/html", "utf-8", null);

            // Records a standard article view once the first article's page is loaded.
            if (article != null) {
                Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.ARTICLE, analyticsScreenClass, Analytics.getInstance(getActivity()).getArticleUrl(article), Analytics.ArticleViewType.STANDARD, article, getActivity());
            }
        }
    }

    /**
     * Returns the article's full block (header, pod content and footer). A null article gives the
     * no-connection heading while offline and an empty string otherwise; an article without pod
     * content also gives an empty string.
     */
    private String generateHTMLForArticle(Article article) {
        String htmlContent = "";

        if (article == null) {
            if (!hasInternet) {
                System.out.println("the article is nil!");

                htmlContent += "<h1 class='article'>No Internet Connection</h1>";
                return htmlContent;
            }
        }

        if (article != null) {
            if (article.getPodContent() != null) {
                // The pod renderer adds the header itself at the first entry, so only the footer
                // is added here to close the article element.
                htmlContent = generateHTMLForPodContent(article.getPodContent(), false, article);

                htmlContent = addArticleFooter(htmlContent, article);
            }
        }

        return htmlContent;
    }

    /**
     * Turns a JSON array of {type, data} entries into HTML, with one switch case per entry type.
     * Unknown types, and entries missing type or data, add nothing. With isPodHeader true, header
     * pods render without adding the article header. Input that is not a JSON array yields an
     * empty string. A JSON or encoding error midway returns what was built up to that point.
     */
    private String generateHTMLForPodContent(String podContent, boolean isPodHeader, Article article) {
        String podContentHTML = "";

        try {
            // Peeks at the first token so an object or plain value is skipped without an
            // exception.
            Object json = new JSONTokener(podContent).nextValue();
            if (json instanceof JSONArray) {
                JSONArray jsonArray = new JSONArray(podContent);

                // loop through podcontent
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject contentObject = jsonArray.getJSONObject(i);

                    boolean isValidContent = contentObject.has("type") && contentObject.has("data");

                    if (isValidContent) {
                        String type = contentObject.getString("type");

                        JSONObject dataObject = contentObject.getJSONObject("data");

                        // The article header is prepended only when entry 0 itself has type and
                        // data; otherwise this article gets no header block.
                        if (i == 0 && !isPodHeader) {
                            podContentHTML = addArticleHeader(podContentHTML, article);
                        }

                        switch (type) {
                            case "singlePostList":
                                // List posts need items. An optional intro block is placed before
                                // them.
                                if (dataObject.has("items")) {
                                    JSONArray itemsArray = dataObject.getJSONArray("items");

                                    if (dataObject.has("initialListPostContents")) {
                                        podContentHTML += "<div id='initialListPostContents'>" + dataObject.getString("initialListPostContents") + "</div>";
                                    }

                                    // Numbers show unless index_display is hide. Media polls never
                                    // show them.
                                    boolean showIndex = !(dataObject.has("index_display") && dataObject.getString("index_display").equals("hide"));
                                    boolean isMediaPoll = false;

                                    if (dataObject.has("layout") && dataObject.getString("layout").equals("media-poll")) {
                                        podContentHTML += "<ul class='media-poll'>";
                                        showIndex = false;
                                        isMediaPoll = true;
                                    }

                                    // Missing post_id and poll_id default to empty strings, and a
                                    // missing density defaults to none, which voteMediaPoll treats
                                    // as no rate limit.
                                    String postId = dataObject.has("post_id") ? dataObject.getString("post_id") : "";
                                    String pollId = dataObject.has("poll_id") ? dataObject.getString("poll_id") : "";
                                    String density = dataObject.has("density") ? dataObject.getString("density") : "none";

                                    for (int j = 0; j < itemsArray.length(); j++) {
                                        JSONObject itemObject = itemsArray.getJSONObject(j);

                                        if (isMediaPoll) {
                                            // Poll items missing any of the five fields are
                                            // dropped. Images are requested square at 40% of the
                                            // screen width, for example 432 px on a 1080 px
                                            // screen.
                                            if (itemObject.has("answer_id") && itemObject.has("image_src") && itemObject.has("title") && itemObject.has("desc1") && itemObject.has("desc2")) {
                                                int pollImageSize = (int) (imageWidth * 0.4);
                                                String answerId = itemObject.getString("answer_id");

                                                podContentHTML += "<li>";
                                                podContentHTML += "<figure>";
                                                podContentHTML += "<image src='" + itemObject.getString("image_src") + "?w=" + pollImageSize + "&h=" + pollImageSize + "&zc=1&s=0&a=t&q=89' />";
                                                podContentHTML += "</figure>";
                                                podContentHTML += "<section>";
                                                podContentHTML += "<h3>";
                                                podContentHTML += itemObject.getString("title");
                                                podContentHTML += "</h3>";
                                                podContentHTML += "<div class='description'>";
                                                podContentHTML += "<span class='desc1'>" + itemObject.getString("desc1") + "</span>";
                                                podContentHTML += "<span class='desc1'>" + itemObject.getString("desc2") + "</span>";
                                                podContentHTML += "</div>";
                                                podContentHTML += "<p><button onclick='location.href=\"mediapoll://?answer_id=" + answerId + "&poll_id=" + pollId + "&post_id=" + postId + "&density=" + density + "&article_url=" + article.getUrl() + "\" 'class='article'>VOTE</button></p>";
                                                podContentHTML += "</section>";
                                                podContentHTML += "</li>";
                                            }
                                        } else {
                                            podContentHTML += "<div class='listPostContainer'>";

                                            // Non-poll items render only when they carry an index.
                                            // The title, description, links and media follow only
                                            // when a title exists.
                                            if (itemObject.has("index")) {
                                                String index = itemObject.getString("index");

                                                if (showIndex) {
                                                    podContentHTML += "<div class='listPostNumber'>" + index + "</div>";
                                                }

                                                podContentHTML += "<div class='listPostTitleContainer'>";

                                                if (itemObject.has("title")) {
                                                    podContentHTML += "<h2>" + itemObject.getString("title") + "</h2>";

                                                    if (itemObject.has("subtitle")) {
                                                        podContentHTML += "<h3>" + itemObject.getString("subtitle") + "</h3></div>";
                                                    }

                                                    podContentHTML += "</div>";

                                                    if (itemObject.has("desc")) {
                                                        String desc = itemObject.getString("desc");

                                                        if (!desc.isEmpty()) {
                                                            podContentHTML += "<p class='listPostDescription'>" + desc + "</p>";
                                                        }
                                                    }

                                                    // Each link item needs both a label and a URL to be
                                                    // rendered.
                                                    if (itemObject.has("link_items")) {
                                                        JSONArray linkItemsArray = itemObject.getJSONArray("link_items");

                                                        for (int k = 0; k < linkItemsArray.length(); k++) {
                                                            JSONObject linkItem = linkItemsArray.getJSONObject(k);

                                                            if (linkItem.has("label") && linkItem.has("url")) {
                                                                String label = linkItem.getString("label");
                                                                String linkURL = linkItem.getString("url");

                                                                podContentHTML += "<p class='listPostDescription'><a href='" + linkURL + "'>" + label + "</a></p>";
                                                            }
                                                        }
                                                    }

                                                    // Video items insert the embed HTML as given. Image
                                                    // items use the lazy placeholder with datasrc as
                                                    // data-src.
                                                    if (itemObject.has("media_type")) {
                                                        String mediaType = itemObject.getString("media_type");

                                                        if (mediaType.equals("video")) {
                                                            if (itemObject.has("media_video_embed")) {
                                                                podContentHTML += "<p>" + itemObject.getString("media_video_embed") + "</p>";
                                                            }
                                                        } else if (mediaType.equals("image") && itemObject.has("image")) {
                                                            JSONObject imageObject = itemObject.optJSONObject("image");

                                                            if (imageObject != null && imageObject.has("datasrc")) {
                                                                podContentHTML += "<p class='full-width' style='text-align: center;'><img src='" + loadingImageURL + "' data-src='" + imageObject.getString("datasrc") + "' /></p>";
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (isMediaPoll) {
                                        podContentHTML += "</ul>";
                                    }
                                }
                                break;
                            case "singlePostImage":
                                // first content can also be article header, handled in addArticleHeader

                                if (dataObject.has("url")) {
                                    String url = dataObject.getString("url");
                                    // The image is resized to the screen width; on a 1080 px
                                    // screen the URL gains ?w=1080&a=t&q=80. A .gif keeps its
                                    // original URL.
                                    String newURL = url + "?w=" + imageWidth + "&a=t&q=80";

                                    // gifs are not resized
                                    if (url.endsWith(".gif")) {
                                        newURL = url;
                                    }

                                    String href = "";
                                    boolean hasLink = false;

                                    // Only a non-empty href makes the image a link.
                                    if (dataObject.has("href")) {
                                        if (dataObject.getString("href") != null && !dataObject.getString("href").isEmpty()) {
                                            href = dataObject.getString("href");

                                            hasLink = true;
                                        }
                                    }

                                    String onClick = "";

                                    if (!hasLink) {
                                        // open the image in the gallery when it is not a link
                                        onClick = "onclick='location.href=\"gallery://?url=" + url + "&solomode=1\"'";
                                    }

                                    // A linked image is wrapped in an anchor, which webClient then
                                    // routes like any other link.
                                    podContentHTML += "<p class='full-width' style='text-align: center;'>";

                                    if (hasLink) {
                                        podContentHTML += "<a href=\"" + href + "\">";
                                    }

                                    podContentHTML += "<img " + onClick + " style='width: 100%;' src='" + loadingImageURL + "' data-src='" + newURL + "' />";

                                    if (hasLink) {
                                        podContentHTML += "</a>";
                                    }

                                    // The caption is placed under the image in small grey text
                                    // inside the same paragraph.
                                    if (dataObject.has("caption")) {
                                        podContentHTML += "<br /><span style='font-size: 12px; color: #5b5b5b; line-height: 1.2em; display: inline-block; padding-top: 5px; padding-left: 15px; padding-right: 15px;'>" + dataObject.getString("caption") + "</span>";
                                    }

                                    podContentHTML += "</p>";
                                }
                                break;
                            case "singlePostFlash":
                                // outputs the thumbnail for a flash file
                                if (dataObject.has("url")) {
                                    // Only the thumbnail URL is shown, as a full-width image.
                                    podContentHTML += "<p class='full-width'><img style='width: 100%;' src='" + dataObject.getString("url") + "' /></p>";
                                }
                                break;
                            case "singlePostText":
                            case "singlePostOembedProcessed":
                                // Text and processed oEmbed bodies are inserted as raw HTML. A
                                // body that starts with the empty non-breaking-space paragraph is
                                // dropped entirely, not trimmed.
                                if (dataObject.has("text")) {
                                    String text = dataObject.getString("text");

                                    // skip text that starts with an empty paragraph
                                    if (!text.startsWith("<p>&#xA0;</p>")) {
                                        podContentHTML += text;
                                    }
                                }
                                break;
                            case "singlePostInArticleAd":
                                // Places the mid-article ad slot unless the article disables
                                // in-article ads. generateHTMLForDFPAd closes and reopens the
                                // mainContent div around it.
                                if (!article.isDisableInArticleAdApp()) {
                                    podContentHTML += generateHTMLForDFPAd("mid");
                                }
                                break;
                            case "singlePostOembed":
                                // YouTube embeds become API-driven players. Other embeds get a
                                // paragraph id built from articleIndex and the entry position,
                                // such as oEmbed-2-5, so Facebook's parser can be pointed at that
                                // element.
                                if (dataObject.has("provider_name") && dataObject.getString("provider_name").equals("YouTube")) {
                                    podContentHTML += generateHTMLForYouTube(dataObject);
                                } else if (dataObject.has("html")) {
                                    String html = dataObject.getString("html");

                                    podContentHTML += "<p id='oEmbed-" + articleIndex + "-" + i + "' class='full-width'>" + html + "</p>";

                                    // facebook posts need to be parsed after they are added
                                    if (dataObject.has("provider_name") && dataObject.getString("provider_name").equals("Facebook")) {
                                        String appId = article.getFacebookAppId();

                                        if (appId != null && !appId.isEmpty()) {
                                            // The Facebook SDK script is emitted once per page,
                                            // and only when the article supplies an app id. Each
                                            // embed still asks FB.XFBML.parse to render its
                                            // element, but only when window.FB already exists.
                                            if (!loadedFacebook) {
                                                loadedFacebook = true;
                                                podContentHTML += CarbonHelper.generateJavascriptForFacebook(appId);
                                            }
                                        }

                                        podContentHTML += "<script type='text/javascript'>";
                                        podContentHTML += "if( window.FB ){";
                                        podContentHTML += "     var elem = document.getElementById('oEmbed-" + articleIndex + "-" + i + "');";
                                        podContentHTML += "     window.FB.XFBML.parse( elem );";
                                        podContentHTML += "}";
                                        podContentHTML += "</script>";
                                    }
                                }
                                break;
                            case "singlePostNdn":
                                if (dataObject.has("html")) {
                                    String html = dataObject.getString("html");

                                    podContentHTML += "<p class='full-width'>";
                                    podContentHTML += html;

                                    // A 50 px spacer with an equal negative bottom margin; it adds
                                    // no net height after the embed.
                                    podContentHTML += "<div style='height: 50px; margin: 0 0 -50px 0;'></div>";

                                    podContentHTML += "</p>";
                                }
                                break;
                            case "singlePostPolldaddy":
                            case "singlePostGeneric":
                            case "singlePostTable":
                                if (dataObject.has("html")) {
                                    String html = dataObject.getString("html");

                                    // Poll, generic and table entries are inserted as given inside
                                    // a full-width paragraph.
                                    podContentHTML += "<p class='full-width'>" + html + "</p>";
                                }
                                break;
                            // Each widget gets a unique container and a script that hands it a
                            // JSON payload. The payload is URL-encoded with + turned into %20,
                            // because decodeURIComponent does not map + to a space. It is then
                            // Base64-encoded so it can sit in a single-quoted script string. The
                            // page reverses this with atob and decodeURIComponent.
                            case "singlePostGravityform":
                            case "singlePostEasyentry":
                            case "singlePostNewsletter":
                            case "singlePostThebeetreview":
                            case "singlePostPodcastplayer":
                            case "singlePostSocialsweeps":
                                // Incremented before use, so the first widget on the page is
                                // numbered 1.
                                formIndex++;

                                String id = "";
                                String functionName = "";
                                String loadingDiv;
                                String jsStatement = "";

                                if (contentObject.getString("type").equals("singlePostGravityform")) {
                                    id = "gravity";
                                    functionName = "loadGravityForm";
                                    loadingDiv = "";

                                    // Each widget's bundle is emitted once per page, guarded by
                                    // its loaded flag.
                                    if (!loadedGravityForm) {
                                        loadedGravityForm = true;
                                        jsStatement = "<script src='" + gravityFormJSURL + "?v=" + gitHash + "'></script>";
                                    }
                                } else if (contentObject.getString("type").equals("singlePostEasyentry")) {
                                    id = "easyentry";
                                    functionName = "loadEasyentry";

                                    loadingDiv = "";

                                    if (!loadedEasyEntry) {
                                        loadedEasyEntry = true;
                                        jsStatement = "<script src='" + easyEntryJSURL + "?v=" + gitHash + "'></script>";
                                    }
                                } else if (contentObject.getString("type").equals("singlePostNewsletter")) {
                                    id = "newsletter";
                                    functionName = "loadNewsletter";

                                    loadingDiv = " class='full-width' style='margin-top: 15px;'";

                                    // The newsletter bundle has no loaded flag, so its script tag
                                    // is emitted for every newsletter entry.
                                    jsStatement = "<script src='" + newsletterJSURL + "?v=" + gitHash + "'></script>";
                                } else if (contentObject.getString("type").equals("singlePostThebeetreview")) {
                                    id = "thebeetreview";
                                    functionName = "loadThebeetreview";

                                    loadingDiv = " class='full-width' style='margin-top: 15px;'";

                                    if (!loadedTheBeetReview) {
                                        loadedTheBeetReview = true;
                                        jsStatement = "<script src='" + theBeetReviewJSURL + "?v=" + gitHash + "'></script>";
                                    }
                                } else if (contentObject.getString("type").equals("singlePostPodcastplayer")) {
                                    id = "podcastplayer";
                                    functionName = "loadPodcastPlayer";

                                    loadingDiv = " class='podcast-player-container'";

                                    if (!loadedPodcastPlayer) {
                                        loadedPodcastPlayer = true;
                                        jsStatement = "<script src='" + podcastPlayerJSURL + "?v=" + gitHash + "'></script>";
                                    }
                                } else if (contentObject.getString("type").equals("singlePostSocialsweeps")) {
                                    id = "sweeps";
                                    functionName = "loadSweeps";

                                    loadingDiv = " class='social-sweeps-container'";

                                    if (!loadedSweeps) {
                                        loadedSweeps = true;
                                        jsStatement = "<script src='" + sweepsJSURL + "?v=" + gitHash + "'></script>";
                                    }
                                } else {
                                    loadingDiv = "";
                                }

                                // Example payload for a gravity form: {"json": {...env
                                // production...}, "gravity": {"type": "singlePostGravityform",
                                // "data": {...}, "device": "app"}}.
                                String jsonData = "{\"json\": {\"response\": {\"options\": {\"env\": \"production\"}}}";
                                jsonData += ",\"" + id + "\": {\"type\": \"" + contentObject.getString("type") + "\",";

                                ParseUser user = ParseUser.getCurrentUser();

                                if (user != null) {
                                    // For social sweeps, a logged-in user's stored name, email,
                                    // phone and zip are put into data.userInfo, with zip under the
                                    // key zipcode. saveSweepsUserInfo reads the same keys back.
                                    if (contentObject.getString("type").equals("singlePostSocialsweeps")) {
                                        JSONObject userInfoData = new JSONObject();

                                        if (user.getString("name") != null) {
                                            userInfoData.put("name", user.getString("name"));
                                        }

                                        if (user.getString("emailAddress") != null) {
                                            userInfoData.put("email", user.getString("emailAddress"));
                                        }

                                        if (user.getString("phone") != null) {
                                            userInfoData.put("phone", user.getString("phone"));
                                        }

                                        if (user.getString("zip") != null) {
                                            userInfoData.put("zipcode", user.getString("zip"));
                                        }

                                        dataObject.put("userInfo", userInfoData);
                                    }
                                }

                                jsonData += "\"data\":" + dataObject.toString() + ",\"device\": \"app\"}";
                                jsonData += "}";

                                String encodedData = URLEncoder.encode(jsonData, "UTF-8").replace("+", "%20");
                                // URL-encoding leaves only ASCII characters, so getBytes gives the
                                // same bytes under any default charset.
                                encodedData = Base64.encodeToString(encodedData.getBytes(), Base64.NO_WRAP);
                                podContentHTML += jsStatement;
                                // Container id, e.g. sweeps-4, which the widget's load function
                                // receives as elemId.
                                podContentHTML += "<div id='" + id + "-" + formIndex + "'" + loadingDiv + "></div>";
                                podContentHTML += "<script type='text/javascript'>";
                                podContentHTML += "var elemId = '" + id + "-" + formIndex + "';";
                                podContentHTML += "var json = JSON.parse(decodeURIComponent(atob('" + encodedData + "')));";
                                podContentHTML += "(function(w){";

                                // the window method may not be ready yet, so poll for it every 100ms
                                podContentHTML += "if( w." + functionName + " ){";
                                // If the widget bundle has already defined its load function, it
                                // is called at once; otherwise the script checks every 100 ms.
                                podContentHTML += "    w." + functionName + "( elemId, json );";
                                podContentHTML += "    }else{";
                                podContentHTML += "   var t = setInterval(function(){";
                                podContentHTML += "        if( w." + functionName + " ){";
                                // clearTimeout also cancels the id returned by setInterval, since
                                // both share one id list, so the check stops after the first
                                // successful call.
                                podContentHTML += "            clearTimeout( t );";
                                podContentHTML += "            w." + functionName + "( elemId, json );";
                                podContentHTML += "        }";
                                podContentHTML += "    }, 100 );";
                                podContentHTML += "}";
                                podContentHTML += "})(window);";
                                podContentHTML += "</script>";
                                break;
                            case "singlePostGallery":
                                // Gallery markup comes from generateHTMLForGallery.
                                podContentHTML += generateHTMLForGallery(dataObject);
                                break;
                            case "singlePostAudio":
                                String title = "";

                                if (dataObject.has("title")) {
                                    title = dataObject.getString("title");
                                }

                                String src = "";

                                // src is preferred over mp3. When both are missing, src stays
                                // empty.
                                if (dataObject.has("src")) {
                                    src = dataObject.getString("src");
                                } else if (dataObject.has("mp3")) {
                                    src = dataObject.getString("mp3");
                                }

                                // Both sources go through parseCarbonURL before being played in a
                                // native audio control.
                                src = CarbonHelper.parseCarbonURL(src, getActivity());

                                if (!title.isEmpty()) {
                                    podContentHTML += "<div class='sub-title'><h2>" + title + "</h2></div>";
                                }

                                podContentHTML += "<p><audio controls style='width: 100%;'>" +
                                        "<source src='" + src + "' type='audio/mpeg'>" +
                                        "</audio></p>";
                                break;
                            case "singlePostButton":
                                if (dataObject.has("href") && dataObject.has("title")) {
                                    String href = CarbonHelper.parseCarbonURL(dataObject.getString("href"), getActivity());
                                    String buttonText = dataObject.getString("title");
                                    // Button labels are upper-cased. The link goes through
                                    // parseCarbonURL, and webClient routes the click.
                                    buttonText = buttonText.toUpperCase();

                                    podContentHTML += "<p>" +
                                            "<a href='" + href + "'><button class='article'>" +
                                            buttonText +
                                            "</button></a>" +
                                            "</p>";
                                }
                                break;
                            case "singlePostPano":
                                if (dataObject.has("image")) {
                                    String image = CarbonHelper.parseCarbonURL(dataObject.getString("image"), getActivity());
                                    String thumbnail = image + "?w=" + imageWidth + "&a=t&q=80";
                                    String caption = "Panorama";

                                    // The caption stays Panorama when it is missing or empty.
                                    if (dataObject.has("caption")) {
                                        if (!dataObject.getString("caption").isEmpty()) {
                                            caption = dataObject.getString("caption");
                                        }
                                    }

                                    podContentHTML += "<p class='buttonContainer full-width'>";
                                    podContentHTML += "<button onclick='location.href=\"pano://?image=" + image + "\"' style='background-image: url(\"";
                                    podContentHTML += thumbnail;
                                    podContentHTML += "\"); width: 100%; min-height: " + imageHeight + "px; background-size: cover; background-repeat: no-repeat; border: none; text-shadow: 0px 1px 2px black;'>";

                                    podContentHTML += "<img src='" + panoIconURL + "' style='width: 80px; height: 80px;' /><br /><br />";
                                    podContentHTML += "<span style='color: white; font-family: \"Roboto Condensed\"; font-size: 15px'>" + caption + "</span>";
                                    podContentHTML += "</button>";
                                    podContentHTML += "</p>";
                                }
                                break;
                            case "singlePostPullquote":
                                if (dataObject.has("contents")) {
                                    // The contents are inserted as raw HTML inside a q element.
                                    podContentHTML += "<q class='pullquote'>" + dataObject.getString("contents") + "</q>";
                                }
                                break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Errors are logged, and the HTML built up to that point is still returned.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return podContentHTML;
    }

    /**
     * Produces a placeholder div and script for one YouTube video. The first video on the page
     * also inserts the iframe API loader and defines onYouTubeIframeAPIReady, onPlayerStateChange
     * and createPlayer. Until the API reports ready, players are queued in playerInfoList,
     * declared in the page head. onYouTubeIframeAPIReady then creates every queued player.
     */
    private String generateHTMLForYouTube(JSONObject contentObject) {
        String videoId = "";
        String youTubeWidth = "0";
        String youTubeHeight = "0";
        String podContentHTML = "";

        try {
            // Width and height default to 0 and are read only when both exist.
            if (contentObject.has( "height" ) && contentObject.has( "width" )) {
                youTubeHeight = String.valueOf(contentObject.getInt("height"));
                youTubeWidth = String.valueOf(contentObject.getInt("width"));
            }

            // An explicit videoId wins. Otherwise the id is taken from the embed HTML.
            if ( contentObject.has( "videoId" ) ) {
                videoId = contentObject.getString("videoId");
            } else if ( contentObject.has( "html" ) ) {
                String html = contentObject.getString("html");

                // extract the video id from the embed url
                Pattern pattern = Pattern.compile("embed/(.*?)\\?feature", Pattern.DOTALL);
                // Non-greedy capture between embed/ and ?feature. The loop keeps the last match,
                // so the final embed in the HTML wins. Example: .../embed/abc123?feature=oembed
                // yields abc123.
                Matcher matcher = pattern.matcher(html);

                while ( matcher.find() ) {
                    videoId = matcher.group(1);
                }
            }

            // Without a video id nothing is emitted, not even the placeholder.
            if ( videoId != null && !videoId.isEmpty() ) {
                // The div id player-<videoId> is the element createPlayer replaces.
                podContentHTML = "<div id=\"player-" + videoId + "\" class='full-width' style='margin-bottom: 1em; width: 100vw'></div>\n";
                podContentHTML += "<script>";

                // loadedYouTube limits the loader and helper functions to one copy per page.
                // onRefresh clears it because the page is rebuilt.
                if (!loadedYouTube) {
                    loadedYouTube = true;

                    podContentHTML += "var tag = document.createElement('script');\n" +
                        "\n" +
                        "      tag.src = \"https://www.youtube.com/iframe_api\";\n" +
                        "      var firstScriptTag = document.getElementsByTagName('script')[0];\n" +
                        "      firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);";

                    podContentHTML += "function onYouTubeIframeAPIReady() {" +
                            "           youTubeIFrameAPIReady = true;" +
                            "           for (var i = 0; i < playerInfoList.length;i++) {\n" +
                            "               var playerInfo = playerInfoList[i];" +
                            "               createPlayer(playerInfo.id, playerInfo.width, playerInfo.height);\n" +
                            "           }" +
                            "       }";

                    // Reports playing or not playing to Android.youtubePlayerStatusChanged, which
                    // hides or shows the anchored ad.
                    podContentHTML += "function onPlayerStateChange(event) {\n" +
                            "           if (event.data == YT.PlayerState.PLAYING) {\n" +
                            "               var obj = '{ \"playing\": true}';\n" +
                            "               Android.youtubePlayerStatusChanged(obj);\n" +
                            "           } else {\n" +
                            "               var obj = '{ \"playing\": false}';\n" +
                            "               Android.youtubePlayerStatusChanged(obj);\n" +
                            "           }\n" +
                            "      }";

                    // Player height is 0.562 times the screen width, about 16:9; a 360 px screen
                    // gives about 202. The width argument is used as given.
                    podContentHTML += "function createPlayer(videoId, width, height) {" +
                            "         var player;" +
                            "         var screenW = screen.width;" +
                            "         var videoHeight = 0.562 * screenW;" +
                            "         player = new YT.Player('player-' + videoId, {\n" +
                            "          height: videoHeight,\n" +
                            "          width: width,\n" +
                            "          videoId: videoId,\n" +
                            "          events: {\n" +
                            "           'onStateChange': onPlayerStateChange\n" +
                            "          }\n" +
                            "         });" +
                            "      }";
                }

                // Creates the player at once when the API is ready, and otherwise queues its id
                // and size.
                podContentHTML += "if (youTubeIFrameAPIReady) {";
                podContentHTML += "     createPlayer('" + videoId + "','" + youTubeWidth + "','" + youTubeHeight + "');";
                podContentHTML += "} else {";
                podContentHTML += "     playerInfoList.push({id:'" + videoId + "', width:'" + youTubeWidth + "', height:'" + youTubeHeight + "'});";
                podContentHTML += "}";
                podContentHTML += "</script>";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return podContentHTML;
    }

    /**
     * Builds an ad slot defined inside the Prebid and googletag command queues. pos is 320, or 728
     * on tablets, plus a for mid or b for bottom, paired with a generic position name. The slot id
     * combines adType and articleIndex, for example div-dfp-bannerAd-mid-3, and is stored in
     * slotIdMap for refreshSpecificPrebid. Targeting reads TSMAdSettingsN and kwsN, which
     * addArticleHeader defines for the same index.
     */
    private String generateHTMLForDFPAd(String adType) {
        String dfpAdHTML = "";

        String dfpPath = Utility.buildDFPPath("articles", getActivity());

        // Slot sizes come from string resources, one for tablets and one for phones.
        String dfpSizes = generateDFPSizes();

        String pos = "320";

        if (getResources().getBoolean(R.bool.isTablet)) {
            pos = "728";
        }

        // Any adType other than mid or bottom keeps the bare 320 or 728.
        if (adType.equals("mid")) {
            pos += "a";
        } else if (adType.equals("bottom")) {
            pos += "b";
        }

        String genericAd = additionalDFPTargetingSecond;
        String adClasses = "";

        // A mid ad closes the mainContent div before the slot and reopens it afterwards, so the
        // slot sits between two mainContent blocks rather than inside one.
        if (adType.equals("mid")) {
            genericAd = additionalDFPTargetingFirst;
            adClasses = "dfp-bannerAd";
            // close the main content div before the ad
            dfpAdHTML += "</div>";
        } else {
            adClasses = "dfp-bannerAd dfp-bannerAd-bottom";
        }

        dfpAdHTML += "<div id='div-dfp-bannerAd-" + adType + "-" + articleIndex + "' class='" + adClasses + "'>";
        dfpAdHTML += "    <script type='text/javascript'>";
        dfpAdHTML += "        window.pbjs.que.push(function() {";
        dfpAdHTML +=  "            googletag.cmd.push(function() {";
        dfpAdHTML += "                var slot = googletag.defineSlot('" + dfpPath + "', " + dfpSizes + ",";
        dfpAdHTML += "'div-dfp-bannerAd-" + adType + "-" + articleIndex + "')";
        dfpAdHTML += ".setTargeting('pos', ['" + pos + "','" + genericAd + "']).addService(googletag.pubads());";
        dfpAdHTML += "                googletag.pubads().set(\"page_url\", \"" + Utility.buildBaseUrl(getActivity()) + "\");";
        dfpAdHTML += "                slotIdMap[ 'div-dfp-bannerAd-" + adType + "-" + articleIndex + "' ] = slot;";
        // kv targeting is applied only when the article's settings contain a non-empty kv array.
        dfpAdHTML += "                if (TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv && TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv.length) {";
        dfpAdHTML += "                    slot.setTargeting('kv', TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv);";
        dfpAdHTML += "                }";
        // Location targeting script comes from Analytics and is placed before the keyword
        // targeting and display call.
        dfpAdHTML += Analytics.getInstance(getActivity()).locationTargetingForWebDFP();
        dfpAdHTML += "slot.setTargeting('kw', kws" + articleIndex + ");";
        dfpAdHTML += "googletag.display('div-dfp-bannerAd-" + adType + "-" + articleIndex + "');";
        dfpAdHTML += "            });";
        dfpAdHTML += "        });";
        dfpAdHTML += "    </script>";
        dfpAdHTML += "</div>";

        if (adType.equals("mid")) {
            dfpAdHTML += "<div class='mainContent'>";
        }

        return dfpAdHTML;
    }

    /**
     * Builds a 320x50 anchored slot, or 728x90 on tablets, with the fixed id dfp-anchored and pos
     * 320h or 728h. It uses the current articleIndex's targeting variables.
     */
    private String generateHTMLForAnchoredDFPAd() {
        String anchoredHTML = "";

        String dfpPath = Utility.buildDFPPath("articles", getActivity());

        String pos = "320h";
        String dfpSizes = "[320, 50]";

        if (getResources().getBoolean(R.bool.isTablet)) {
            pos = "728h";
            dfpSizes = "[728, 90]";
        }

        anchoredHTML += "<div id='dfp-anchored-container'>";
        anchoredHTML += " <div id='dfp-anchored'>";
        anchoredHTML += "    <script type='text/javascript'>";
        anchoredHTML += "        window.pbjs.que.push(function() {";
        anchoredHTML +=  "            googletag.cmd.push(function() {";
        anchoredHTML += "                var slot = googletag.defineSlot('" + dfpPath + "', " + dfpSizes + ",'dfp-anchored').setTargeting('pos', ['" + pos + "']).addService(googletag.pubads());";
        anchoredHTML += "                googletag.pubads().set(\"page_url\", \"" + Utility.buildBaseUrl(getActivity()) + "\");";
        anchoredHTML += "                slotIdMap[ 'dfp-anchored' ] = slot;";
        anchoredHTML += "                if (TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv && TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv.length) {";
        anchoredHTML += "                    slot.setTargeting('kv', TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv);";
        anchoredHTML += "                }";
        anchoredHTML += Analytics.getInstance(getActivity()).locationTargetingForWebDFP();
        anchoredHTML += "slot.setTargeting('kw', kws" + articleIndex + ");";
        anchoredHTML += "googletag.display('dfp-anchored');";
        anchoredHTML += "            });";
        anchoredHTML += "        });";
        anchoredHTML += "    </script>";
        anchoredHTML += " </div>";
        anchoredHTML += "</div>";

        return anchoredHTML;
    }

    /**
     * Asks the page to refresh the dfp-anchored slot through refreshSpecificPrebid, queued behind
     * Prebid and googletag.
     */
    private void refreshAnchoredDFPAd() {
        System.out.println("REFRESHING 320H AD");
        String script = "window.pbjs.que.push(function(){ googletag.cmd.push(function() { refreshSpecificPrebid( ['dfp-anchored'] ); }); });";

        // evaluateJavascript exists from KitKat on. Older versions run the script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    /**
     * Only articleIndex 0 writes the dfp-revealAd element. Each later call re-targets and
     * re-displays that same slot with the current article's kv and keyword variables. The script
     * reads slotIdMap['dfp-revealAd'] without defining the slot, so that entry must exist before
     * the script runs.
     */
    private String generateHTMLForRevealAd() {
        String revealAdHTML = "";

        if (articleIndex == 0) {
            revealAdHTML += "<div id='dfp-revealAd'></div>";
        }

        revealAdHTML += "    <script type='text/javascript'>";
        revealAdHTML += "        window.pbjs.que.push(function() {";
        revealAdHTML +=  "            googletag.cmd.push(function() {";
        revealAdHTML += "                if (TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv && TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv.length) {";
        revealAdHTML += "                    slotIdMap[ 'dfp-revealAd' ].setTargeting('kv', TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv);";
        revealAdHTML += "                }";
        revealAdHTML += Analytics.getInstance(getActivity()).locationTargetingForWebDFP();
        revealAdHTML += "slotIdMap[ 'dfp-revealAd' ].setTargeting('kw', kws" + articleIndex + ");";
        revealAdHTML += "googletag.display('dfp-revealAd');";
        revealAdHTML += "            });";
        revealAdHTML += "        });";
        revealAdHTML += "    </script>";

        return revealAdHTML;
    }

    /**
     * Returns an author image link, followed by a linked name when there is a single author.
     * Multiple authors show only images. An author without a name yields an empty string.
     */
    private String generateHTMLForAuthor(JSONObject authorJSON, boolean hasMultipleAuthors) {
        String authorHTML = "";

        try {
            String authorName = "";

            if (authorJSON.has("name")) {
                authorName = authorJSON.getString("name");
            }

            String authorImage = "";

            // The thumbnail and link go through parseCarbonURL. Missing values stay empty.
            if (authorJSON.has("thumbnail")) {
                authorImage = authorJSON.getString("thumbnail");
                authorImage = CarbonHelper.parseCarbonURL(authorImage, getActivity());
            }

            String authorLink = "";

            if (authorJSON.has("url")) {
                authorLink = authorJSON.getString("url");
                authorLink = CarbonHelper.parseCarbonURL(authorLink, getActivity());
            }

            if (!authorName.isEmpty()) {
                authorHTML = "<div class='author-image'><a data-image='" + authorImage + "' href='" + authorLink + "' style='background-image:" +
                        " url(\"" + authorImage + "?w=300&q=75" + "\")'></a></div>";

                if (!hasMultipleAuthors) {
                    authorHTML += "<a class='author' href='" + authorLink + "'>" + authorName + "</a>";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return authorHTML;
    }

    /**
     * Size arrays come from resources, one for tablets and one for phones.
     */
    private String generateDFPSizes() {
        String dfpSizes;
        if (getResources().getBoolean(R.bool.isTablet)) {
            dfpSizes = getResources().getString(R.string.dfp_article_tablet);
        } else {
            dfpSizes = getResources().getString(R.string.dfp_article_phone);
        }

        return dfpSizes;
    }

    /**
     * Appends HTML to the end of the loaded document by script instead of reloading the page, so
     * the scroll position and earlier articles stay in place.
     */
    private void addArticleHTML(String html) {
        try {
            // need to cache the article offset before loading the next article
            if (!nextArticleLinkAdded) {
                // The offset must be taken while the document still ends at the previous article.
                saveArticleOffset();
            }

            // The HTML is URL-encoded with + turned into %20, then Base64-encoded, so any quotes
            // or newlines pass through the script string literal. The script reverses both steps.
            String encodedHTML = URLEncoder.encode(html, "UTF-8").replace("+", "%20");
            encodedHTML = Base64.encodeToString(encodedHTML.getBytes(), Base64.NO_WRAP);

            // createContextualFragment is used because scripts in a fragment made this way run
            // when inserted, which innerHTML does not do. init() then swaps data-src into src for
            // the new images.
            String script = "var script = decodeURIComponent(atob(\"" + encodedHTML + "\"));" +
                    " var range = document.createRange(), fragment = range.createContextualFragment( script );" +
                    " document.body.appendChild( fragment ); init();";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(script, null);
            } else {
                webView.loadUrl("javascript:" + script);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the article element and the mainContent div that addArticleFooter later closes. In
     * between it writes the per-article ad variables, internal ads, the title, an optional
     * thumbnail, the author and date line, and header pods.
     */
    private String addArticleHeader(String currentHTML, Article article) {
        String htmlContent = currentHTML;

        String urlString = "";

        // the article path is made available to javascript for the ad listener
        try {
            // The URL path becomes data-location on the article element. A parse error leaves it
            // empty.
            Uri url = Uri.parse(article.getUrl());

            if (url != null && url.getPath() != null) {
                urlString = url.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        htmlContent += "<article data-location='" + urlString + "'>";

        String dfpAdSettings = "";

        if (article != null) {
            if (article.getDfpAdSettings() != null) {
                // strip newlines and escape both quotes so the settings can be passed to JSON.parse in single quotes
                dfpAdSettings = article.getDfpAdSettings().replace("\n", "").replace("\"", "\\\"").replace("'", "\\'");
            }
        }

        htmlContent += "<script type='text/javascript'>";
        // Defines TSMAdSettingsN and kwsN, with N the articleIndex. kws starts with id and author,
        // then concat adds the kw, catid and genre arrays element by element.
        htmlContent += "var TSMAdSettings" + articleIndex + " = JSON.parse('" + dfpAdSettings + "');";
        htmlContent += "var kws" + articleIndex + " = [ TSMAdSettings" + articleIndex + ".adPageSettings.attrs.id, TSMAdSettings" + articleIndex + ".adPageSettings.attrs.author ];";
        htmlContent += "kws" + articleIndex + " = kws" + articleIndex + ".concat( TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kw, TSMAdSettings" + articleIndex + ".adPageSettings.attrs.catid, TSMAdSettings" + articleIndex + ".adPageSettings.attrs.genre );";
        htmlContent += "</script>";

        // allow for ability to hide all ads at runtime
        if (!BrandedApplication.getContext().isAdsHidden()) {
            // Internal ads for this article are emitted unless ads are hidden at runtime.
            htmlContent += CarbonHelper.generateJavascriptForInternalAds(article, articleIndex, getActivity());
        }

        String articleTitle = article.getTitle();

        // Applied to the title only, not to the date or author text.
        if (uppercaseFonts) {
            articleTitle = articleTitle.toUpperCase();
        }

        // Empty placeholder with a per-article id, e.g. internal-ads-header-2.
        htmlContent += "<div class='internal-ads-header' id='internal-ads-header-" + articleIndex + "'></div>";

        // The first article shows its thumbnail above the title, pulled up 15 px. Later articles
        // place it after the author line.
        if (articleIndex == 0) {
            if (article.getPodHeaderType() != null) {
                if (article.getPodHeaderType().equals("singlePostImage") || article.getPodHeaderType().equals("articleThumbnail")) {
                    htmlContent += generateHTMLForArticleThumbnail(article, true);
                }
            }
        }

        htmlContent += "<h1 class='article'>" + articleTitle + "</h1>";

        String articleDate = article.getDate();

        // Updated dates get the prefix Updated:.
        if (article.isUpdatedDate()) {
            articleDate = "Updated: " + articleDate;
        }

        // author
        if (article != null) {
            // The author line is written only when authors are present, as a JSON array or a
            // single object, and ends with a separator and the date. Without authors, no date line
            // appears.
            if (article.getAuthors() != null && !article.getAuthors().isEmpty()) {
                try {
                    htmlContent += "<h2 class='article'>";

                    Object json = new JSONTokener(article.getAuthors()).nextValue();
                    if (json instanceof JSONArray) {
                        JSONArray authorsArray = new JSONArray(article.getAuthors());

                        if (authorsArray.length() > 0) {
                            boolean hasMultipleAuthors = false;

                            // With more than one author only images are shown, without names.
                            if (authorsArray.length() > 1) {
                                hasMultipleAuthors = true;
                            }

                            for (int i = 0; i < authorsArray.length(); i++) {
                                JSONObject authorJSON = authorsArray.getJSONObject(i);

                                htmlContent += generateHTMLForAuthor(authorJSON, hasMultipleAuthors);
                            }
                        }
                    } else if (json instanceof JSONObject){
                        htmlContent += generateHTMLForAuthor(new JSONObject(article.getAuthors()), false);
                    }

                    htmlContent += "<span style='margin-left: 6px; margin-right: 6px;'>" +
                            "|" +
                            "</span>";

                    htmlContent += "<time>" +
                            articleDate +
                            "</time>";

                    htmlContent += "</h2>";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (articleIndex != 0) {
            if (article.getPodHeaderType() != null) {
                if (article.getPodHeaderType().equals("singlePostImage") || article.getPodHeaderType().equals("articleThumbnail")) {
                    htmlContent += generateHTMLForArticleThumbnail(article, false);
                }
            }
        }

        // Header pods of any other type are rendered through the pod renderer in header mode.
        if (article.getPodHeaderType() != null && article.getPodHeader() != null) {
            if (!article.getPodHeaderType().equals("singlePostImage") && !article.getPodHeaderType().equals("articleThumbnail")) {
                htmlContent += generateHTMLForPodContent(article.getPodHeader(), true, article);
            }
        }

        // Opened here and closed in addArticleFooter; mid-article ads split it in between.
        htmlContent += "<div class='mainContent'>";

        return htmlContent;
    }

    /**
     * Closes what addArticleHeader opened. In order it writes an optional podFooter button,
     * sponsors, the internal-ads footer and the cross-post note, closes mainContent, then adds the
     * bottom ad, the divider and the article close. Reveal ads are placed after the article
     * element.
     */
    private String addArticleFooter(String currentHTML, Article article) {
        String htmlContent = currentHTML;

        if (article.getPodFooter() != null && !article.getPodFooter().isEmpty()) {
            try {
                // Only a podFooter object whose data has both href and title produces a button.
                Object json = new JSONTokener(article.getPodFooter()).nextValue();
                if (json instanceof JSONObject) {
                    JSONObject rsvpJSON = new JSONObject(article.getPodFooter());

                    if (rsvpJSON.has("data")) {
                        JSONObject dataJSON = rsvpJSON.getJSONObject("data");

                        if (dataJSON.has("href") && dataJSON.has("title")) {
                            String href = CarbonHelper.parseCarbonURL(dataJSON.getString("href"), getActivity());
                            String buttonText = dataJSON.getString("title");
                            buttonText = buttonText.toUpperCase();

                            htmlContent += "<p>";
                            htmlContent += "<a href='" + href + "'>";
                            htmlContent += "<button class='article'>" + buttonText + "</button>";
                            htmlContent += "</a>";
                            htmlContent += "</p>";
                        }
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (article != null) {
            if (article.getSponsors() != null && !article.getSponsors().isEmpty()) {
                try {
                    Object json = new JSONTokener(article.getSponsors()).nextValue();
                    if (json instanceof JSONArray) {
                        JSONArray sponsorsArray = new JSONArray(article.getSponsors());

                        if (sponsorsArray.length() > 0) {
                            htmlContent += "<div class='after-post-sponsor'>";

                            htmlContent += " <div class='sub-title'><h2>Sponsors</h2></div>";

                            for (int i = 0; i < sponsorsArray.length(); i++) {
                                JSONObject sponsorJSON = sponsorsArray.getJSONObject(i);

                                // Each sponsor needs imageUrl and link. The link gets
                                // external=yes.
                                if (sponsorJSON.has("imageUrl") && sponsorJSON.has("link")) {
                                    String sponsorImage = sponsorJSON.getString("imageUrl");
                                    String sponsorLink = sponsorJSON.getString("link");

                                    htmlContent += "<span class='post-sponsor'><a href='" + sponsorLink + externalParam + "'><img src='" + sponsorImage + "?w=300&q=75' /></a></span>";
                                }
                            }

                            htmlContent += "</div>";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Empty placeholder with a per-article id, e.g. internal-ads-footer-2.
        htmlContent += "<div class='internal-ads-footer' id='internal-ads-footer-" + articleIndex + "'></div>";

        if (article != null) {
            if (article.getCrossPostAttribution() != null && !article.getCrossPostAttribution().isEmpty()) {
                htmlContent += "<p>" + article.getCrossPostAttribution() + "</p>";
            }
        }

        // Closes the mainContent div opened at the end of addArticleHeader.
        htmlContent += "</div>";

        // A zergnetId of -1 leaves out the script from generateJavascriptForZergnet.
        if (!article.getZergnetId().equals("-1")) {
            htmlContent += CarbonHelper.generateJavascriptForZergnet();
        }

        // allow for ability to hide all ads at runtime
        if (!BrandedApplication.getContext().isAdsHidden()) {
            // Hiding ads at runtime removes the bottom slot, both refresh scripts and the reveal
            // ad.
            htmlContent += generateHTMLForDFPAd("bottom");

            // Articles that get a reveal ad (even articleIndex, more next URLs and infinite scroll
            // still on) refresh only their mid slot here. All others refresh mid and bottom
            // together. Example: indexes 0 and 2 refresh mid only, while 1 and 3 refresh both.
            if (articleIndex % revealAdRefresh == 0 && nextUrls.size() > 0 && !disableInfiniteScroll) {
                htmlContent += "<script type='text/javascript'>window.pbjs.que.push(function(){ googletag.cmd.push(function() { refreshSpecificPrebid( ['div-dfp-bannerAd-mid-" + articleIndex + "'] ); }); });</script>";
            } else {
                htmlContent += "<script type='text/javascript'>window.pbjs.que.push(function(){ googletag.cmd.push(function() { refreshSpecificPrebid( ['div-dfp-bannerAd-mid-" + articleIndex + "', 'div-dfp-bannerAd-bottom-" + articleIndex + "'] ); }); });</script>";
            }
        }

        // The divider appears only when more articles can follow.
        if (nextUrls.size() > 0 && !disableInfiniteScroll) {
            htmlContent += "<hr id='articleDivider-" + articleIndex + "' class='articleDivider' />";
        }

        htmlContent += "</article>";

        if (!BrandedApplication.getContext().isAdsHidden()) {
            // only show every nth ad
            if (articleIndex % revealAdRefresh == 0 && nextUrls.size() > 0 && !disableInfiniteScroll) {
                // Labelled gap around the reveal ad, with a marker above and a marker below.
                htmlContent += "<div id='dfp-revealAd-gap-" + articleIndex + "' class='dfp-revealAd-gap'>";
                htmlContent += "   <div id='dfp-revealAd-gap-top'>ADVERTISEMENT<div class='triangle'>\u25bc</div></div>";
                htmlContent += "   <div id='dfp-revealAd-gap-bottom'>CONTENT BELOW</div>";
                htmlContent += "</div>";

                // The reveal markup is followed by a refresh of dfp-revealAd, so the shared slot
                // shows a new ad for this article.
                String revealAdHTML = generateHTMLForRevealAd();

                if (revealAdHTML != null) {
                    htmlContent += revealAdHTML;
                    htmlContent += "<script type='text/javascript'>window.pbjs.que.push(function(){ googletag.cmd.push(function() { refreshSpecificPrebid( ['dfp-revealAd'] ); }); });</script>";
                }
            }
        }

        return htmlContent;
    }

    /**
     * Builds a figure holding the article thumbnail sized to the screen. As page header it is
     * pulled up 15 px.
     */
    private String generateHTMLForArticleThumbnail(Article article, boolean isHeader) {
        // move up a bit when there is a featured image
        String htmlContent = "";

        int width = imageWidth;
        // imageHeight is in dp, so it is multiplied back to pixels. Example: 240 dp at density 3
        // gives a 720 px image request.
        int height = (int) (imageHeight * getActivity().getResources().getDisplayMetrics().density);

        if (isHeader) {
            htmlContent = "";
            htmlContent += "<figure class='article-thumbnail' style='margin-top: -15px;'>";
        } else {
            htmlContent += "<figure class='article-thumbnail'>";
        }

        htmlContent += " <div>";
        String thumbnailURL = article.getThumbnail();
        htmlContent += "     <img width='" + width + "' height='" + height + "' src='" + thumbnailURL + "?w=" + width + "&h=" + height + "&a=t&q=75' alt='thumbnail' />";
        htmlContent += "</div>";

        // A caption, when present, is added as a figcaption.
        if (!article.getCaption().isEmpty()) {
            htmlContent += "<figcaption>" + article.getCaption() + "</figcaption>";
        }

        htmlContent += "</figure>";

        return htmlContent;
    }

    /**
     * Appends a card linking to the last entry of nextUrls, showing its thumbnail and title.
     */
    private void addNextArticleHTML() {
        Uri baseURL = Uri.parse(initialArticleURL);
        if ( baseURL.getHost() != null ) {
            // Set before addArticleHTML, so no offset is recorded for the card and it counts as
            // part of the previous article.
            nextArticleLinkAdded = true;

            String htmlContent = "<article id='next-article'>";

            htmlContent += " <div class='content'>";

            htmlContent += "     <a href='" + getResources().getString(R.string.carbon_url_prefix) + baseURL.getHost() + nextUrls.get(nextUrls.size() - 1).getUrl() + "'>";
            htmlContent += "         <figure><img src='" + nextUrls.get(nextUrls.size() - 1).getThumbnail() + "?w=300&q=75" + "'></figure>";
            htmlContent += "         <div class='arrow'><div></div></div>";
            htmlContent += "         <div class='text'>";
            htmlContent += "             <span class='label'>Next Article</span>";
            htmlContent += "             <h2>" + nextUrls.get(nextUrls.size() - 1).getTitle() + "</h2>";
            htmlContent += "         </div>";
            htmlContent += "     </a>";
            htmlContent += " </div>";

            htmlContent += "</article>";

            addArticleHTML(htmlContent);
        }
    }

    /**
     * Renders a gallery entry from its url, title, layout and images. A fullscreen layout becomes
     * a single slideshow button. Empty, list and grid layouts render photos inline. Any other
     * layout yields only the title, and an entry without url yields nothing.
     */
    private String generateHTMLForGallery(JSONObject content) {
        String galleryHTML = "";

        try {
            if (content.has("url")) {
                String galleryProviderUrl = content.getString("url");

                if (content.has("title")) {
                    String title = content.getString("title");

                    if (!title.isEmpty()) {
                        galleryHTML += "<section class='sub-title'><h2 class='photogallery-title'>" + title + "</h2></section>";
                    }
                }

                if (content.has("layout")) {
                    String layout = content.getString("layout");

                    if ( layout.equals("fullscreen") ) {
                        // the slideshow is opened from the gallery:// url in shouldOverrideUrlLoading

                        int orientation = 0;

                        // A missing portraitmode defaults to 0, passed on to playGallery.
                        if (content.has("portraitmode")) {
                            orientation = content.getInt("portraitmode");
                        }

                        // The default slideshow image is used when no thumbnail is given. A given
                        // thumbnail is resized to the screen width.
                        String thumbnail = slideshowImageURL;

                        if (content.has("thumbnail")) {
                            thumbnail = content.getString("thumbnail");

                            thumbnail += "?w=" + imageWidth + "&a=t&q=80";
                        }

                        galleryHTML += "<p class='buttonContainer full-width'>";
                        galleryHTML += "<button onclick='location.href=\"gallery://?url=" + galleryProviderUrl + "&portraitmode=" + orientation + "&index=0" + "\"' style='background-image: url(\"";
                        galleryHTML += thumbnail;
                        galleryHTML += "\"); width: 100%; min-height: " + imageHeight + "px; background-size: cover; background-repeat: no-repeat; border: none; text-shadow: 0px 1px 2px black;'>";

                        galleryHTML += "<img src='" + slideshowIconURL + "' style='width: 80px; height: 80px;' /><br /><br />";
                        galleryHTML += "<span style='color: white; font-family: \"Roboto Condensed\"; font-size: 15px'>Slideshow</span>";

                        galleryHTML += "</button>";

                        galleryHTML += "</p>";
                    } else if (layout.isEmpty() || layout.equals("list") || layout.equals("grid")) {
                        if (content.has("galleryImages")) {
                            JSONObject galleryImages = content.getJSONObject("galleryImages");

                            if (galleryImages.has("gallery")) {
                                JSONArray jetpackGalleryArray = galleryImages.getJSONArray("gallery");

                                // Each inner gallery with photos gets its own wrapper, optional
                                // description and credit, and a container of photo items.
                                for (int i = 0; i < jetpackGalleryArray.length(); i++) {
                                    JSONObject jetpackGalleryObject = jetpackGalleryArray.getJSONObject(i);

                                    if (jetpackGalleryObject.has("photo")) {
                                        String gridType = "";

                                        if (layout.equals("grid")) {
                                            gridType = " grid-photogallery";
                                        } else {
                                            gridType = " list-photogallery";
                                        }

                                        galleryHTML += "<div class='photogallery-wrapper" + gridType + "'>";

                                        if (jetpackGalleryObject.has("description")) {
                                            String description = jetpackGalleryObject.getString("description");
                                            galleryHTML += "<div class='photogallery-description'>" + description + "</div>";
                                        }

                                        // The credit becomes a link when creditUrl is present.
                                        if (jetpackGalleryObject.has("credit")) {
                                            String credit = jetpackGalleryObject.getString("credit");

                                            if (jetpackGalleryObject.has("creditUrl")) {
                                                String creditURL = jetpackGalleryObject.getString("creditUrl");
                                                credit = "<a href='" + creditURL + "'>" + credit + "</a>";
                                            }

                                            galleryHTML += "<p class='photogallery-credit'>Gallery Credit: " + credit + "</p>";
                                        }

                                        galleryHTML += "<div class='photogallery-container'>";

                                        JSONArray photoArray = jetpackGalleryObject.getJSONArray("photo");

                                        for (int j = 0; j < photoArray.length(); j++) {
                                            JSONObject photoObject = photoArray.getJSONObject(j);

                                            if (photoObject.has("photo-url")) {
                                                String photoURL = photoObject.getString("photo-url");
                                                photoURL = CarbonHelper.parseCarbonURL(photoURL, getActivity());

                                                int photoWidth = 0;
                                                int photoHeight = 0;

                                                if (photoObject.has("photo-width") && photoObject.has("photo-height")) {
                                                    photoWidth = photoObject.getInt("photo-width");
                                                    photoHeight = photoObject.getInt("photo-height");
                                                }

                                                String backgroundSize = "";

                                                // Photos are fitted with contain in list layouts,
                                                // and in grid layouts only when taller than wide.
                                                if (layout.isEmpty() || layout.equals("list") || photoHeight > photoWidth) {
                                                    backgroundSize = "background-size: contain; ";
                                                }

                                                String portraitMode = "0";

                                                // Tapping a photo opens the gallery in portrait mode
                                                // 1, except in grid layout where it is 0.
                                                if (!layout.equals("grid")) {
                                                    portraitMode = "1";
                                                }

                                                String startIndex = "&index=" + j;

                                                // index=j makes the gallery open at the tapped
                                                // photo.
                                                String onClick = "onclick='location.href=\"gallery://?url=" + galleryProviderUrl + "&portraitmode=" + portraitMode + startIndex + "\"'";

                                                // Photos without a link get a do-nothing href, so
                                                // only the onclick on the frame acts.
                                                String link = "javascript:void(0);";

                                                if (photoObject.has("link") && !photoObject.getString("link").isEmpty()) {
                                                    link = photoObject.getString("link");
                                                }

                                                galleryHTML += "<div class='photogallery-item'>";
                                                galleryHTML += "<figure class='frame-loaded frameme'>";
                                                galleryHTML += "<a href='" + link + "'><div class='theframe'" + onClick + " style='" + backgroundSize + "background-image: url(" + photoURL + "?w=" + imageWidth + "&q=75" +");'></div></a>";
                                                galleryHTML += "</figure>";

                                                // Captions, titles, descriptions and the inline ads
                                                // appear only in list and empty layouts.
                                                if ((layout.isEmpty() || layout.equals("list"))) {
                                                    if (photoObject.has("photo-excerpt")) {
                                                        String photoExcerpt = photoObject.getString("photo-excerpt");
                                                        galleryHTML += "<p class='caption'>" + photoExcerpt + "</p>";
                                                    }

                                                    if (photoObject.has("photo-title")) {
                                                        String photoTitle = photoObject.getString("photo-title");

                                                        if (!link.equals("javascript:void(0);")) {
                                                            galleryHTML += "<section class='sub-title'><h2 class='title'>" + "<a href='" + link + "'>" + photoTitle + "</a></h2></section>";
                                                        } else {
                                                            galleryHTML += "<section class='sub-title'><h2 class='title'>" + photoTitle + "</h2></section>";
                                                        }
                                                    }

                                                    if (photoObject.has("photo-description")) {
                                                        String photoDescription = photoObject.getString("photo-description");

                                                        galleryHTML += "<p class='item-description'>" + photoDescription + "</p>";
                                                    }

                                                    if (j > 0) {
                                                        // Example: an ad is added after zero-based photos 2,
                                                        // 5 and 8, that is after every third photo.
                                                        if ((j + 1) % galleryAdFrequency == 0) {
                                                            galleryHTML += generateHTMLForGalleryAd(j);
                                                        }
                                                    }
                                                }

                                                galleryHTML += "</div>";
                                            }
                                        }

                                        galleryHTML += "</div>";
                                        galleryHTML += "</div>";
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return galleryHTML;
    }

    /**
     * Builds an ad slot like the bottom ad, with an id of article and photo index such as
     * div-dfp-bannerAd-gallery-1-5. The slot is refreshed right after display inside its own
     * command.
     */
    private String generateHTMLForGalleryAd(int galleryIndex) {
        String dfpAdHTML = "";
        String dfpPath = Utility.buildDFPPath("articles", getActivity());

        String dfpSizes = generateDFPSizes();
        String pos = "320";

        if (getResources().getBoolean(R.bool.isTablet)) {
            pos = "728";
        }

        pos += "b";

        dfpAdHTML += "<div id='div-dfp-bannerAd-gallery-" + articleIndex + "-" + galleryIndex  + "' style='margin-left: auto; margin-right: auto;'>";
        dfpAdHTML += "    <script type='text/javascript'>";
        dfpAdHTML += "        window.pbjs.que.push(function() {";
        dfpAdHTML +=  "            googletag.cmd.push(function() {";
        dfpAdHTML += "                var slot = googletag.defineSlot('" + dfpPath + "', " + dfpSizes + ",";
        dfpAdHTML += "'div-dfp-bannerAd-gallery-" + articleIndex + "-" + galleryIndex + "')";
        dfpAdHTML += ".setTargeting('pos', ['" + pos + "','galleryapp320']).addService(googletag.pubads());";
        dfpAdHTML += "                googletag.pubads().set(\"page_url\", \"" + Utility.buildBaseUrl(getActivity()) + "\");";
        dfpAdHTML += "                slotIdMap[ 'div-dfp-bannerAd-gallery-" + articleIndex + "-" + galleryIndex + "' ] = slot;";
        dfpAdHTML += "                if (TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv && TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv.length) {";
        dfpAdHTML += "                    slot.setTargeting('kv', TSMAdSettings" + articleIndex + ".adPageSettings.attrs.kv);";
        dfpAdHTML += "                }";
        dfpAdHTML += Analytics.getInstance(getActivity()).locationTargetingForWebDFP();
        dfpAdHTML += "slot.setTargeting('kw', kws" + articleIndex + ");";
        dfpAdHTML += "googletag.display('div-dfp-bannerAd-gallery-" + articleIndex + "-" + galleryIndex + "');";
        dfpAdHTML += "refreshSpecificPrebid( ['div-dfp-bannerAd-gallery-" + articleIndex + "-" + galleryIndex + "'] );";
        dfpAdHTML += "            });";
        dfpAdHTML += "        });";
        dfpAdHTML += "    </script>";
        dfpAdHTML += "</div>";

        return dfpAdHTML;
    }

    /**
     * Opens the gallery screen. Solo mode shows just the given image. Otherwise the gallery JSON
     * is fetched from the first article's host and turned into photo objects before the gallery
     * fragment is pushed.
     */
    private void playGallery(String url, final int orientationMode, int soloMode, final int index) {
        if ( soloMode == 1 ) {
            ArrayList<GalleryPhoto> galleryPhotos = new ArrayList<>();

            // The solo photo has empty texts, index 0 and no panorama flag.
            galleryPhotos.add(new GalleryPhoto( CarbonHelper.parseCarbonURL(url, getActivity()), "", "", "", 0, false ));

            GalleryWidgetFragment galleryWidgetFragment = new GalleryWidgetFragment();

            Bundle bundle = new Bundle();
            bundle.putSerializable("galleryPhotos", galleryPhotos);
            bundle.putBoolean( "fullScreenMode", true );
            bundle.putBoolean( "soloMode", true );
            bundle.putInt("currentPage", 0);

            galleryWidgetFragment.setArguments(bundle);

            ((MainActivity)getActivity()).changeFragment(galleryWidgetFragment);
        } else {
            Uri baseURL = Uri.parse(initialArticleURL);
            if ( baseURL.getHost() != null ) {
                // The gallery URL is a path, possibly with a galleryindex parameter added,
                // resolved against the first article's host.
                String galleryURL = getResources().getString(R.string.carbon_url_prefix) + baseURL.getHost() + url;

                final Activity activity = getActivity();
                // The spinner is shown during the request and dismissed on both success and error
                // while the activity is alive.
                final Dialog spinner = Utility.LoadingSpinner(activity);
                if ( spinner != null ) {
                    spinner.show();
                }

                BrandedJsonObjectRequest request = new BrandedJsonObjectRequest(getActivity(), Request.Method.GET, galleryURL, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ( !activity.isDestroyed() ) {
                            spinner.dismiss();
                        }
                        // Once the fragment is detached, the response is dropped without changing
                        // screens.
                        if ( isAdded() ) {
                            try {
                                System.out.println(response);

                                if (response.has("gallery")) {
                                    JSONArray galleryArray = response.getJSONArray("gallery");
                                    // Only the first gallery object in the response is used.
                                    JSONObject galleryObject = galleryArray.getJSONObject(0);

                                    if (galleryObject.has("photo")) {
                                        JSONArray photoArray = galleryObject.getJSONArray("photo");

                                        ArrayList<GalleryPhoto> galleryPhotos = new ArrayList<>();

                                        for (int i = 0; i < photoArray.length(); i++) {
                                            JSONObject photoObject = photoArray.getJSONObject(i);

                                            if (photoObject.has("photo-url")) {
                                                String photoURL = photoObject.getString("photo-url");

                                                String photoExcerpt = "";

                                                if (photoObject.has("photo-excerpt")) {
                                                    photoExcerpt = photoObject.getString("photo-excerpt");
                                                }

                                                String photoTitle = "";

                                                if (photoObject.has("photo-title")) {
                                                    photoTitle = photoObject.getString("photo-title");
                                                }

                                                String photoDescription = "";

                                                if (photoObject.has("photo-description")) {
                                                    photoDescription = photoObject.getString("photo-description");
                                                }

                                                // A photo counts as panoramic unless both dimensions
                                                // are known and it is narrower than tall.
                                                boolean isPanoPhoto = true;

                                                if ( photoObject.has("photo-width") ) {
                                                    int width = photoObject.getInt("photo-width");

                                                    if ( photoObject.has("photo-height") ) {
                                                        int height = photoObject.getInt("photo-height");

                                                        // only images at least as wide as they are tall are pano style
                                                        if ( width < height ) {
                                                            isPanoPhoto = false;
                                                        }
                                                    }
                                                }

                                                GalleryPhoto galleryPhoto = new GalleryPhoto(CarbonHelper.parseCarbonURL(photoURL, getActivity()), photoExcerpt, photoTitle, photoDescription, i, isPanoPhoto);
                                                galleryPhotos.add(galleryPhoto);
                                            }
                                        }

                                        GalleryWidgetFragment galleryWidgetFragment = new GalleryWidgetFragment();

                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("galleryPhotos", galleryPhotos);

                                        // Orientation mode 1 opens the gallery full screen.
                                        if (orientationMode == 1) {
                                            bundle.putBoolean("fullScreenMode", true);
                                        }

                                        // The gallery opens at the index that came with the tapped
                                        // link.
                                        bundle.putInt("currentPage", index);

                                        galleryWidgetFragment.setArguments(bundle);

                                        ((MainActivity) getActivity()).changeFragment(galleryWidgetFragment);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                        if ( !activity.isDestroyed() ) {
                            spinner.dismiss();
                        }
                    }
                });

                VolleySingleton.getInstance(getActivity()).addToRequestQueue(request);
            }
        }
    }

    /**
     * Rate-limits poll votes per post and poll on the device, then posts the vote. The stored time
     * is in milliseconds under the key postId-pollId. density is the number of hours between
     * votes: none, null or never having voted lets the vote through, and 0 means no limit.
     */
    private void voteMediaPoll(String answerId, final String pollId, final String postId, final String density, String articleURL) {
        final SharedPreferences prefs = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        boolean proceedWithVote = false;

        if (!prefs.contains(postId + "-" + pollId) || density == null || density.equals("none")) {
            proceedWithVote = true;
        } else if (prefs.contains(postId + "-" + pollId) && !density.equals("none")) {
            // The stored millisecond time is compared in whole seconds.
            Date date = new Date(prefs.getLong(postId + "-" + pollId, 0));
            Date nowDate = new Date();

            // we are dealing with time in seconds, but getTime() and getLong() return milliseconds
            long nowTimeStamp = nowDate.getTime() / 1000;
            long lastVoteTimeStamp = date.getTime() / 1000;
            long differenceInSeconds = nowTimeStamp - lastVoteTimeStamp;

            System.out.println("Last vote date: " + date);
            System.out.println("Density: " + density);
            System.out.println("Time since last voted: " + differenceInSeconds);

            // Example: density 24 and a vote 3600 s ago give a window of 86400 s. (86400 - 3600) /
            // 60 means the wait message shows 1380 minutes.
            double densityInSeconds = Integer.parseInt(density) * 3600; //hours * 3600 seconds

            if (Integer.parseInt(density) == 0 || differenceInSeconds > densityInSeconds) {
                proceedWithVote = true;
            } else {
                double minutesLeft = (densityInSeconds - differenceInSeconds) / 60;

                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("You already voted. You may vote again in: " + (int)minutesLeft + " minutes");

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            }
        }

        if (proceedWithVote) {
            final Dialog spinner = Utility.LoadingSpinner(getActivity());
            if (spinner != null) {
                spinner.show();
            }

            // Request body fields, sent as a JSON object.
            final Map<String, String> dataMap = new HashMap<>();

            dataMap.put("action", "media_poll_vote");
            dataMap.put("poll_id", pollId);
            dataMap.put("post_id", postId);
            dataMap.put("answer_id", answerId);

            // A new request queue is created for each vote instead of the shared VolleySingleton
            // queue.
            RequestQueue queue = Volley.newRequestQueue(getActivity());

            // The endpoint is resolved against the voted article's host, taken from the
            // article_url in the poll link.
            Uri baseURL = Uri.parse(articleURL);
            if (baseURL.getHost() != null) {
                String url = getResources().getString(R.string.carbon_url_prefix) + baseURL.getHost() + mediaPollURL;

                JSONObject jo = new JSONObject(dataMap);

                BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest(getActivity(), Request.Method.POST, url, jo,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                if (isAdded()) {
                                    if (spinner != null) {
                                        if (spinner.isShowing()) {
                                            spinner.dismiss();
                                        }
                                    }

                                    try {
                                        String title = "Success";
                                        String message = "";

                                        if (response.has("message")) {
                                            message = response.getString("message");
                                        }

                                        // A failed key of 1 makes the dialog title Error. Any
                                        // failed key means no vote time is stored. Without it, the
                                        // vote time is saved and the re-vote hint is appended when
                                        // density is a non-zero number.
                                        if (response.has("failed")) {
                                            if (response.getInt("failed") == 1) {
                                                title = "Error";
                                            }
                                        } else {
                                            if (!density.equals("none") && Integer.parseInt(density) != 0) {
                                                message += " You may vote again again in: " + Integer.parseInt(density) + " hour(s)";
                                            }

                                            // remember the vote time on the device
                                            SharedPreferences.Editor ed = prefs.edit();
                                            ed.putLong(postId + "-" + pollId, new Date().getTime());
                                            ed.apply();
                                        }

                                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                        alertDialog.setTitle(title);
                                        alertDialog.setMessage(message);

                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                        alertDialog.show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error the spinner is dismissed and nothing is shown to the user.
                        VolleyLog.d("DataMap", "Error: " + error.getMessage());

                        if (isAdded()) {
                            if (spinner != null) {
                                if (spinner.isShowing()) {
                                    spinner.dismiss();
                                }
                            }
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Cache-Control", "no-cache");
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        return headers;
                    }
                };

                queue.add(jsObjRequest);
            }
        }
    }

    /**
     * Opens PanoActivity with the image URL as the imageURL extra.
     */
    private void openPano(String image) {
        Intent panoIntent = new Intent(getActivity(), PanoActivity.class);
        panoIntent.putExtra("imageURL", image);
        getActivity().startActivity(panoIntent);
    }

    /**
     * Returns true for every URL, so the WebView never navigates away from the article document;
     * each link is dispatched by its prefix instead.
     */
    private WebViewClient webClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            System.out.println(url);

            if (url.startsWith("gallery://")) {
                Uri uri = Uri.parse(url);

                if (uri.getQueryParameter("url") != null) {
                    String galleryURL = uri.getQueryParameter("url");

                    int portraitMode = 0;
                    int soloMode = 0;
                    int index = 0;

                    if (uri.getQueryParameter("portraitmode") != null) {
                        portraitMode = Integer.valueOf(uri.getQueryParameter("portraitmode"));
                    }

                    if (uri.getQueryParameter("solomode") != null) {
                        soloMode = Integer.valueOf(uri.getQueryParameter("solomode"));
                    }

                    if (uri.getQueryParameter("index") != null) {
                        index = Integer.valueOf(uri.getQueryParameter("index"));
                    }

                    if (uri.getQueryParameter("galleryindex") != null) {
                        galleryURL += "&galleryindex=" + uri.getQueryParameter("galleryindex");
                    }

                    playGallery(galleryURL, portraitMode, soloMode, index);
                }

            } else if (url.startsWith("mediapoll://")) {
                Uri uri = Uri.parse(url);

                // A poll link is acted on only when all five parameters are present.
                if (uri.getQueryParameter("answer_id") != null && uri.getQueryParameter("poll_id") != null && uri.getQueryParameter("post_id") != null && uri.getQueryParameter("density") != null && uri.getQueryParameter("article_url") != null) {
                    String answerId = uri.getQueryParameter("answer_id");
                    String pollId = uri.getQueryParameter("poll_id");
                    String postId = uri.getQueryParameter("post_id");
                    String density = uri.getQueryParameter("density");
                    String articleURL = uri.getQueryParameter("article_url");

                    voteMediaPoll(answerId, pollId, postId, density, articleURL);
                }
            } else if (url.startsWith("pano://")) {
                Uri uri = Uri.parse(url);

                if (uri.getQueryParameter("image") != null) {
                    String image = uri.getQueryParameter("image");

                    openPano(image);
                }
            } else if (url.startsWith("tel:")) {
                // tel:, mailto: and sms: links open the dialer, mail or messaging app. A missing
                // handler is only logged.
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (url.startsWith("mailto:")) {
                try {
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setData(Uri.parse(url));
                    startActivity(i);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (url.startsWith("sms:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (url.contains("doubleclick.net") || url.contains("googleadservices")) {
                // ad clicks open in an external browser
                try {
                    // Ad click URLs go to an external viewer through ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // any other url is handed to the deep link handler
                Utility.deepLink(url, "", (MainActivity) getActivity(), realm);
            }

            // Returning true keeps the WebView on the current page for all links, including deep
            // links.
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // webViewLoading is set when a full document load starts and cleared when it finishes,
            // which pauses infinite scroll meanwhile.
            webViewLoading = true;
            System.out.println("PAGE STARTED");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webViewLoading = false;
            System.out.println("PAGE FINISHED");
        }
    };

    /**
     * Tells whether the form's user info differs from the stored user profile. Without a valid
     * user it is always true. Each field the form sends is compared case-insensitively, and a
     * field missing on the user counts as a change.
     */
    private boolean sweepsUserInfoChanged(JSONObject userInfo) {
        if (!Utility.isValidUser()) {
            return true;
        }

        ParseUser user = ParseUser.getCurrentUser();

        if (user != null) {
            try {
                // Field names map from form to user: name to name, email to emailAddress, phone to
                // phone, zipcode to zip.
                if (userInfo.has("name")) {
                    if (!user.has("name")) {
                        return true;
                    }

                    String name = user.getString("name");
                    if (name != null && !name.toLowerCase().equals(userInfo.getString("name").toLowerCase())) {
                        return true;
                    }
                }

                if (userInfo.has("email")) {
                    if (!user.has("emailAddress")) {
                        return true;
                    }

                    String emailAddress = user.getString("emailAddress");
                    if (emailAddress!= null && !emailAddress.toLowerCase().equals(userInfo.getString("email").toLowerCase())) {
                        return true;
                    }
                }

                if (userInfo.has("phone")) {
                    if (!user.has("phone")) {
                        return true;
                    }

                    String phone = user.getString("phone");
                    if (phone!= null && !phone.toLowerCase().equals(userInfo.getString("phone").toLowerCase())) {
                        return true;
                    }
                }

                if (userInfo.has("zipcode")) {
                    if (!user.has("zip")) {
                        return true;
                    }

                    String zip = user.getString("zip");
                    if (zip!= null && !zip.toLowerCase().equals(userInfo.getString("zipcode").toLowerCase())) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Also reached when there is no current user or a field cannot be read.
        return false;
    }

    /**
     * Offers to save sweeps form details to the user profile when they differ from it. Yes writes
     * them to the current valid user, or logs in anonymously first and writes them to that user.
     * Both paths then save in the background and copy user data to the installation.
     */
    private void saveSweepsUserInfo(final JSONObject userInfo) {
        if ( isAdded() ) {
            if (userInfo != null) {
                if (sweepsUserInfoChanged(userInfo)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.sweeps_user_info))
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    if (Utility.isValidUser()) {
                                        ParseUser user = ParseUser.getCurrentUser();

                                        if (user != null) {
                                            try {
                                                if (userInfo.has("name")) {
                                                    user.put("name", userInfo.getString("name"));
                                                }

                                                if (userInfo.has("email")) {
                                                    user.put("emailAddress", userInfo.getString("email"));
                                                }

                                                if (userInfo.has("phone")) {
                                                    user.put("phone", userInfo.getString("phone"));
                                                }

                                                if (userInfo.has("zipcode")) {
                                                    user.put("zip", userInfo.getString("zipcode"));
                                                }

                                                user.saveInBackground();

                                                BrandedApplication.getContext().saveUserDataToInstallation();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // Anonymous login is asynchronous. The fields are written
                                        // in its callback, and nothing is written when login
                                        // returns no user.
                                        ParseAnonymousUtils.logIn(new LogInCallback() {
                                            @Override
                                            public void done(ParseUser user, ParseException e) {
                                                if (user != null) {
                                                    try {
                                                        if (userInfo.has("name")) {
                                                            user.put("name", userInfo.getString("name"));
                                                        }

                                                        if (userInfo.has("email")) {
                                                            user.put("emailAddress", userInfo.getString("email"));
                                                        }

                                                        if (userInfo.has("phone")) {
                                                            user.put("phone", userInfo.getString("phone"));
                                                        }

                                                        if (userInfo.has("zipcode")) {
                                                            user.put("zip", userInfo.getString("zipcode"));
                                                        }

                                                        user.saveInBackground();

                                                        BrandedApplication.getContext().saveUserDataToInstallation();
                                                    } catch (JSONException ee) {
                                                        ee.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Shares the article in view, or the first article before any scroll, as plain text. It logs a
     * Firebase share event whose item id is the URL passed through Utility.truncate with 97.
     */
    private void share() {
        // With no articles downloaded yet, nothing happens.
        if (currentArticleIndex < articles.size() && articles.size() > 0) {
            if (currentArticleIndex == -1) {
                currentArticleIndex = 0;
            }

            Article article = articles.get(currentArticleIndex);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "article");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, Utility.truncate(article.getUrl(), 97));
            FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SHARE, params);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            String shareBody = "Check out: " + article.getUrl();
            String shareSub = getResources().getString(R.string.app_name);

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            Intent chooser = Intent.createChooser(shareIntent, "Share via");

            startActivity(chooser);
        }
    }

    /**
     * Toggles the saved state of the article in view for a valid user. Saving writes a
     * UserSavedArticle object; an article already saved in Realm is deleted instead. Users who are
     * not valid are sent to the account creation screen.
     */
    private void saveArticle() {
        if (currentArticleIndex < articles.size() && articles.size() > 0) {
            if (currentArticleIndex == -1) {
                currentArticleIndex = 0;
            }

            final Article article = articles.get(currentArticleIndex);

            ParseUser currentUser = ParseUser.getCurrentUser();

            if (Utility.isValidUser()) {
                if (!isArticleSaved()) {
                    Toast.makeText(getActivity(), getString(R.string.article_saved), Toast.LENGTH_SHORT).show();

                    // The icon switches before the save completes. Success re-imports saved
                    // articles and refreshes the icon from Realm.
                    saveArticleButton.setImageResource(R.drawable.fave_icon_saved);

                    ParseObject parseObject = new ParseObject("UserSavedArticle");
                    if (article.getDate() != null) {
                        parseObject.put("date", article.getDate());
                    }

                    parseObject.put("dateGMT", new Date(article.getDateGMT()));

                    if (article.getTitle() != null) {
                        parseObject.put("title", article.getTitle());
                    }

                    if (article.getUrl() != null) {
                        parseObject.put("url", article.getUrl());
                    }

                    parseObject.put("articleId", article.getId());

                    if (article.getPodContent() != null) {
                        parseObject.put("podContent", article.getPodContent());
                    }

                    if (article.getPodHeader() != null) {
                        parseObject.put("podHeader", article.getPodHeader());
                    }

                    if (article.getPodHeaderType() != null) {
                        parseObject.put("podHeaderType", article.getPodHeaderType());
                    }

                    if (article.getThumbnail() != null) {
                        parseObject.put("thumbnail", article.getThumbnail());
                    }

                    if (article.getCaption() != null) {
                        parseObject.put("caption", article.getCaption());
                    }

                    // The saved object is tied to the current user, which deleteArticle later
                    // queries by.
                    parseObject.put("user", currentUser);

                    if (article.getDfpAdSettings() != null) {
                        parseObject.put("dfpAdSettings", article.getDfpAdSettings());
                    }

                    if (article.getZergnetId() != null) {
                        parseObject.put("zergnetId", article.getZergnetId());
                    }

                    if (article.getCrossPostAttribution() != null) {
                        parseObject.put("crossPostAttribution", article.getCrossPostAttribution());
                    }

                    if (article.getSponsors() != null) {
                        parseObject.put("sponsors", article.getSponsors());
                    }

                    if (article.getPodFooter() != null) {
                        parseObject.put("podFooter", article.getPodFooter());
                    }

                    if (article.getFacebookAppId() != null) {
                        parseObject.put("facebookAppId", article.getFacebookAppId());
                    }

                    if (article.getAuthors() != null) {
                        parseObject.put("authors", article.getAuthors());
                    }

                    // Boolean flags are always written; other fields only when non-null.
                    parseObject.put("disableInfiniteScroll", article.isDisableInfiniteScroll());
                    parseObject.put("disableInArticleAdApp", article.isDisableInArticleAdApp());

                    parseObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // On failure only the message is logged, and the icon stays in its
                            // saved state.
                            if (e == null) { // success
                                if ( isAdded() ) {
                                    // re-download the saved articles so the new one is included
                                    SavedArticle.downloadAndImportSavedArticles(new OnSavedArticlesDownloadCompleteListener() {
                                        @Override
                                        public void onSavedArticlesDownloadComplete() {
                                            if ( isAdded() ) {
                                                updateSaveArticleButton();

                                                Bundle params = new Bundle();
                                                params.putString("label", Utility.truncate(article.getUrl(), 97));
                                                FirebaseAnalytics.getInstance(getActivity()).logEvent("article_saved", params);
                                            }
                                        }
                                    });
                                }
                            } else {
                                System.out.println(e.getMessage());
                            }

                        }
                    });
                } else {
                    deleteArticle(article);
                }
            } else { // open the account screen if the user tries to save an article while not logged in
                AccountCreateFragment accountCreateFragment = new AccountCreateFragment();
                ((MainActivity)getActivity()).changeFragment(accountCreateFragment);
            }
        }
    }

    /**
     * Removes every UserSavedArticle of the current user with this URL. Each deletion then
     * re-imports the saved list, so the Realm SavedArticle table catches up.
     */
    private void deleteArticle(final Article article) {
        Toast.makeText(getActivity(), getString(R.string.article_unsaved), Toast.LENGTH_SHORT).show();

        // The icon is switched back at once, before the server confirms.
        saveArticleButton.setImageResource(R.drawable.fave_icon);

        ParseUser currentUser = ParseUser.getCurrentUser();

        if (currentUser != null) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("UserSavedArticle");
            query.whereEqualTo("user", currentUser);
            query.whereEqualTo("url", article.getUrl());

            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> parseArticles, ParseException e) {
                    if (e == null) {
                        for (final ParseObject parseObject : parseArticles) {
                            parseObject.deleteInBackground(new DeleteCallback() {
                                public void done(ParseException e) {
                                    SavedArticle.downloadAndImportSavedArticles(new OnSavedArticlesDownloadCompleteListener() {
                                        @Override
                                        public void onSavedArticlesDownloadComplete() {
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Checks the Realm SavedArticle table by URL: that of the article in view, or the first
     * article URL before any scroll.
     */
    private boolean isArticleSaved() {
        String url;

        if (currentArticleIndex >= 0 && currentArticleIndex < articles.size()) {
            Article article = articles.get(currentArticleIndex);
            url = article.getUrl();
        } else {
            url = initialArticleURL;
        }

        RealmResults<SavedArticle> results =
                realm.where(SavedArticle.class)
                        .equalTo("url", url)
                        .findAll();
        if (results.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Sets the icon from Realm state. It is called on article changes and after a save completes.
     */
    private void updateSaveArticleButton() {
        if (isArticleSaved()) {
            saveArticleButton.setImageResource(R.drawable.fave_icon_saved);
        } else {
            saveArticleButton.setImageResource(R.drawable.fave_icon);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving the screen closes any open full-screen view through the same path the WebView
        // uses.
        if ( null != mCustomView && null != mWebChromeClient ) {
            mWebChromeClient.onHideCustomView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // intentionally does not call super
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pauses the WebView when its view is torn down. parentView itself is kept until
        // onDestroy.
        if (webView != null) {
            webView.onPause();
        }
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the cached view makes a later onCreateView inflate fresh.
        parentView = null;

        // Closes the Realm opened in onAttach; no query may run after this.
        realm.close();
    }

    /**
     * Delivers file picker results to the waiting page input. Lollipop and later use the Uri-array
     * callback for REQUEST_SELECT_FILE, where parseResult turns a cancel into null. Older versions
     * use the single-Uri callback for FILECHOOSER_RESULTCODE and pass null when the pick was not
     * OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Other request codes are ignored on this path.
            if (requestCode != REQUEST_SELECT_FILE)
                return;

            if ( null == uploadMessage ) {
                return;
            }

            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            uploadMessage = null;
        } else {
            if(requestCode == FILECHOOSER_RESULTCODE){
                if (null == mUploadMessage) return;

                Uri result = null;

                if ( null != data && resultCode == Activity.RESULT_OK ) {
                    result = data.getData();
                }

                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else {
                // On older versions, any other request code shows a failure toast.
                Toast.makeText(getActivity().getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Bridge that page scripts call as Android.<method>. The WebView calls these methods on a
     * background thread, which is why the two that touch views post their work to the UI thread.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Opens a podcast item through the app's deep-link handler when the page sends both
         * playlistId and itemId.
         */
        @JavascriptInterface
        public void launchPodcastPlayer(String json) {
            System.out.println("ROBIN JSON: " + json);

            try {
                JSONObject jsonObject = new JSONObject(json);

                if ( jsonObject.has("playlistId") && jsonObject.has("itemId") ) {
                    String playlistId = jsonObject.getString("playlistId");
                    String itemId = jsonObject.getString("itemId");

                    Utility.deepLink("app://podcasts/?playlistId=" + playlistId + "&itemId=" + itemId, "", (MainActivity) getActivity(), realm);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Receives sweeps form details from the page and passes them to saveSweepsUserInfo. A
         * parse failure is only logged.
         */
        @JavascriptInterface
        public void updateUserInfo(String json) {
            System.out.println("ROBIN JSON: " + json);

            try {
                JSONObject userInfo = new JSONObject(json);

                saveSweepsUserInfo(userInfo);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Hides the anchored ad while a YouTube video plays and shows it again otherwise.
         */
        @JavascriptInterface
        public void youtubePlayerStatusChanged(final String json) {
            // The call is dropped once the fragment is detached or no activity is attached.
            if ( isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("ROBIN JSON: " + json);
                        try {
                            JSONObject jsonObject = new JSONObject(json);

                            if (jsonObject.has("playing")) {
                                if (jsonObject.getBoolean("playing")) {
                                    // hide the anchored ad unit while a youtube video is playing
                                    anchoredUnitView.setVisibility(View.GONE);
                                } else {
                                    anchoredUnitView.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * Forwards a message from the page to DebugLog on the UI thread. The payload must be JSON
         * with a message field.
         */
        @JavascriptInterface
        public void debugLog(final String json) {
            if ( isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("ROBIN JSON: " + json);
                        try {
                            JSONObject jsonObject = new JSONObject(json);

                            if (jsonObject.has("message")) {
                                String message = jsonObject.getString("message");

                                System.out.println("DEBUG LOG: " + message);

                                DebugLog.log(getActivity(), message);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
