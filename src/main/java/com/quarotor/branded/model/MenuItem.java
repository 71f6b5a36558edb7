/*
 * Realm-stored navigation entries with a title, href, icon, order and subNav, plus a static import
 * from the Parse "MenuItem" class sorted by ascending order. The import runs in the background and
 * adds only titles not yet stored, leaving existing items untouched. It then reports through the
 * CompletionHandler: onFailure on a query error, otherwise onSuccess.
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
public class MenuItem extends RealmObject {
    private String title;
    private String href;
    private String icon;
    private int order;
    private String subNav;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getSubNav() {
        return subNav;
    }

    public void setSubNav(String subNav) {
        this.subNav = subNav;
    }

    public static void downloadAndImportMenuItems(final CompletionHandler handler) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MenuItem");
        query.orderByAscending("order");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On a query error Realm is not opened or changed, and onSuccess is not called.
                if (e != null) {
                    handler.onFailure();
                    return;
                }

                // Add the app's own menu items to those of the site, once each
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                for (ParseObject object : objects) {
                    String title = object.getString("title");
                    // Title is the duplicate check. A row with a null title is skipped. A title
                    // already stored, or added earlier in this loop (the transaction sees its own
                    // writes), is not updated even if its href, icon or order changed. Two rows
                    // titled "News" give one item, taken from the first in ascending order.
                    if (title != null && realm.where(MenuItem.class).equalTo("title", title).findAll().size() == 0) {
                        MenuItem menuItem = realm.createObject(MenuItem.class);
                        menuItem.setTitle(title);
                        menuItem.setHref(object.getString("href"));
                        menuItem.setIcon(object.getString("icon"));
                        // The import never sets subNav, so items it creates keep subNav null.
                        menuItem.setOrder(object.getInt("order"));
                    }
                }
                realm.commitTransaction();
                realm.close();

                handler.onSuccess();
            }
        });
    }
}
