/*
 * Realm-stored record of one vertical: its url, when it was cached, a required title, an internal
 * ads header url and the ordered list of Widget records it holds.
 */
package com.quarotor.branded.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.Date;

@RealmClass
public class Vertical extends RealmObject {
    private String url;
    private Date cacheDate;
    @Required
    private String title;
    private String internalAdsHeaderUrl;
    /**
     * There is no setter, so callers change the list returned by getWidgets; on an instance not
     * managed by Realm it stays null, as it has no initializer.
     */
    private RealmList<Widget> widgets;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getCacheDate() {
        return cacheDate;
    }

    public void setCacheDate(Date cacheDate) {
        this.cacheDate = cacheDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInternalAdsHeaderUrl() {
        return internalAdsHeaderUrl;
    }

    public void setInternalAdsHeaderUrl(String internalAdsHeaderUrl) {
        this.internalAdsHeaderUrl = internalAdsHeaderUrl;
    }

    public RealmList<Widget> getWidgets() {
        return widgets;
    }
}
