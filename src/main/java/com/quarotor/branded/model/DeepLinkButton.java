/*
 * Realm-stored shortcut buttons with a title, url, home flag and order, plus a static method that
 * replaces the stored set with the rows of the Parse "DeepLinkButton" class. The query runs in the
 * background. Its callback rewrites Realm in one transaction and then calls the listener whether
 * or not the query failed, so the listener cannot assume new data arrived.
 */
package com.quarotor.branded.model;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.List;

@RealmClass
public class DeepLinkButton extends RealmObject {
    private String title;
    private String url;
    private boolean isHomeButton;
    private int order;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public static void downloadAndImportDeepLinkButtons(final OnDeepLinkButtonDownloadCompleteListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("DeepLinkButton");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    Realm realm = Realm.getDefaultInstance();

                    // Replace the stored buttons with the downloaded ones
                    realm.beginTransaction();
                    // Delete and insert run inside one transaction, so readers see either the old
                    // set or the new one. When the query fails, this block is skipped and the old
                    // buttons stay.
                    realm.where(DeepLinkButton.class).findAll().deleteAllFromRealm();
                    for (ParseObject object : objects) {
                        DeepLinkButton button = realm.createObject(DeepLinkButton.class);
                        button.title = object.getString("title");
                        button.url = object.getString("url");
                        // Parse getBoolean and getInt return false and 0 for a missing key, so
                        // such rows are stored as non-home buttons with order 0.
                        button.isHomeButton = object.getBoolean("isHomeButton");
                        button.order = object.getInt("order");
                    }
                    realm.commitTransaction();

                    realm.close();
                }
                listener.onDeepLinkButtonDownloadComplete();
            }
        });
    }
}
