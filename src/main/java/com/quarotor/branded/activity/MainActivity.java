/*
 * The single host activity: a custom action bar with a title or logo, a navigation drawer, and a
 * container in which changeFragment replaces screens and adds each one to the back stack. Deep
 * links from the launching intent, from later intents or from a link saved in the preferences are
 * read into deepLinkURL and followed through Utility.deepLink once the home screen is in place. It
 * owns a Realm for its whole life, which it passes to deep links and uses for the weather check on
 * back. Back closes the drawer first, then pops the stack. It also tells the application whether
 * the app is in the background.
 */
package com.quarotor.branded.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.MainFragment;
import com.quarotor.branded.NavigationDrawerFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.WeatherSettingsFragment;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.AlertChannel;
import com.quarotor.branded.model.WeatherLocation;

import org.json.JSONObject;

import io.realm.Realm;

public class MainActivity extends AppCompatActivity {

    /**
     * The action bar's views, found in onCreate.
     */
    public ImageButton imageButton;
    public TextView scavengerHuntPointsTV;
    public NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * The link read by readDeepLink, or null when there is none.
     */
    public String deepLinkURL;
    public int mobilePrestitialNavCount = 0;
    public int mobilePrestitialAdRefresh = 0;

    private TextView titleTextView;
    private ImageView logoImageView;
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Opened before followDeepLink, which passes it to Utility.deepLink.
        realm = Realm.getDefaultInstance();

        ActionBar actionBar = getSupportActionBar();
        // The custom view takes the place of the default title.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.activity_main_action_bar);
        View bar = actionBar.getCustomView();
        titleTextView = bar.findViewById(R.id.titleTextView);
        logoImageView = bar.findViewById(R.id.logoImageView);
        imageButton = bar.findViewById(R.id.imageButton);
        scavengerHuntPointsTV = bar.findViewById(R.id.scavengerHuntPointsTV);

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Must run before changeFragment, onBackPressed or the home button use mDrawerLayout.
        mNavigationDrawerFragment.setUp((DrawerLayout) findViewById(R.id.drawer_layout));

        // this device's alert channels, as a refresh of home takes them
        AlertChannel.downloadAndImportAlertChannels();

        // Runs even on recreation, so deepLinkURL is set again from the intent.
        readDeepLink(getIntent());
        if (savedInstanceState == null) {
            // commitNow puts home in the container at once, so it is in place before the link is
            // followed.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new MainFragment()).commitNow();
            // a recreated activity keeps the screens the link opened
            followDeepLink();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later calls to getIntent return this newest intent.
        setIntent(intent);
        readDeepLink(intent);
        // Home is not placed again here; the link is followed on top of the current screens.
        followDeepLink();
    }

    // A push or alarm hands its link in the "com.parse.Data" extra; a link kept while an update was forced waits in the preferences.
    // The link stays in deepLinkURL, so that home keeps it again if it has to force an update.
    private void readDeepLink(Intent intent) {
        SharedPreferences preferences = getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        // The extra holds JSON such as {"url": "..."}; a missing "url" gives null through
        // optString's default, and JSON that cannot be parsed leaves null as well.
        String data = intent == null ? null : intent.getStringExtra("com.parse.Data");
        // Reset first, so a link read earlier is not followed again.
        deepLinkURL = null;
        if (data != null) {
            try {
                deepLinkURL = new JSONObject(data).optString("url", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (preferences.contains("pendingDeepLinkURL")) {
            deepLinkURL = preferences.getString("pendingDeepLinkURL", null);
            preferences.edit().remove("pendingDeepLinkURL").apply();
        }
    }

    private void followDeepLink() {
        // An empty link is treated like no link.
        if (deepLinkURL != null && !deepLinkURL.isEmpty()) {
            Utility.deepLink(deepLinkURL, "", this, realm);
        }
    }

    public void changeTitle(String title) {
        // A null title hides the text and shows the logo; an empty string shows an empty title and
        // hides the logo.
        titleTextView.setText(title == null ? "" : title);
        titleTextView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        logoImageView.setVisibility(title == null ? View.VISIBLE : View.GONE);
    }

    public void changeFragment(Fragment fragment) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // Leaving the home screen first asks it to show its interstitial.
        if (current instanceof MainFragment) {
            ((MainFragment) current).showInterstitial();
        }
        mNavigationDrawerFragment.mDrawerLayout.closeDrawer(GravityCompat.START);
        // Each screen goes on the back stack, so back returns to the one before it; the
        // transaction is committed asynchronously.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    public void toggleFullScreen() {
        ActionBar actionBar = getSupportActionBar();
        // The bar and the full-screen flag always switch together, so they stay in step.
        if (actionBar.isShowing()) {
            actionBar.hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            actionBar.show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // The drawer is checked first, so back closes an open drawer before it leaves any screen.
        if (mNavigationDrawerFragment.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mNavigationDrawerFragment.mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (current instanceof WeatherSettingsFragment && realm.where(WeatherLocation.class).findAll().size() == 0) {
            // Without a saved location the weather settings ask how to choose one.
            ((WeatherSettingsFragment) current).onBackPressed();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The action bar's home button opens the drawer.
        if (item.getItemId() == android.R.id.home) {
            mNavigationDrawerFragment.mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marked as foreground on resume and as background before the pause completes.
        BrandedApplication.getContext().setInBackground(false);
    }

    @Override
    protected void onPause() {
        BrandedApplication.getContext().setInBackground(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the instance opened in onCreate.
        realm.close();
    }
}
