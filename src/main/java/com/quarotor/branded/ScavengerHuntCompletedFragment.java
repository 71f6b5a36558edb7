/*
 * Shows the screen reached after finishing the scavenger hunt, with the configured completion text
 * and four share buttons. A Realm instance opened in onAttach and closed in onDestroy serves the
 * settings lookups made while the view is built, so those lookups depend on that order. The point
 * total is read once from shared preferences when the view is built. The Facebook, Twitter and
 * email buttons each push that total to the hunt's Parse record before launching a share intent,
 * while SMS only shares. The attached activity must be a MainActivity, since it is cast to it for
 * the title and for a points label shown only while this screen is resumed.
 */
package com.quarotor.branded;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.ScavengerHuntSettings;

import io.realm.Realm;

import java.util.List;

public class ScavengerHuntCompletedFragment extends Fragment {

    private TextView titleTextView;
    private TextView completedTextView;
    private TextView shareTextView;
    private Button facebookButton, twitterButton, emailButton, smsButton;
    private SharedPreferences prefs;
    private View parentView;
    /**
     * Loaded by getPoints from the string stored under pointsKey. It stays 0 when nothing has been
     * saved, and that 0 is what syncPoints would then upload.
     */
    private int totalPoints = 0;
    private final static String pointsKey = "scavengerHuntPoints";
    MainActivity parentActivity = null;
    /**
     * Opened in onAttach and held until onDestroy, so queries made while the view exists can run
     * against it.
     */
    private Realm realm;
    /**
     * Built in onCreateView from the app name and store URL resources, so it is empty until then.
     * The Twitter, email and SMS paths all share it.
     */
    private String shareText = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        prefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
        shareText = "I just completed the " + getString(R.string.app_name) + " Scavenger Hunt!\nPlay today: " + getString(R.string.app_store_url);
        parentView = inflater.inflate(R.layout.scavenger_hunt_completed, container, false);
        parentActivity = (MainActivity) getActivity();
        // The generic title is set first and only replaced when the settings row exists and
        // carries a non-empty navbar title.
        parentActivity.changeTitle("Scavenger Hunt");
        ScavengerHuntSettings settings = realm.where(ScavengerHuntSettings.class).findFirst();
        if(settings != null && !settings.getNavbarTitle().isEmpty()){
            parentActivity.changeTitle(settings.getNavbarTitle());
        }
        facebookButton = (Button) parentView.findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                postToFacebook();
            }
        });
        twitterButton = (Button) parentView.findViewById(R.id.twitterButton);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                postToTwitter();
            }
        });
        emailButton = (Button) parentView.findViewById(R.id.emailButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                postToEmail();
            }
        });
        smsButton = (Button) parentView.findViewById(R.id.smsButton);
        smsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                postToSMS();
            }
        });

        titleTextView = (TextView) parentView.findViewById(R.id.titleTextView);
        completedTextView = (TextView) parentView.findViewById(R.id.completedTextView);
        shareTextView = (TextView) parentView.findViewById(R.id.shareTextView);
        // One asset typeface is loaded once here and applied to every label and button on the
        // screen.
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Thin.ttf");
        titleTextView.setTypeface(type);
        completedTextView.setTypeface(type);
        shareTextView.setTypeface(type);
        facebookButton.setTypeface(type);
        twitterButton.setTypeface(type);
        emailButton.setTypeface(type);
        smsButton.setTypeface(type);
        // Points must be loaded before any share button can be pressed, because the share handlers
        // upload totalPoints as it stands.
        getPoints();
        getCompletedDirections();
        return parentView;
    }

    /**
     * Shares the app's base URL rather than shareText. The first resolved ACTION_SEND activity
     * whose lower-cased package starts with com.facebook becomes the explicit target. If none is
     * found, the Facebook web sharer is opened in a browser with that URL as its u parameter.
     */
    private void postToFacebook() {
        syncPoints();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Utility.buildBaseUrl(getActivity()));
        boolean installed = false;
        List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook")) {
                    shareIntent.setPackage(info.activityInfo.packageName);
                    installed = true;
                    break;
                }
            }
        }
        if (installed) {
            startActivity(shareIntent);
        } else {
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + Utility.buildBaseUrl(getActivity());
            Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
            startActivity(fb);
        }
    }

    /**
     * Targets the exact activity class of the first handler from a package starting with
     * com.twitter.android, resolved with MATCH_DEFAULT_ONLY. With no such handler it only shows a
     * toast and starts no intent, though syncPoints has already been called.
     */
    private void postToTwitter() {
        syncPoints();
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        tweetIntent.setType("text/plain");
        PackageManager packManager = getActivity().getPackageManager();
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean resolved = false;
        for (ResolveInfo resolveInfo : resolvedInfoList) {
            if (resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
                tweetIntent.setClassName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name);
                resolved = true;
                break;
            }
        }
        if (resolved) {
            startActivity(tweetIntent);
        } else {
            Toast.makeText(getActivity(), "Twitter app isn't found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The message/rfc822 type narrows the chooser toward mail apps. The subject comes from the
     * app_label resource and the body is shareText passed through Html.fromHtml.
     */
    private void postToEmail() {
        syncPoints();
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_label));

        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText));
        i.setType("message/rfc822");
        startActivity(Intent.createChooser(i, getString(R.string.app_name)));
    }

    /**
     * Unlike the other three share handlers, this one does not call syncPoints, so pressing SMS
     * leaves the stored record unchanged.
     */
    private void postToSMS() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later the default SMS app is looked up and made the target of a
            // plain-text ACTION_SEND.
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            Intent mIntent = new Intent(Intent.ACTION_SEND);
            mIntent.setType("text/plain");
            mIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            if (defaultSmsPackageName != null)//Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
            {
                mIntent.setPackage(defaultSmsPackageName);
            }
            getActivity().startActivity(mIntent);
        } else //For older versions, open the SMS app through an sms: URI.
        {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse("sms:"));
            smsIntent.putExtra("sms_body", shareText);
            getActivity().startActivity(smsIntent);
        }
    }

    /**
     * Points are stored as a string and parsed here. For example, a stored "120" sets totalPoints
     * to 120, and a missing key leaves it at 0.
     */
    private void getPoints() {
        if (prefs.contains(pointsKey)) {
            totalPoints = Integer.valueOf(prefs.getString(pointsKey, null));
        }
    }

    /**
     * Fetches the ScavengerHuntUser object whose id is saved under scavengerHuntUser. It then
     * overwrites that object's points with totalPoints, copies the saved hunt version when one
     * exists and links the current Parse user when one is logged in. Both the fetch and the save
     * run in the background, so the share intent starts without waiting. A failed fetch skips the
     * update, and the save result is ignored.
     */
    private void syncPoints() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ScavengerHuntUser");
        query.getInBackground(prefs.getString("scavengerHuntUser", null), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    object.put("points", totalPoints);
                    if (prefs.contains("scavengerHuntVersion")) {
                        object.put("version", prefs.getString("scavengerHuntVersion", null));
                    }
                    ParseUser curUser = ParseUser.getCurrentUser();
                    if (curUser != null) {
                        object.put("user", curUser);
                    }
                    object.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Leaves the layout's own text in place when no settings row has been stored.
     */
    private void getCompletedDirections() {
        ScavengerHuntSettings settings = realm.where(ScavengerHuntSettings.class).findFirst();
        if (settings != null) {
            completedTextView.setText(settings.getCompletedText());
        }
    }

    /**
     * Reads the raw stored string rather than totalPoints, so the label shows whatever is saved at
     * resume time. For example, "120" shows "120 PTS", and a missing key shows "0 PTS".
     */
    private void updatePoints() {
        SharedPreferences prefs = getActivity().getSharedPreferences("com.quarotor", Context.MODE_PRIVATE);
        if (prefs.contains("scavengerHuntPoints")) {
            ((MainActivity) getActivity()).scavengerHuntPointsTV.setText(prefs.getString("scavengerHuntPoints", null) + " PTS");
        } else {
            ((MainActivity) getActivity()).scavengerHuntPointsTV.setText("0 PTS");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity's points label is shown while this screen is resumed and hidden again in
        // onPause, so it is visible only while this fragment is in the foreground.
        updatePoints();
        ((MainActivity) getActivity()).scavengerHuntPointsTV.setVisibility(View.VISIBLE);

        Analytics.getInstance(getActivity()).trackScreenWithName("Scavenger Hunt Completed Screen", null);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).scavengerHuntPointsTV.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view and activity references once the view is gone; the Realm stays open until
        // onDestroy.
        parentView = null;
        parentActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the getDefaultInstance call in onAttach, ending the instance this fragment
        // has held since attaching.
        realm.close();
    }
}
