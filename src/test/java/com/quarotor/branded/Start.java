package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarotor.branded.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

// The start command (scripts/start.sh): opens the app, prints what shows and writes target/screen.png, opens the
// side menu, prints it and writes target/drawer.png; then runs the steps (tap:<text>, type:<id name>=<text>, back,
// js:<method>=<argument> as a page's script calls the page's Android interface, location:<latitude>,<longitude> as the
// device's GPS finds itself there, facing:<degrees> as the phone turns to that heading, answer as the app opened for a
// result answers, scroll as the user drags the web page up by a screen,
// pull as the user pulls the list down to refresh it),
// printing what shows after each, and writes the last screen to target/screen.png.
// The screen is a common phone's (411 x 891 dp).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = Screen.PageFields.class)
public class Start {

    // The app's activities, the one in front last; the first is MainActivity.
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();

    /**
     * The whole command runs as this one test: the steps file comes from the "steps" property and
     * the link from the "link" property.
     */
    @Test
    public void start() throws Exception {
        // the device is a phone
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Device.setUp();
        // the device plays the files the app records or downloads; Robolectric decodes none: each lasts 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        String steps = System.getProperty("steps");
        // Without a "steps" property there are no steps, so only the first screen and the drawer
        // are shown. Otherwise each line of the file is one step.
        List<String> stepList = steps == null ? List.of() : Files.readAllLines(Paths.get(steps));
        // pref:<name>=<true|false> steps are the app's settings as a developer sets them before it starts
        for (String step : stepList) {
            // Settings are written before the launch so that the app reads them when it starts.
            // The name is what lies between "pref:" and the first '='. Anything but "true" (in any
            // case) is stored as false.
            if (step.startsWith("pref:") && step.contains("=")) {
                // commit() writes at once, not later, so the values are in place before
                // Screen.launch runs.
                RuntimeEnvironment.getApplication().getSharedPreferences("com.quarotor.branded", android.content.Context.MODE_PRIVATE).edit()
                        .putBoolean(step.substring(5, step.indexOf('=')), Boolean.parseBoolean(step.substring(step.indexOf('=') + 1))).commit();
            }
        }
        ActivityController<MainActivity> launched = Screen.launch(System.getProperty("link"));
        activities.push(launched);
        Screen.waitFor(Screen::loaded);
        // Opens any activity the app started while launching, so the first screen printed is the
        // one in front.
        settle();
        show("SCREEN", activities.peek().get().getWindow().getDecorView().getRootView(), "target/screen.png");
        // The drawer is shown only while MainActivity is still in front, and not when it opened
        // another activity over itself.
        if (activities.peek() == launched) {
            MainActivity main = launched.get();
            // Without animation, the drawer is fully open for the picture. Closing it the same way
            // means the first step starts on the plain screen.
            main.mNavigationDrawerFragment.mDrawerLayout.openDrawer(GravityCompat.START, false);
            Screen.waitFor(() -> true);
            show("DRAWER", main.mNavigationDrawerFragment.getView(), "target/drawer.png");
            main.mNavigationDrawerFragment.mDrawerLayout.closeDrawer(GravityCompat.START, false);
        }

        for (String step : stepList) {
            // Once the last activity has closed, the remaining steps are passed over.
            if (step.isEmpty() || step.startsWith("pref:") || activities.isEmpty()) {
                continue;
            }
            System.out.println("=== " + step);
            Activity activity = activities.peek().get();
            if (step.equals("back")) {
                Screen.back(activity);
            } else if (step.startsWith("tap:")) {
                if (!Screen.tap(activity, step.substring(4))) {
                    System.out.println("NOT FOUND: " + step.substring(4));
                }
            } else if (step.startsWith("type:") && step.contains("=")) {
                // The id name ends at the first '=', so the typed text may itself hold '='. For
                // example, "type:query=a=b" types "a=b".
                if (!Screen.type(activity, step.substring(5, step.indexOf('=')), step.substring(step.indexOf('=') + 1))) {
                    System.out.println("NOT FOUND: " + step.substring(5, step.indexOf('=')));
                }
            } else if (step.startsWith("js:") && step.contains("=")) {
                // The method name ends at the first '=', and everything after it is the argument.
                if (!Screen.callPage(activity, step.substring(3, step.indexOf('=')), step.substring(step.indexOf('=') + 1))) {
                    System.out.println("NOT FOUND: a web page with the Android interface");
                }
            } else if (step.equals("auto") || step.startsWith("auto:")) {
                // Each auto step connects anew. A plain "auto" lists the root's children,
                // "auto:pause" pauses, and any other "auto:<id>" plays that media id.
                MediaBrowserCompat car = Car.connect();
                if (step.equals("auto")) {
                    for (MediaBrowserCompat.MediaItem item : Car.children(car, car.getRoot())) {
                        System.out.println("AUTO: " + item.getMediaId() + " " + item.getDescription().getTitle() + (item.isPlayable() ? " (playable)" : " (browsable)"));
                    }
                } else if (step.equals("auto:pause")) {
                    Car.controls(car).onPause();
                } else {
                    Car.controls(car).onPlayFromMediaId(step.substring(5), null);
                }
            } else if (step.startsWith("push:")) {
                // what Parse's push service hands the app's push receiver
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("com.parse.Data", step.substring(5)));
            } else if (step.startsWith("reply:")) {
                reply(step.substring(6));
            } else if (step.startsWith("location:") && step.contains(",")) {
                // The latitude lies before the first comma and the longitude after it. A value
                // that is not a number throws NumberFormatException and ends the run.
                Device.at(Double.parseDouble(step.substring(9, step.indexOf(','))), Double.parseDouble(step.substring(step.indexOf(',') + 1)));
            } else if (step.startsWith("facing:")) {
                Device.face(Float.parseFloat(step.substring(7)));
            } else if (step.equals("scroll")) {
                List<WebView> pages = Screen.all(activity.getWindow().getDecorView(), WebView.class);
                if (pages.isEmpty()) {
                    System.out.println("NOT FOUND: a web page to scroll");
                } else {
                    // by the screen's height: the page's own is not laid out here
                    pages.get(0).scrollBy(0, activity.getWindow().getDecorView().getHeight());
                }
            } else if (step.equals("pull")) {
                List<SwipeRefreshLayout> lists = Screen.all(activity.getWindow().getDecorView(), SwipeRefreshLayout.class);
                if (lists.isEmpty()) {
                    System.out.println("NOT FOUND: a list to pull down");
                } else {
                    // a pull ends as on a phone: the spinner shows and the layout tells its listener
                    lists.get(0).setRefreshing(true);
                    ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(lists.get(0), "mListener")).onRefresh();
                }
            } else if (step.equals("answer")) {
                if (!Device.answer(activity)) {
                    System.out.println("NOT FOUND: an app the app opened for a result");
                }
            } else if (step.startsWith("notify:")) {
                if (!tapNotification(step.substring(7))) {
                    System.out.println("NOT FOUND: " + step.substring(7));
                }
            } else {
                System.out.println("UNKNOWN STEP: " + step);
                // An unknown step skips the settling and the printing, so nothing more shows for
                // it.
                continue;
            }
            // A step that found nothing still settles and prints the screen.
            settle();
            if (activities.isEmpty()) {
                System.out.println("CLOSED: the app was closed");
            } else {
                show("SCREEN", activities.peek().get().getWindow().getDecorView().getRootView(), "target/screen.png");
            }
        }
    }

    // The DJ answers this user's last chat message, as the studio's chat console writes it to Parse.
    static void reply(String text) throws Exception {
        // A user must be logged in, because the current user's id is read directly.
        String user = com.parse.ParseUser.getCurrentUser().getObjectId();
        // This is the newest message the user sent, with fromDJ false. The where clause is JSON,
        // URL-encoded into the query. With no such message, getJSONObject(0) throws JSONException.
        JSONObject last = Screen.parse("GET", "classes/ChatMessage?order=-createdAt&limit=1&where="
                + java.net.URLEncoder.encode(new JSONObject().put("userObjectId", user).put("fromDJ", false).toString(), "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0);
        // The reply carries that message's showName, is marked fromDJ, and is marked not seen.
        Screen.parse("POST", "classes/ChatMessage", new JSONObject().put("message", text).put("fromDJ", true).put("seen", false)
                .put("userObjectId", user).put("showName", last.getString("showName")).toString());
    }

    // Lets the app answer, then opens the app's own activities it started, and closes those that finished.
    private void settle() throws Exception {
        Screen.settle(this::state);
        Intent started;
        // The intent is peeked before it is taken, so it can be compared with the top activity's
        // for-result record.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null) {
            // an app opened for a result waits for the answer step
            ShadowActivity.IntentForResult forResult = shadowOf(activities.peek().get()).peekNextStartedActivityForResult();
            // The check is for the same Intent object. Permission requests are left out because
            // they are granted below, not answered by the answer step.
            if (forResult != null && forResult.intent == started && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                Device.opened = forResult;
            }
            // Taking the intent off the queue is what lets the loop end.
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                // MainActivity is a single task: the screens above it close and it gets the intent
                System.out.println("ACTIVITY: " + started.getComponent().getClassName());
                // The first entry is MainActivity, and it is kept. The entries above it close in
                // pause, stop, destroy order.
                while (activities.size() > 1) {
                    activities.pop().pause().stop().destroy();
                }
                activities.peek().newIntent(started).resume();
            } else if (started.getComponent() != null && started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                System.out.println("ACTIVITY: " + started.getComponent().getClassName());
                // As on a device, the activity below pauses before the new one is created and
                // resumed. The started intent becomes the new activity's intent.
                activities.peek().pause();
                activities.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                // Other apps are not opened, only printed. Permission requests are never printed
                // here.
                System.out.println("INTENT: " + describe(started));
            }
            // A newly opened activity may itself start others, which this loop picks up.
            Screen.settle(this::state);
        }
        // a permission the app asks for: the user allows it
        ShadowActivity.PermissionsRequest asked = activities.isEmpty() ? null : shadowOf(activities.peek().get()).getLastRequestedPermission();
        // getLastRequestedPermission keeps returning the same request, so the identity check keeps
        // it from being granted twice.
        if (asked != null && asked != lastAsked) {
            lastAsked = asked;
            System.out.println("PERMISSION: " + String.join(", ", asked.requestedPermissions) + " (allowed)");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            // the answer comes back as the system's permission screen gives it (which also ends the request)
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.requestedPermissions.length]);
            // dispatchRequestPermissionsResult is not public, so it is reached by reflection.
            ReflectionHelpers.callInstanceMethod(Activity.class, activities.peek().get(), "dispatchRequestPermissionsResult",
                    ReflectionHelpers.ClassParameter.from(int.class, asked.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
            // Once allowed, the app may open screens or ask again. The recursive call also closes
            // finished activities, hence the return.
            settle();
            return;
        }
        // A resumed activity may finish in turn, so the loop keeps popping until the one in front
        // is still running.
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) {
                activities.peek().resume();
                Screen.settle(this::state);
            }
        }
    }

    /**
     * The number of toasts already printed; only a newer toast is printed.
     */
    private int toasts = 0;
    private ShadowActivity.PermissionsRequest lastAsked;

    private static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    // A notification button's title, or the name of its icon when it has none.
    private static String label(Notification.Action button) {
        // An empty title counts as none.
        if (button.title != null && button.title.length() > 0) {
            return button.title.toString();
        }
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(button.getIcon().getResId());
    }

    // The user taps a button of one of the app's notifications, or a notification that shows that title or text.
    private static boolean tapNotification(String action) throws Exception {
        // The first match wins. A notification's title and text are checked before its buttons,
        // and matching ignores case.
        for (Notification notification : notifications()) {
            if (action.equalsIgnoreCase(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    || action.equalsIgnoreCase(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                notification.contentIntent.send();
                return true;
            }
            // A notification without buttons has null actions.
            for (Notification.Action button : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                if (label(button).equalsIgnoreCase(action)) {
                    button.actionIntent.send();
                    return true;
                }
            }
        }
        return false;
    }

    // What shows; a video on the screen of an open activity keeps it changing.
    private String state() {
        Dialog dialog = Screen.dialog();
        Activity top = activities.isEmpty() ? null : activities.peek().get();
        boolean video = top != null && !top.isFinishing() && !Screen.all(top.getWindow().getDecorView(), SurfaceView.class).isEmpty();
        // While a video surface shows, the clock makes each state differ from the one before.
        return (video ? String.valueOf(SystemClock.uptimeMillis()) : "") + (top == null ? "" : Screen.texts(top.getWindow().getDecorView()).toString())
                + (dialog == null ? "" : Screen.texts(dialog.getWindow().getDecorView()).toString());
    }

    // action, data and extras; a chooser is described by the intent it offers
    private static String describe(Intent intent) {
        // A chooser wraps the real intent in EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        StringBuilder extras = new StringBuilder();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Arrays are printed element by element. For example, a String[] {"a", "b"} prints
                // as [a, b] instead of a type and hash.
                extras.append(extras.length() == 0 ? "" : ", ").append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        // For example, a send with one text extra and no data prints "android.intent.action.SEND
        // {android.intent.extra.TEXT=hi}". A missing action prints as "null".
        return intent.getAction() + " " + (intent.getData() == null ? "" : intent.getData()) + " {" + extras + "}";
    }

    private void show(String label, View shown, String png) throws Exception {
        for (String text : Screen.texts(shown)) {
            System.out.println(label + ": " + text);
        }
        for (WebView webView : Screen.all(shown, WebView.class)) {
            for (String line : String.valueOf(Screen.web(webView)).split("\n")) {
                if (!line.trim().isEmpty()) {
                    System.out.println("WEB: " + line.trim());
                }
            }
        }
        // The drawer print leaves out notifications and dialogs, since the screen print before it
        // already showed them.
        for (Notification notification : label.equals("DRAWER") ? List.<Notification>of() : notifications()) {
            StringBuilder buttons = new StringBuilder();
            for (Notification.Action button : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                buttons.append(" [").append(label(button)).append(']');
            }
            System.out.println("NOTIFICATION: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + buttons);
        }
        // When several toasts came since the last print, only the newest one's text is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = Screen.dialog();
        if (dialog != null && !label.equals("DRAWER")) {
            for (String text : Screen.texts(dialog.getWindow().getDecorView())) {
                System.out.println("DIALOG: " + text);
            }
        }
        // The root view is drawn, so drawer.png holds the whole window, not only the menu.
        View screen = shown.getRootView();
        // The view must be laid out, because a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect. Each call overwrites the file,
            // which leaves the last screen in it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
