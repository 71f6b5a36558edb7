/*
 * Static helpers shared by the app's screens. They route links to MainActivity fragments through
 * deepLink and the open and close helpers it uses, and they build and load ad requests. They also
 * draw landmarks and sponsors from Realm onto a map, and provide small formatting, parsing and
 * device checks. Methods that need stored data either take the caller's Realm or open the default
 * Realm themselves. A Realm they open is closed before they return. Screen changes put the
 * fragment's arguments in a Bundle and then call activity.changeFragment.
 */
package com.quarotor.branded.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.AlertsFragment;
import com.quarotor.branded.ArticleFragment;
import com.quarotor.branded.CategoryFragment;
import com.quarotor.branded.CategoryTopicsFragment;
import com.quarotor.branded.ChatLoginFragment;
import com.quarotor.branded.ContactUsFragment;
import com.quarotor.branded.JoinScavengerHuntFragment;
import com.quarotor.branded.LandingCouponsFragment;
import com.quarotor.branded.LandingFragment;
import com.quarotor.branded.ListenLiveFragment;
import com.quarotor.branded.MapFragment;
import com.quarotor.branded.OnAirScheduleFragment;
import com.quarotor.branded.PodcastDetailsFragment;
import com.quarotor.branded.PodcastsFragment;
import com.quarotor.branded.RecentlyPlayedFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.SendEmailFragment;
import com.quarotor.branded.WeatherFragment;
import com.quarotor.branded.WebFragment;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.FriendFinderFAQAdapter;
import com.quarotor.branded.model.Contact;
import com.quarotor.branded.model.Landmark;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.ScavengerHuntSettings;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.Sponsorship;
import com.quarotor.branded.receiver.ScavengerHuntAlarmReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class Utility {

    /**
     * Private so the class is only used through its static methods.
     */
    private Utility() {
    }

    public static String buildBaseUrl(Context context) {
        // The station site's root address. deepLink compares link hosts against its host.
        return context.getString(R.string.station_base_url);
    }

    public static String buildDFPPath(String suffix, Context context) {
        String site = context.getString(R.string.app_name);
        Realm realm = Realm.getDefaultInstance();
        SiteInfo siteInfo = realm.where(SiteInfo.class).findFirst();
        // A stored, non-empty call sign replaces the app name as the site part. Example: suffix
        // "home" with call sign "ABCD" gives "/<account>/abcd/brandedApp/home".
        if (siteInfo != null && siteInfo.getCallSign() != null && !siteInfo.getCallSign().isEmpty()) {
            site = siteInfo.getCallSign();
        }
        // Closed only after the call sign has been copied into site, since objects of a closed
        // Realm can no longer be read.
        realm.close();
        return "/" + BrandedApplication.dfpAccount + "/" + site.toLowerCase() + "/brandedApp/" + suffix;
    }

    // name is the placement's reporting name (header bidding, which is not done here); the caller's targeting goes out as it is.
    public static void loadDFPRequest(Context context, AdManagerAdRequest.Builder builder, AdManagerAdView adView, String name) {
        // A missing context or ad view skips the load without an error.
        if (context == null || adView == null) {
            return;
        }
        adView.loadAd(builder.build());
    }

    // Routes a link to the screen that serves it: app:// links, station pages, or the browser for outside pages.
    public static void deepLink(String url, String title, MainActivity activity, Realm realm) {
        if (url == null || url.isEmpty() || activity == null) {
            return;
        }
        // The link first passes through CarbonHelper.parseCarbonURL, and every check below tests
        // what that call returns.
        url = CarbonHelper.parseCarbonURL(url, activity);
        Uri uri = Uri.parse(url);
        Uri base = Uri.parse(buildBaseUrl(activity));

        if (url.startsWith("app://youtube/")) {
            openExternal(activity, "https://www.youtube.com/watch?v=" + uri.getLastPathSegment());
        } else if (url.startsWith("app://listenlive")) {
            activity.changeFragment(new ListenLiveFragment());
        } else if (url.startsWith("app://podcasts")) {
            openPodcasts(activity, uri);
        } else if (url.startsWith("app://recentlyplayed")) {
            activity.changeFragment(new RecentlyPlayedFragment());
        } else if (url.startsWith("app://call")) {
            callStudio(activity);
        } else if (url.startsWith("app://alerts")) {
            activity.changeFragment(new AlertsFragment());
        } else if (url.startsWith("app://weather")) {
            activity.changeFragment(new WeatherFragment());
        } else if (url.startsWith("app://landing/")) {
            LandingFragment landingFragment = new LandingFragment();
            Bundle args = new Bundle();
            args.putString("objectId", uri.getLastPathSegment());
            landingFragment.setArguments(args);
            activity.changeFragment(landingFragment);
        } else if (url.startsWith("app://coupons")) {
            activity.changeFragment(new LandingCouponsFragment());
        } else if (url.startsWith("app://map")) {
            // a place to centre on: latitude and longitude
            MapFragment mapFragment = new MapFragment();
            // Both coordinates are needed. Without them the map opens with no arguments. A value
            // that is not a number makes parseDouble throw NumberFormatException.
            if (uri.getQueryParameter("latitude") != null && uri.getQueryParameter("longitude") != null) {
                Bundle args = new Bundle();
                args.putDouble("latitude", Double.parseDouble(uri.getQueryParameter("latitude")));
                args.putDouble("longitude", Double.parseDouble(uri.getQueryParameter("longitude")));
                mapFragment.setArguments(args);
            }
            activity.changeFragment(mapFragment);
        } else if (url.startsWith("app://scavengerhunt")) {
            activity.changeFragment(new JoinScavengerHuntFragment());
        } else if (url.startsWith("app://contactus")) {
            activity.changeFragment(new ContactUsFragment());
        } else if (url.startsWith("app://submitmedia")) {
            // Opens and closes its own default Realm. The address is copied into a String before
            // the close. No Contact row gives an empty recipient.
            Realm contacts = Realm.getDefaultInstance();
            Contact contact = contacts.where(Contact.class).findFirst();
            String to = contact == null ? "" : contact.getMediaSubmissionEmail();
            contacts.close();
            openSendEmail(activity, to, "Media Submission", "Submit Media", true);
        } else if (url.startsWith("app://chat")) {
            // a chat push names the show it answers (showName)
            ChatLoginFragment chatLoginFragment = new ChatLoginFragment();
            Bundle args = new Bundle();
            args.putString("deepLinkShowName", uri.getQueryParameter("showName"));
            chatLoginFragment.setArguments(args);
            activity.changeFragment(chatLoginFragment);
        } else if (url.startsWith("app://")) {
            System.out.println("NO SCREEN FOR LINK: " + url);
        } else if (url.contains("external=yes") || url.contains("source=external") || uri.getHost() == null || !uri.getHost().equals(base.getHost())) {
            openExternal(activity, url);
        } else if (url.contains("target=vertical") || uri.getPath() == null || uri.getPath().startsWith("/branded-app-")
                || uri.getPath().startsWith("/category/") || uri.getPath().startsWith("/tags/") || uri.getPath().startsWith("/author/")) {
            CategoryFragment categoryFragment = new CategoryFragment();
            Bundle args = new Bundle();
            args.putString("requestURLString", url);
            args.putString("title", title);
            categoryFragment.setArguments(args);
            activity.changeFragment(categoryFragment);
        } else if (uri.getPath().startsWith("/topics-list/")) {
            activity.changeFragment(new CategoryTopicsFragment());
        } else if (uri.getPath().equals(OnAirScheduleFragment.onAirScheduleEndpoint)) {
            activity.changeFragment(new OnAirScheduleFragment());
        } else {
            ArticleFragment articleFragment = new ArticleFragment();
            Bundle args = new Bundle();
            args.putString("requestURLString", url);
            articleFragment.setArguments(args);
            activity.changeFragment(articleFragment);
        }
    }

    // The podcasts, or the details of the episode a link names (playlistId, itemId).
    private static void openPodcasts(MainActivity activity, Uri uri) {
        // With no itemId, or one not stored locally, the podcast list opens instead of the
        // details.
        String itemId = uri.getQueryParameter("itemId");
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = itemId == null ? null : realm.where(Podcast.class).equalTo("podcastId", itemId).findFirst();
        if (podcast == null) {
            activity.changeFragment(new PodcastsFragment());
        } else {
            PodcastDetailsFragment details = new PodcastDetailsFragment();
            Bundle args = new Bundle();
            args.putString("url", podcast.getPodcastURL());
            details.setArguments(args);
            activity.changeFragment(details);
        }
        // Closed only after the podcast's URL has been copied into the Bundle.
        realm.close();
    }

    // The e-mail form to the station's address, with "<app name>: Android <subject>"; a media submission can attach a clip or photo.
    public static void openSendEmail(MainActivity activity, String to, String subject, String title, boolean media) {
        SendEmailFragment sendEmailFragment = new SendEmailFragment();
        Bundle args = new Bundle();
        args.putString("to", to);
        // Example: subject "Media Submission" in an app named "Station" becomes "Station: Android
        // Media Submission".
        args.putString("subject", activity.getString(R.string.app_name) + ": Android " + subject);
        args.putString("title", title);
        args.putBoolean("media", media);
        sendEmailFragment.setArguments(args);
        activity.changeFragment(sendEmailFragment);
    }

    // Calls the on-air studio: with the phone permission asked for, the number is confirmed, then dialed.
    private static void callStudio(final Activity activity) {
        Realm realm = Realm.getDefaultInstance();
        OnAir onAir = realm.where(OnAir.class).findFirst();
        // Keeps digits only, so "(555) 123-4567" becomes "5551234567". No OnAir row or no phone
        // gives an empty number.
        final String number = onAir == null || onAir.getPhone() == null ? "" : onAir.getPhone().replaceAll("[^0-9]", "");
        realm.close();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous and the dialog below still shows. The permission is
            // checked again when Yes is pressed, so a Yes given before granting places no call.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 5);
        }
        // An empty number gets the same message as a device without telephony.
        if (number.isEmpty() || !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            new AlertDialog.Builder(activity).setTitle("Call").setMessage("Your device does not support calling functionality")
                    .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        new AlertDialog.Builder(activity).setTitle("Call").setMessage("Are you sure you want to call " + number + "?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checked again because the request above may have been refused.
                        // ACTION_CALL without this permission throws a SecurityException.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
                        }
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    // The article could not show this page: it closes, and the page opens in the web screen, or outside when external.
    public static void closeScreenAndOpenWebScreen(String url, MainActivity activity, boolean external) {
        if (activity == null) {
            return;
        }
        // The current screen is popped first, so Back does not return to the page that could not
        // be shown.
        activity.getSupportFragmentManager().popBackStack();
        if (external) {
            openExternal(activity, url);
        } else {
            WebFragment webFragment = new WebFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            webFragment.setArguments(args);
            activity.changeFragment(webFragment);
        }
    }

    // The article's page is a section: the article closes and the page opens as a section.
    public static void closeScreenAndOpenCategoryScreen(String url, MainActivity activity) {
        if (activity == null) {
            return;
        }
        activity.getSupportFragmentManager().popBackStack();
        CategoryFragment categoryFragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString("requestURLString", url);
        categoryFragment.setArguments(args);
        activity.changeFragment(categoryFragment);
    }

    private static void openExternal(Context context, String url) {
        try {
            // Both forms of the external=yes marker are removed before the address goes to another
            // app. No handler, or a bad address, is caught and only logged, so this method does
            // not throw.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("?external=yes", "").replace("&external=yes", ""))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as offline.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // The app's download page (R.string.download_page_url), else its store page.
    public static void openDownloadLink(Context context) {
        String downloadLinkString = context.getString(R.string.download_page_url);

        if (downloadLinkString == null || downloadLinkString.isEmpty()) {
            String packageName = context.getPackageName();
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        } else {
            // The current time in milliseconds is appended as a query, so each open asks for a
            // different address.
            downloadLinkString += "?" + new Date().getTime();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(downloadLinkString));
            context.startActivity(i);
        }
    }

    // A time in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
    public static String formatTime(double millis) {
        // Rounded to whole seconds and held at 0 or more. 65400 ms gives 65 s, shown as "1:05".
        // 3725000 ms gives "1:02:05". A negative time gives "0:00".
        long seconds = Math.max(0, Math.round(millis / 1000));
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isValidEmail(CharSequence email) {
        // Null or empty input is rejected before the platform's e-mail pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // A user of this app: signed in (anonymously) and with an e-mail address given when the account was created.
    public static boolean isValidUser() {
        ParseUser user = ParseUser.getCurrentUser();
        return user != null && !TextUtils.isEmpty(user.getString("emailAddress"));
    }

    // A new empty file in the app's external cache (where the file provider serves from), e.g. for a camera's photo.
    public static File createTemporaryFile(Context context, String part, String ext) throws IOException {
        File directory = new File(context.getExternalCacheDir(), "media");
        // The directory is created when it is absent, because createTempFile needs it to exist.
        // The file name is part, then a generated middle, then ext.
        directory.mkdirs();
        return File.createTempFile(part, ext, directory);
    }

    // The picture at the address, decoded at the smallest power-of-two reduction that still covers width x height.
    public static Bitmap getBitmapFromReturnedImage(Uri uri, int width, int height, Context context) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and decodes no pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        // Doubles while the next halving still covers the target. A 4000x3000 image asked for at
        // 1000x700 stops at 4 and decodes to 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The stream is opened again because the first pass used up the earlier one.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    // The points of a landmark's outline: lines of "longitude,latitude".
    private static List<LatLng> pathPoints(String path) {
        List<LatLng> points = new ArrayList<>();
        for (String line : path.split("\\r?\\n")) {
            String[] coordinate = line.split(",");
            if (coordinate.length == 2) {
                // The order is swapped into LatLng(latitude, longitude), so "-97.1,32.7" gives
                // latitude 32.7 and longitude -97.1. Lines without exactly two parts, such as
                // blank lines, are skipped.
                points.add(new LatLng(Double.parseDouble(coordinate[1].trim()), Double.parseDouble(coordinate[0].trim())));
            }
        }
        return points;
    }

    // The middle of the event: the average of the landmarks' outlines, else of the map sponsors' places.
    public static LatLng determineMapCenter(Realm realm) {
        List<LatLng> points = new ArrayList<>();
        for (Landmark landmark : realm.where(Landmark.class).findAll()) {
            points.addAll(pathPoints(landmark.getPath()));
        }
        // Sponsors are used only when no landmark gives a single point.
        if (points.isEmpty()) {
            for (Sponsorship sponsorship : realm.where(Sponsorship.class).equalTo("location", "map").findAll()) {
                points.add(new LatLng(Double.parseDouble(sponsorship.getLatitude()), Double.parseDouble(sponsorship.getLongitude())));
            }
        }
        double latitude = 0;
        double longitude = 0;
        for (LatLng point : points) {
            // Each point adds its share of the mean, so the sums end as the average. With no
            // points the centre is (0, 0).
            latitude += point.latitude / points.size();
            longitude += point.longitude / points.size();
        }
        return new LatLng(latitude, longitude);
    }

    // Each landmark's outline in its colour on the map; the list then holds each one by its name.
    public static void displayLandMarksOnMap(List<Map<String, Polygon>> landmarks, Realm realm, GoogleMap map, View parentView, Context context) {
        // Cleared first, so the list holds only the polygons added by this call.
        landmarks.clear();
        for (Landmark landmark : realm.where(Landmark.class).findAll()) {
            // An empty colour falls back to grey. A colour string that Color.parseColor cannot
            // read throws IllegalArgumentException.
            int color = landmark.getColor().isEmpty() ? Color.GRAY : Color.parseColor(landmark.getColor());
            // The fill is the same colour at alpha 96 of 255, about 38% opaque.
            PolygonOptions outline = new PolygonOptions().strokeColor(color).fillColor(ColorUtils.setAlphaComponent(color, 96));
            for (LatLng point : pathPoints(landmark.getPath())) {
                outline.add(point);
            }
            landmarks.add(Collections.singletonMap(landmark.getName(), map.addPolygon(outline)));
        }
    }

    // A marker titled with each sponsor's name at its place, with the sponsor's image as its icon once loaded
    // (none while the sponsors are not loaded yet: the map may be ready before them).
    public static void displaySponsorsOnMap(RealmResults<Sponsorship> sponsors, GoogleMap map, DisplayImageOptions options, Context context) {
        if (sponsors == null) {
            return;
        }
        for (Sponsorship sponsorship : sponsors) {
            // Markers start with the default icon. The icon is swapped in the callback when the
            // image arrives, and sponsors with no image keep the default.
            final Marker marker = map.addMarker(new MarkerOptions().title(sponsorship.getName())
                    .position(new LatLng(Double.parseDouble(sponsorship.getLatitude()), Double.parseDouble(sponsorship.getLongitude()))));
            if (!sponsorship.getImage().isEmpty()) {
                ImageLoader.getInstance().loadImage(sponsorship.getImage(), options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(loadedImage));
                    }
                });
            }
        }
    }

    // One of the sponsors placed at that location (e.g. "scavenger-loading"), at random; null when there is none.
    public static Sponsorship chooseRandomSponsorForLocation(String location, Realm realm) {
        RealmResults<Sponsorship> sponsors = realm.where(Sponsorship.class).equalTo("location", location).findAll();
        // Each stored sponsor of the location is equally likely.
        return sponsors.isEmpty() ? null : sponsors.get(new Random().nextInt(sponsors.size()));
    }

    // The questions and answers of a Parse FAQ class (question, answer; by order) in a full-screen dialog.
    public static void showFAQs(final Context context, String className, final String title, final Dialog spinner) {
        // The spinner stays up until the query returns, whether it succeeds or fails.
        spinner.show();
        ParseQuery.getQuery(className).orderByAscending("order").findInBackground((rows, e) -> {
            spinner.dismiss();
            if (e != null) {
                // On an error no dialog opens. An invalid session token also signs the user out.
                handleInvalidParseSession(e);
                return;
            }
            List<Map<String, String>> data = new ArrayList<>();
            for (ParseObject row : rows) {
                // One single-entry map per row, in the form FriendFinderFAQAdapter reads: the
                // question is the key and the answer is the value.
                data.add(Collections.singletonMap(row.getString("question"), row.getString("answer")));
            }
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_friend_finder_faqs);
            ((TextView) dialog.findViewById(R.id.textView)).setText(title);
            FriendFinderFAQAdapter adapter = new FriendFinderFAQAdapter(context);
            adapter.setData(data);
            ((ListView) dialog.findViewById(R.id.faqListView)).setAdapter(adapter);
            dialog.findViewById(R.id.closeButton).setOnClickListener(view -> dialog.dismiss());
            dialog.show();
        });
    }

    // The "has started" notification at the hunt's start date, when that is still to come.
    public static void setupScavengerHuntNotifications(Context context) {
        Realm realm = Realm.getDefaultInstance();
        ScavengerHuntSettings settings = realm.where(ScavengerHuntSettings.class).findFirst();
        // Only a start date still in the future is scheduled. Otherwise nothing is set.
        if (settings != null && settings.getStartDate() != null && settings.getStartDate().after(new Date())) {
            long startDate = settings.getStartDate().getTime();
            Intent intent = new Intent(context, ScavengerHuntAlarmReceiver.class).putExtra("startDate", startDate);
            // The request code is the start time in seconds and FLAG_UPDATE_CURRENT is set. A
            // second call for the same start date therefore reuses the same PendingIntent, and the
            // alarm replaces the earlier one instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) (startDate / 1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, startDate, pendingIntent);
        }
        realm.close();
    }

    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focused != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    // The view as drawn now, or null while it has no size.
    public static Bitmap getViewBitmap(View view) {
        // A view not yet laid out has zero size, and createBitmap would throw for a zero width or
        // height.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // ARGB_8888 uses 4 bytes a pixel, e.g. about 4 MB for a 1080x960 view.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Dialog LoadingSpinner(Context context) {
        Dialog dialog = new Dialog(context);
        // Not cancelable, so Back does not close it. The caller must dismiss it, as showFAQs does.
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        return dialog;
    }

    public static int pixelsFromDP(Context context, float dp) {
        // Example: 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String truncate(String value, int max) {
        // Null and short strings come back unchanged. Longer ones keep their first max characters.
        if (value == null || value.length() <= max) {
            return value;
        }
        return value.substring(0, max);
    }

    public static boolean isStringInt(String value) {
        try {
            // Null, "" and text such as "1.5" throw NumberFormatException and give false.
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // No UI mode service counts as not in car mode.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            // Clearing the callback unhooks the background drawable from the view.
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        // Other groups are emptied after their children have been handled, depth first.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    // Compares dotted version strings ("2.3.11" < "2.10"): negative, zero or positive.
    public static int versionCompare(String first, String second) {
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Missing and non-numeric parts count as 0. "1.0" equals "1", and "2.3.11" against
            // "2.10" is decided at 3 < 10.
            int x = i < a.length && isStringInt(a[i]) ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && isStringInt(b[i]) ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    public static CharSequence csToUpperCase(CharSequence text) {
        SpannableStringBuilder upper = new SpannableStringBuilder(text.toString().toUpperCase());
        // Spans are copied only when upper-casing keeps the length. "ß" becomes "SS", for example,
        // and the span offsets would no longer line up.
        if (text instanceof Spanned && upper.length() == text.length()) {
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), null, upper, 0);
        }
        return upper;
    }

    public static String getApplicationVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty string rather than an exception.
            return "";
        }
    }

    public static void handleInvalidParseSession(ParseException e) {
        // Only an invalid session token signs the user out. Other errors and null leave the user
        // signed in.
        if (e != null && e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
            ParseUser.logOut();
        }
    }
}
