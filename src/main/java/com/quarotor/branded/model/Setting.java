/*
 * Local key/value settings copied from the remote Parse class "Setting". downloadAndImportSettings
 * queries it in the background, then replaces the whole local table with every row that has both
 * fields. setAppLoadingAdTimerSetting reads the "appLoadingAdTimer" row from that local copy and
 * passes it to the application as a splash interval in milliseconds. The timer call only sees
 * values from an import that has already finished; otherwise it uses whatever rows were stored
 * earlier.
 */
package com.quarotor.branded.model;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quarotor.branded.BrandedApplication;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.RealmClass;

import java.util.List;

@RealmClass
public class Setting extends RealmObject {

    private String settingName;
    private String settingValue;

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }

    /**
     * Returns at once, and the callback runs later. If the query fails (e non-null), the local
     * settings are left as they were.
     */
    public static void downloadAndImportSettings() {
        ParseQuery query = ParseQuery.getQuery("Setting");
        FindCallback findCallback = new FindCallback<ParseObject>() {
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    Realm realm = Realm.getDefaultInstance();

                    // Clear out list first
                    realm.beginTransaction();
                    // The wipe is committed in its own transaction before any inserts, so between
                    // the two commits the table is briefly empty.
                    RealmResults<Setting> listOfSetting = realm.where(Setting.class).findAll();
                    listOfSetting.deleteAllFromRealm();
                    realm.commitTransaction();

                    // Then download new list
                    realm.beginTransaction();
                    for (ParseObject settingObj : list) {
                        // A remote row missing either field is dropped rather than stored with a
                        // null.
                        if (settingObj.get("settingName") != null && settingObj.get("settingValue") != null) {
                            String settingName = settingObj.getString("settingName");
                            String settingValue = settingObj.getString("settingValue");

                            // Each remote row becomes a new local row with no de-duplication, so
                            // two remote rows with one name produce two local rows.
                            Setting setting = realm.createObject(Setting.class);
                            setting.setSettingName(settingName);
                            setting.setSettingValue(settingValue);
                        }
                    }
                    realm.commitTransaction();

                    realm.close();
                }
            }
        };

        query.findInBackground(findCallback);
    }

    /**
     * Runs synchronously on the caller's thread, using a Realm instance that is closed before
     * returning.
     */
    public static void setAppLoadingAdTimerSetting() {
        // Get global setting value for "appLoadingAdTimer"
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Setting> appLoadingAdTimer = realm.where(Setting.class).equalTo("settingName", "appLoadingAdTimer").findAll();

        // Needs exactly one matching row with non-empty text. With zero or duplicate rows, or an
        // empty value, the splash interval is not changed.
        if (appLoadingAdTimer.size() == 1 && !appLoadingAdTimer.first().getSettingValue().isEmpty()) {
            // Convert time (seconds) to milliseconds
            int adTimerInMilli = Integer.parseInt(appLoadingAdTimer.first().getSettingValue()) * 1000;

            BrandedApplication.getContext().setSplashScreenInterval(adTimerInMilli);
        }

        realm.close();
    }
}
