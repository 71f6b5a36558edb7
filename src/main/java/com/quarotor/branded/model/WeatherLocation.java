/*
 * Realm record of the chosen weather place, with a static import that replaces it with the current
 * Parse user's newest saved location from the cloud. downloadAndImportWeatherLocation queries
 * UserWeatherLocation rows for that user, takes the first, and in one transaction deletes every
 * stored WeatherLocation before creating one. Each import therefore leaves exactly one record. The
 * listener is called on every path, including no user, no row and a query error, so callers can go
 * on whatever happens.
 */
package com.quarotor.branded.model;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

// The place whose weather the app shows: its postal code (id), name and coordinates.
@RealmClass
public class WeatherLocation extends RealmObject {

    private String id = "";
    private String name = "";
    private double lat;
    private double lon;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    // The location the current user saved in the cloud (UserWeatherLocation), newest first, replaces the one stored here.
    public static void downloadAndImportWeatherLocation(final OnWeatherLocationDownloadCompleteListener listener) {
        // Without a signed-in user there is nothing to query. The listener still fires, so the
        // caller's flow does not stall.
        if (ParseUser.getCurrentUser() == null) {
            listener.onWeatherLocationDownloadComplete();
            return;
        }
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserWeatherLocation");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.orderByDescending("updatedAt");
        // The query runs in the background, so this method returns before the import happens. done
        // reports the outcome later.
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // A failed query, no row, or a row without weatherLocationId leaves the stored
                // location as it was.
                if (e == null && object != null && object.getString("weatherLocationId") != null) {
                    // The callback opens its own Realm instance and closes it after the commit.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    // Delete and create share one transaction, so no reader sees zero or two
                    // locations.
                    realm.where(WeatherLocation.class).findAll().deleteAllFromRealm();
                    WeatherLocation weatherLocation = realm.createObject(WeatherLocation.class);
                    weatherLocation.setId(object.getString("weatherLocationId"));
                    weatherLocation.setName(object.getString("name"));
                    weatherLocation.setLat(object.getDouble("lat"));
                    weatherLocation.setLon(object.getDouble("lon"));
                    realm.commitTransaction();
                    realm.close();
                }
                listener.onWeatherLocationDownloadComplete();
            }
        });
    }
}
