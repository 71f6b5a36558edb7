/*
 * Robolectric tests that start MainActivity on article links served from SITE, drive it through
 * the Screen helpers, and then check three things: which fragment holds R.id.container, what the
 * WebView was loaded with, and what the Parse server and the local Realm store hold. Several tests
 * build extra pages by copying a sample index.json and changing it with string replacements. The
 * @After method removes those generated pages. Every test starts signed out, so account state
 * never carries over from one test to the next.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.parse.ParseUser;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.SavedArticle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.realm.Realm;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Articles: reading one, saving it, its gallery, poll and contest form, and where pages that are not articles go.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ArticleTest {

    /**
     * The tests read sample pages from this directory and write generated ones into it. A page
     * written as "name/index.json" here is opened by the link "/name/".
     */
    private static final Path SITE = Paths.get("target/test-site");

    @Before
    public void signedOut() {
        // Each test must start without an account. That is what makes the first tap on the star in
        // the save test open AccountCreateFragment instead of saving.
        ParseUser.logOut();
    }

    @After
    public void removeTestPages() throws Exception {
        // Only the four generated pages are removed. deleteIfExists does not throw when a test
        // failed or was skipped before writing its page.
        for (String page : new String[] {"method-external", "method-template", "method-section", "poll-without-density"}) {
            Files.deleteIfExists(SITE.resolve(page + "/index.json"));
        }
    }

    private static Fragment shown(MainActivity activity) {
        // The fragment in R.id.container is what these tests treat as the screen being shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static MainActivity open(String link, String title) throws Exception {
        MainActivity activity = Screen.start(link);
        // The wait passes only once the fragment is an ArticleFragment and its web content
        // contains the title. A fragment that has been pushed but not yet rendered is not enough.
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ArticleFragment && Screen.web(webView(activity)).contains(title)));
        return activity;
    }

    private static String dialogText() {
        // With no dialog this returns "", so the callers' contains checks are simply false instead
        // of failing on a null window.
        return Screen.dialog() == null ? "" : Screen.texts(Screen.dialog().getWindow().getDecorView()).toString();
    }

    private static JSONObject parse(String path) throws Exception {
        // A GET through Screen.parse with no body. Callers pass paths such as "users/<objectId>"
        // or a "classes/..." query, and then read "results" or plain fields from the answer.
        return Screen.parse("GET", path, null);
    }

    @Test
    public void homeRowOpensItsArticle() throws Exception {
        MainActivity activity = Screen.start(null);
        assertTrue(Screen.waitFor(() -> Screen.tap(activity, "Sample Station News 1")));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ArticleFragment && Screen.web(webView(activity)).contains("the sample station's story of the day")));
        assertTrue(Screen.web(webView(activity)).contains("Sample Station News 1"));
        assertEquals("http://127.0.0.1/sample-station-news-1/", shown(activity).getArguments().getString("requestURLString"));
    }

    @Test
    public void savedArticleIsOnTheServerAndInSavedArticlesUntilSwipedAway() throws Exception {
        MainActivity activity = open("/sample-station-news-2/", "Sample Station News 2");
        // without an account, the star opens the account screen first
        assertTrue(Screen.tap(activity, "Save Article"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof AccountCreateFragment));
        Screen.type(activity, "userEditText", "reader@station.example");
        assertTrue(Screen.tap(activity, "Create Account"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ArticleFragment && Utility.isValidUser()));

        assertTrue(Screen.tap(activity, "Save Article"));
        // The where clause is URL-encoded JSON that matches the article's absolute URL, so
        // savedCount counts only the saved records for this one article.
        String saved = "classes/UserSavedArticle?where=" + URLEncoder.encode("{\"url\":\"http://127.0.0.1/sample-station-news-2/\"}", "UTF-8");
        assertTrue(Screen.waitFor(() -> savedCount(saved) == 1));

        assertTrue(Screen.tap(activity, "Saved Articles"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof SavedArticlesFragment && Screen.texts(shown(activity).getView()).contains("Sample Station News 2")));
        // The swipe is made on the first visible row, the only saved article. It must bring up a
        // confirmation dialog instead of deleting straight away.
        swipeLeft(activity.findViewById(R.id.listView));
        assertTrue(Screen.waitFor(() -> dialogText().contains("Are you sure you want to delete this saved article?")));
        assertTrue(Screen.tap(activity, "Yes"));
        assertTrue(Screen.waitFor(() -> savedCount(saved) == 0));
        assertTrue(Screen.waitFor(() -> Screen.texts(shown(activity).getView()).contains(activity.getString(R.string.no_saved_articles))));

        // saved again, then deleted as the user leaves the list at once
        Screen.back(activity);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ArticleFragment && Screen.tap(activity, "Save Article")));
        assertTrue(Screen.waitFor(() -> savedCount(saved) == 1 && localSaved() == 1));
        assertTrue(Screen.tap(activity, "Saved Articles"));
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof SavedArticlesFragment && Screen.texts(shown(activity).getView()).contains("Sample Station News 2")));
        swipeLeft(activity.findViewById(R.id.listView));
        assertTrue(Screen.waitFor(() -> Screen.tap(activity, "Yes")));
        // Leaving the list right after "Yes" checks that the delete still reaches both the server
        // and Realm after the list fragment is gone.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(Screen.waitFor(() -> savedCount(saved) == 0 && localSaved() == 0));

        // a download that fails (the session is gone) keeps the saved list
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ArticleFragment && Screen.tap(activity, "Save Article")));
        assertTrue(Screen.waitFor(() -> savedCount(saved) == 1 && localSaved() == 1));
        // This finds the server's session object for the current token. Deleting it makes later
        // requests with that token fail, while ParseUser still holds it locally.
        String session = "sessions?where=" + URLEncoder.encode("{\"sessionToken\":\"" + ParseUser.getCurrentUser().getSessionToken() + "\"}", "UTF-8");
        Screen.parse("DELETE", "sessions/" + parse(session).getJSONArray("results").getJSONObject(0).getString("objectId"), null);
        boolean[] done = {false};
        // The callback flips a one-element array because a lambda can only capture effectively
        // final locals.
        SavedArticle.downloadAndImportSavedArticles(() -> done[0] = true);
        assertTrue(Screen.waitFor(() -> done[0]));
        // The failed download must leave the one locally saved article in place rather than clear
        // the list.
        assertEquals(1, localSaved());
    }

    private static int localSaved() {
        // This counts every SavedArticle in the default Realm, not only this URL. That is valid
        // here because the test saves only one article.
        return Realm.getDefaultInstance().where(SavedArticle.class).findAll().size();
    }

    private static boolean savedName(String path) {
        try {
            return parse(path).has("name");
        } catch (Exception e) {
            // Any failed request reads as "not yet", so a wait on savedName keeps waiting instead
            // of throwing.
            return false;
        }
    }

    private static int savedCount(String query) {
        try {
            return parse(query).getJSONArray("results").length();
        } catch (Exception e) {
            // -1 marks a failed request, so waits for exactly 0 or 1 never pass on an error.
            return -1;
        }
    }

    private static void swipeLeft(ListView list) {
        long now = SystemClock.uptimeMillis();
        // The y coordinate is the vertical middle of the first visible row. The list must already
        // have at least one child view.
        float y = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2f;
        // With a width of 1000 the finger goes down at x 980, moves to 500 after 50 ms and lifts
        // at 20 after 100 ms. All three events use the same y, giving a fast right-to-left drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() - 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 20, y, 0));
    }

    @Test
    public void galleryLinkOpensThePagerAtItsIndex() throws Exception {
        MainActivity activity = open("/sample-station-lead-story-1/", "The New Studio");
        // a gallery that fails to load lets go of its spinner
        shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), "gallery://?url=/no-such-gallery/");
        assertTrue(Screen.waitFor(Screen::loaded));
        shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity),
                "gallery://?url=/sample-studio-gallery/?singlePostGallery=1&portraitmode=0&index=2");
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof GalleryWidgetFragment));
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(Screen.waitFor(() -> Screen.texts(shown(activity).getView()).contains("Every record the station ever played.")));
    }

    @Test
    public void pollVoteIsCountedThenRepeatWaitsForItsDensity() throws Exception {
        MainActivity activity = open("/sample-station-lead-story-2/", "Sample Song A");
        assertTrue(Screen.tap(activity, "VOTE"));
        assertTrue(Screen.waitFor(() -> dialogText().contains("Success")));
        assertTrue(dialogText().contains("Thanks for voting!"));
        Screen.tap(activity, "OK");
        assertTrue(Screen.waitFor(() -> Screen.dialog() == null));

        assertTrue(Screen.tap(activity, "VOTE"));
        assertTrue(Screen.waitFor(() -> dialogText().contains("You already voted")));
        Screen.tap(activity, "OK");
        assertTrue(Screen.waitFor(() -> Screen.dialog() == null));

        // after the poll's 24 hours, the next vote is counted again
        activity.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit()
                .putLong("102-7", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        assertTrue(Screen.tap(activity, "VOTE"));
        assertTrue(Screen.waitFor(() -> dialogText().contains("Success")));
    }

    @Test
    public void pollWithoutDensityIsCountedAndAnApostropheKeepsTheAdSettings() throws Exception {
        String page = Files.readString(SITE.resolve("sample-station-lead-story-2/index.json"));
        Files.createDirectories(SITE.resolve("poll-without-density"));
        // Removing the density field checks that a poll without one still takes a vote. The
        // apostrophe added to the author name then has to survive being quoted into the page
        // script.
        Files.writeString(SITE.resolve("poll-without-density/index.json"), page.replace("\"density\": \"24\",", "").replace("Sample Station Staff", "Sample Station's Staff"));
        MainActivity activity = open("/poll-without-density/", "Sample Song A");
        // The pattern captures the single-quoted argument of JSON.parse in the loaded HTML. It
        // allows backslash escapes inside that argument, and the replaceAll below unescapes it by
        // dropping each backslash that comes before a character.
        Matcher settings = Pattern.compile("JSON\\.parse\\('((?:[^'\\\\]|\\\\.)*)'\\)").matcher(shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data);
        assertTrue(settings.find());
        JSONObject attrs = new JSONObject(settings.group(1).replaceAll("\\\\(.)", "$1")).getJSONObject("adPageSettings").getJSONObject("attrs");
        // The apostrophe comes back unchanged, so the escaping and the unescaping match.
        assertEquals("Sample Station's Staff", attrs.getString("author"));
        assertTrue(Screen.tap(activity, "VOTE"));
        assertTrue(Screen.waitFor(() -> dialogText().contains("Thanks for voting!")));
    }

    @Test
    public void contestFormsUserInfoIsSavedAfterYesAndHandedToTheForm() throws Exception {
        MainActivity activity = open("/sample-station-lead-story-3/", "Enter to win");
        // This calls the page's updateUserInfo bridge function with the form's fields as a JSON
        // string. The app should then ask whether to keep them.
        assertTrue(Screen.callPage(activity, "updateUserInfo", "{\"name\": \"Sam Reader\", \"email\": \"sam@station.example\", \"zipcode\": \"79912\"}"));
        assertTrue(Screen.waitFor(() -> dialogText().contains(activity.getString(R.string.sweeps_user_info))));
        assertTrue(Screen.tap(activity, "Yes"));
        // After "Yes" a Parse user exists with an objectId, even though the test began signed out.
        assertTrue(Screen.waitFor(() -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId() != null));
        String path = "users/" + ParseUser.getCurrentUser().getObjectId();
        assertTrue(Screen.waitFor(() -> savedName(path)));
        JSONObject user = parse(path);
        // The form's name, email and zipcode are stored in the user's name, emailAddress and zip
        // fields.
        assertEquals(List.of("Sam Reader", "sam@station.example", "79912"), List.of(user.getString("name"), user.getString("emailAddress"), user.getString("zip")));

        // the form of the reloaded article gets the user's fields
        activity.getSupportFragmentManager().popBackStackImmediate();
        Utility.deepLink("/sample-station-lead-story-3/", "", activity, null);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ArticleFragment && Screen.web(webView(activity)).contains("Enter to win")));
        // The form data is embedded as a base64 string passed to atob. It is decoded here, then
        // URL-decoded, into JSON whose sweeps.data.userInfo holds the saved user.
        Matcher form = Pattern.compile("atob\\('([^']*)'\\)").matcher(shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data);
        assertTrue(form.find());
        JSONObject data = new JSONObject(URLDecoder.decode(new String(Base64.decode(form.group(1), Base64.DEFAULT)), "UTF-8"));
        assertEquals("Sam Reader", data.getJSONObject("sweeps").getJSONObject("data").getJSONObject("userInfo").getString("name"));
    }

    @Test
    public void pagesThatAreNotArticlesGoWhereTheirMethodSends() throws Exception {
        String page = Files.readString(SITE.resolve("sample-station-news-3/index.json"));
        // Each pair gives a page directory and the method that replaces "get_single" in a copy of
        // sample-station-news-3. One copy is made per method.
        for (String[] method : new String[][] {{"method-external", "get_external"}, {"method-template", "get_single_ts_template"}, {"method-section", "get_category_posts"}}) {
            Files.createDirectories(SITE.resolve(method[0]));
            Files.writeString(SITE.resolve(method[0] + "/index.json"), page.replace("\"get_single\"", "\"" + method[1] + "\""));
        }
        MainActivity activity = Screen.start(null);
        // "/no-such-article/" has no page at all, and it falls back to WebFragment just as the
        // section method does.
        String[][] cases = {{"/method-external/", "MainFragment"}, {"/method-template/", "CategoryFragment"}, {"/method-section/", "WebFragment"},
                {"/no-such-article/", "WebFragment"}};
        for (String[] link : cases) {
            // Clearing the whole back stack first means each case is measured from the home
            // screen, with no entries left behind.
            activity.getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Utility.deepLink(link[0], "", activity, null);
            assertTrue(link[0], Screen.waitFor(() -> shown(activity).getClass().getSimpleName().equals(link[1])));
            // The external method leaves MainFragment in place with an empty back stack. Every
            // other case pushes exactly one entry.
            assertTrue(link[0], Screen.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == (link[1].equals("MainFragment") ? 0 : 1)));
        }
        // The external page was handed to another activity as a view of its absolute URL.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://127.0.0.1/method-external/", browser.getDataString());

        // offline, the article says so
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Utility.deepLink("/sample-station-news-3/", "", activity, null);
        assertTrue(Screen.waitFor(() -> shown(activity) instanceof ArticleFragment && Screen.web(webView(activity)).contains("No Internet Connection")));
    }
}
