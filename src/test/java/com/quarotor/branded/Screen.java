package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quarotor.branded.activity.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Starts MainActivity as the launcher does, reads what it shows and acts on it as a user does (tap, type, back);
// servers answer on their own threads.
final class Screen {

    // An element with an href, or an onclick that sets location.href, and its inner HTML.
    private static final Pattern LINK = Pattern.compile(
            "<(\\w+)\\b([^>]*?(?:href\\s*=\\s*[\"']([^\"']*)[\"']|location\\.href\\s*=\\s*\\\\?[\"']([^\"'\\\\]*))[^>]*)>(.*?)</\\1>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The launched activity, already resumed and visible.
     */
    static MainActivity start(String pushedLink) {
        return launch(pushedLink).get();
    }

    /**
     * Clears FileProvider's folder cache first. A null or empty pushedLink starts the app as the
     * launcher does. Any other link is placed unescaped into the push extra's JSON, so it must
     * hold no quote or backslash.
     */
    static ActivityController<MainActivity> launch(String pushedLink) {
        // FileProvider keeps the folders of the first test that shared a file for good; each test has folders of its own
        try {
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // a FileProvider without that field fails every launch here, rather than letting tests
            // share folders.
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (pushedLink != null && !pushedLink.isEmpty()) {
            intent.putExtra("com.parse.Data", "{\"url\":\"" + pushedLink + "\"}");
        }
        // setup runs create, start, postCreate and resume, and makes the window visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Robolectric's activity reports the focus it is told of: tell it of the window's, as a device's activity reports it
        MainActivity activity = controller.get();
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        // keeps the reported focus in step with every later focus change in the window.
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((lost, gained) -> shadowOf(activity).setCurrentFocus(gained));
        return controller;
    }

    // The device runs the services the app starts: each is created once, then given each of its starts.
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Robolectric makes a new Application for each test; a change of application drops the
     * controllers of the test before.
     */
    private static Application servicesOf;
    private static int startId = 0;

    static void runServices() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        // getNextStartedService takes each start off the queue, so each start reaches its service
        // once.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // starts with no component, or for another package's class, are dropped.
            if (component == null || !component.getPackageName().equals(application.getPackageName())) {
                continue;
            }
            // start ids grow across the run and are never reused.
            controller(component.getClassName(), intent).withIntent(intent).startCommand(0, ++startId);
        }
    }

    // The app's running service of that class, created when it is not running yet.
    static Service service(Class<? extends Service> type) {
        // the intent is used only when the service is not running yet.
        return controller(type.getName(), new Intent(RuntimeEnvironment.getApplication(), type)).get();
    }

    /**
     * One controller per class name per application, created (onCreate run) on first use; later
     * intents reach it only through startCommand.
     */
    private static ServiceController<? extends Service> controller(String className, Intent intent) {
        Application application = RuntimeEnvironment.getApplication();
        if (application != servicesOf) {
            services.clear();
            servicesOf = application;
        }
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    // Parse Server's REST API with its master key (scripts/servers-start.sh): method, path after /parse/, JSON body or null.
    static JSONObject parse(String method, String path, String body) throws Exception {
        // A status of 400 or more throws from getInputStream, and an answer that is not a JSON
        // object throws JSONException. The master key comes from PARSE_MASTER_KEY when it is set.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "klaq-branded");
        connection.setRequestProperty("X-Parse-Master-Key", System.getenv().getOrDefault("PARSE_MASTER_KEY", "klaq-local-master-key"));
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    // A GET from the local servers; "" when it fails, so that a wait asks again.
    static String get(String url) {
        // an error status, a refused connection and a timeout all give "".
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each round runs the started services, moves the main looper on by 100 ms of its clock and
     * tests done. It then sleeps 50 ms of real time so server threads can answer. The test comes
     * after the first round, so waitFor(() -> true) lets exactly one round pass. Returns false
     * after 20 s; it never throws.
     */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    // Waits until no loading spinner shows and what shows has not changed for a while.
    static void settle(Supplier<String> shown) throws InterruptedException {
        // The first reading always counts as a change, as last starts null; shown must not give
        // null. Returns once the reading has stayed equal for over 1.5 s of real time with no
        // spinner showing, and returns just the same, without failing, after 20 s.
        String last = null;
        long stableSince = System.currentTimeMillis();
        long end = stableSince + 20000;
        while (System.currentTimeMillis() < end) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            String now = shown.get();
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (!spinning() && System.currentTimeMillis() - stableSince > 1500) {
                return;
            }
        }
    }

    // The page's loading spinner is gone: its answer, or its error, has been handled.
    static boolean loaded() {
        // false before any dialog has shown; only the most recent dialog is looked at.
        return ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing();
    }

    private static boolean spinning() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // a showing dialog that holds a visible ProgressBar.
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), ProgressBar.class) != null) {
                return true;
            }
        }
        return false;
    }

    // The dialog in front, if one that is not a loading spinner shows.
    static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // newest first, so the dialog in front wins. One whose visible views give no text, such as
        // a bare spinner, is passed over.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && !texts(dialog.getWindow().getDecorView()).isEmpty()) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Depth-first, parent before children, visible views only and none inside a closed drawer. A
     * TextView with text gives its text, with " [on]" added for a checked CheckedTextView. A
     * compound button with text is a TextView, so it gives only its text. One without text gives
     * "[on]" or "[off]": a row "Contests" beside a textless switch that is off gives "Contests",
     * "[off]".
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CheckedTextView && ((CheckedTextView) view).isChecked()) {
            texts.add(((TextView) view).getText() + " [on]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof CompoundButton) {
            texts.add(((CompoundButton) view).isChecked() ? "[on]" : "[off]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!closedDrawer(((ViewGroup) view).getChildAt(i))) {
                    collect(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }
    }

    // The side menu while it is closed: on screen, but not showing.
    private static boolean closedDrawer(View view) {
        // DrawerLayout tells a drawer from its content by gravity: the content child has none.
        return view.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity != Gravity.NO_GRAVITY
                && !((DrawerLayout) view.getParent()).isDrawerOpen(view);
    }

    /**
     * Preorder, root included when it matches; type.isInstance checks each cast.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // the root itself is tested too, so a closed drawer given as root yields nothing.
        if (view.getVisibility() == View.VISIBLE && !closedDrawer(view)) {
            if (type.isInstance(view)) {
                found.add((T) view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    found.addAll(all(((ViewGroup) view).getChildAt(i), type));
                }
            }
        }
        return found;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        List<T> found = all(view, type);
        // the first match in preorder, or null.
        return found.isEmpty() ? null : found.get(0);
    }

    // The visible view that shows this text (or has it as its description), the exact text first, then one of its lines.
    private static View find(View root, String text) {
        for (int pass = 0; pass < 3; pass++) {
            for (View view : all(root, View.class)) {
                CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
                if (shown != null && (pass == 0 ? shown.toString().trim().equals(text) : pass == 1 ? shown.toString().trim().equalsIgnoreCase(text)
                        : List.of(shown.toString().split("\n")).contains(text))) {
                    return view;
                }
            }
        }
        return null;
    }

    // The text of the HTML a WebView was given, or the address it was asked to load.
    static String web(WebView webView) {
        ShadowWebView shadow = shadowOf(webView);
        String html = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data
                : shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : null;
        return html != null ? Html.fromHtml(html.replaceAll("(?is)<(script|style)\\b.*?</\\1>", "")).toString().replace("\uFFFC", "").trim() : shadow.getLastLoadedUrl();
    }

    // Taps what shows the text: a dialog's button or row first, then the screen, then the side menu's rows
    // (opened as the user opens it), then a link inside a web page. False when nothing shows it.
    static boolean tap(Activity activity, String text) {
        // a showing dialog takes every tap: neither the side menu nor a page link is tried while
        // one is in front.
        Dialog dialog = dialog();
        View view = find(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), text);
        if (view == null && dialog == null && activity instanceof MainActivity) {
            View drawer = ((MainActivity) activity).mNavigationDrawerFragment.getView();
            view = find(drawer, text);
            if (view == null && drawer instanceof ListView) {
                // the rows below the drawer's height show once the user scrolls down to them
                ((ListView) drawer).setSelection(((ListView) drawer).getCount() - 1);
                // the list lays out the newly shown rows only when the main looper runs.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                view = find(drawer, text);
            }
        }
        if (view != null) {
            click(view);
            return true;
        }
        return dialog == null && tapLink(activity.getWindow().getDecorView(), text);
    }

    /**
     * Walks up from the view. The first view with a click listener is clicked, and a row of an
     * AdapterView is given to its list as an item click at that row's position. With neither, the
     * view itself is clicked.
     */
    private static void click(View view) {
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            // the listener test comes before the list test, so a row with its own listener takes
            // the tap and the list's item listener does not get it.
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        view.performClick();
    }

    // The engine hands a tapped link's address to the page's WebViewClient, and loads it when the client does not take it.
    private static boolean tapLink(View root, String text) {
        for (WebView webView : all(root, WebView.class)) {
            ShadowWebView shadow = shadowOf(webView);
            String html = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data
                    : shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : "";
            String base = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().baseUrl : shadow.getLastLoadedUrl();
            Matcher link = LINK.matcher(html);
            while (link.find()) {
                if (Html.fromHtml(link.group(5).replaceAll("<[^>]*>", " ")).toString().trim().replaceAll("\\s+", " ").equalsIgnoreCase(text)) {
                    String href = link.group(3) != null ? link.group(3) : link.group(4);
                    Uri url = base == null ? Uri.parse(href) : Uri.parse(java.net.URI.create(base).resolve(href).toString());
                    WebViewClient client = shadow.getWebViewClient();
                    if (client == null || !client.shouldOverrideUrlLoading(webView, request(url))) {
                        webView.loadUrl(url.toString());
                    }
                    // true once the address is handed over, whether the client took it or the view
                    // loaded it.
                    return true;
                }
            }
        }
        return false;
    }

    // A page script's call of the page's "Android" interface: method(argument), as the page's script would make it.
    static boolean callPage(Activity activity, String method, String argument) throws Exception {
        for (WebView webView : all(activity.getWindow().getDecorView(), WebView.class)) {
            // the object the app added under "Android"; the first WebView that has one takes the
            // call.
            Object bridge = shadowOf(webView).getJavascriptInterface("Android");
            if (bridge != null) {
                // the method must be public and take one String; an exception it throws comes back
                // wrapped in InvocationTargetException.
                bridge.getClass().getMethod(method, String.class).invoke(bridge, argument);
                return true;
            }
        }
        return false;
    }

    /**
     * As a user's tap on a link gives it: top frame, with a gesture, no redirect, a GET without
     * headers.
     */
    private static WebResourceRequest request(Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return url;
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    // Types into the view of that id name (or, for a field without one, that hint), in the dialog in front or on the screen.
    // False when none shows.
    static boolean type(Activity activity, String idName, String text) {
        // 0 when the app has no id of that name; the search then goes by hint alone.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = dialog();
        View view = id == 0 ? null : dialog != null ? dialog.findViewById(id) : activity.findViewById(id);
        for (TextView field : all((dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView(), TextView.class)) {
            // the first field in preorder whose hint equals the name, and only when no view has
            // the id.
            if (view == null && field.getHint() != null && field.getHint().toString().equals(idName)) {
                view = field;
            }
        }
        if (view == null) {
            // a field of a web page on screen, by its id
            for (WebView page : all(activity.getWindow().getDecorView(), WebView.class)) {
                // only a page given with a base URL counts, as html gives "" for any other; the
                // text waits in values for a page script to read it.
                if (web(page) != null && PageFields.html(page).matches("(?s).*\\bid=['\"]" + Pattern.quote(idName) + "['\"].*")) {
                    PageFields.values.put(idName, text);
                    return true;
                }
            }
        }
        // an id found on a view that is not a text field gives false.
        if (!(view instanceof TextView)) {
            return false;
        }
        // the user taps into the field, which takes the focus, then types
        view.requestFocus();
        ((TextView) view).setText(text);
        return true;
    }

    // The web engine's answer to a page script that reads a field (document.getElementById('<id>').value): what was
    // typed into it (type:<id>=<text>), as a JSON string, or null. Robolectric's WebView runs no script.
    @Implements(WebView.class)
    public static class PageFields extends ShadowWebView {
        /**
         * Keyed by field id; typing again into the same id replaces the text.
         */
        static final Map<String, String> values = new HashMap<>();
        /**
         * only a single-quoted id matches, and only the first read in a script is answered.
         */
        private static final Pattern FIELD = Pattern.compile("document\\.getElementById\\('([^']*)'\\)\\.value");

        static String html(WebView page) {
            ShadowWebView shadow = shadowOf(page);
            return shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data : "";
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // super keeps the shadow's record of the script.
            super.evaluateJavascript(script, callback);
            Matcher field = FIELD.matcher(script);
            if (callback != null && field.find()) {
                String value = values.get(field.group(1));
                // the callback runs before evaluateJavascript returns. With nothing typed it gets
                // "null", else a JSON string: typing Sam gives "Sam" with its quotes. A script
                // that reads no field gets no callback.
                callback.onReceiveValue(value == null ? "null" : JSONObject.quote(value));
            }
        }
    }

    // Presses the back key: the dialog in front gets it, else the screen (its focused view first, then the activity).
    static void back(Activity activity) {
        Dialog dialog = dialog();
        // a key press is a down, then an up. The dialog is read once, so both go to the same
        // window even if the down closes it.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog != null) {
                dialog.dispatchKeyEvent(key);
            } else {
                activity.dispatchKeyEvent(key);
            }
        }
    }
}
