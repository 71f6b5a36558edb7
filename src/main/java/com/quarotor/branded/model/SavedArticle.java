/*
 * Stores a user's saved article locally in Realm and provides a static routine that replaces the
 * whole local list with the signed-in Parse user's saved articles. downloadAndImportSavedArticles
 * queries the "UserSavedArticle" class for rows matching the current user. In the background
 * callback it deletes every stored SavedArticle, then creates one new object per result and copies
 * in each field the row actually has. The Realm instance opened before the query is closed inside
 * the callback, and the listener is told afterwards even when the query failed. With nobody signed
 * in, nothing runs and the listener is never called.
 */
package com.quarotor.branded.model;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.List;

@RealmClass
public class SavedArticle extends RealmObject {

    private String date;
    /**
     * Milliseconds since the epoch, taken from the Parse "dateGMT" Date via getTime(). For
     * example, a Date one second after the epoch is stored as 1000.
     */
    private long dateGMT;
    private String title;
    private String url;
    /**
     * Filled from the Parse "articleId" column, not from the Parse object id. It is not declared
     * as a primary key here, so the import does not merge rows by it.
     */
    private int id;
    private String podContent;
    /**
     * On import, a missing Parse key skips the setter. The column then keeps the value
     * createObject gave it, so these required columns are never explicitly set to null.
     */
    @Required
    private String podHeader;
    @Required
    private String podHeaderType;
    private String thumbnail;
    @Required
    private String caption;
    private String prevArticle;
    private String nextArticle;
    @Required
    private String dfpAdSettings;
    @Required
    private String zergnetId;

    @Required
    private String crossPostAttribution;

    @Required
    private String sponsors;
    @Required
    private String podFooter;
    @Required
    private  String facebookAppId;
    @Required
    private String authors;
    /**
     * Both flags stay false when the matching Parse column is absent, because the import only
     * calls their setters when a value exists.
     */
    private boolean disableInfiniteScroll;
    private boolean disableInArticleAdApp;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getDateGMT() {
        return dateGMT;
    }

    public void setDateGMT(long dateGMT) {
        this.dateGMT = dateGMT;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPodContent() {
        return podContent;
    }

    public void setPodContent(String podContent) {
        this.podContent = podContent;
    }

    public String getPodHeader() {
        return podHeader;
    }

    public void setPodHeader(String podHeader) {
        this.podHeader = podHeader;
    }

    public String getPodHeaderType() {
        return podHeaderType;
    }

    public void setPodHeaderType(String podHeaderType) {
        this.podHeaderType = podHeaderType;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPrevArticle() {
        return prevArticle;
    }

    public void setPrevArticle(String prevArticle) {
        this.prevArticle = prevArticle;
    }

    public String getNextArticle() {
        return nextArticle;
    }

    public void setNextArticle(String nextArticle) {
        this.nextArticle = nextArticle;
    }

    public String getDfpAdSettings() {
        return dfpAdSettings;
    }

    public void setDfpAdSettings(String dfpAdSettings) {
        this.dfpAdSettings = dfpAdSettings;
    }

    public String getZergnetId() {
        return zergnetId;
    }

    public void setZergnetId(String zergnetId) {
        this.zergnetId = zergnetId;
    }

    public String getCrossPostAttribution() {
        return crossPostAttribution;
    }

    public void setCrossPostAttribution(String crossPostAttribution) {
        this.crossPostAttribution = crossPostAttribution;
    }

    public String getSponsors() {
        return sponsors;
    }

    public void setSponsors(String sponsors) {
        this.sponsors = sponsors;
    }

    public String getPodFooter() {
        return podFooter;
    }

    public void setPodFooter(String podFooter) {
        this.podFooter = podFooter;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public void setFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public boolean isDisableInfiniteScroll() {
        return disableInfiniteScroll;
    }

    public void setDisableInfiniteScroll(boolean disableInfiniteScroll) {
        this.disableInfiniteScroll = disableInfiniteScroll;
    }

    public boolean isDisableInArticleAdApp() {
        return disableInArticleAdApp;
    }

    public void setDisableInArticleAdApp(boolean disableInArticleAdApp) {
        this.disableInArticleAdApp = disableInArticleAdApp;
    }

    /**
     * The listener must be non-null. It is called with no arguments, so callers read the refreshed
     * list back from Realm rather than receiving it.
     */
    public static void downloadAndImportSavedArticles(final OnSavedArticlesDownloadCompleteListener listener) {
        ParseUser currentUser = ParseUser.getCurrentUser();

        if (currentUser != null) {
            // Opened here on the calling thread and closed only inside done, so each call that
            // finds a user opens one instance and releases it once.
            final Realm realm = Realm.getDefaultInstance();

            // Download the list, then clear out the old one and import it
            ParseQuery query = ParseQuery.getQuery("UserSavedArticle");
            // Filtering on the user pointer limits results to rows owned by this user.
            query.whereEqualTo("user", currentUser);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> list, ParseException e) {
                    // On a query error the existing local list is left untouched. Control falls
                    // through to close and notify.
                    if (e == null) {
                        realm.beginTransaction();
                        // The old list is removed in its own committed transaction before any
                        // import. An empty result list therefore leaves no saved articles stored
                        // locally.
                        realm.where(SavedArticle.class).findAll().deleteAllFromRealm();
                        realm.commitTransaction();

                        for (ParseObject article : list) {
                            // Each article gets its own transaction, so every commit persists one
                            // complete object before the next one starts.
                            realm.beginTransaction();

                            SavedArticle savedArticle = realm.createObject(SavedArticle.class);
                            // get returns null for a key the row lacks. Checking it first keeps
                            // typed getters from being used on absent data; for example,
                            // getDate("dateGMT").getTime() would otherwise dereference null.
                            if (article.get("date") != null) savedArticle.setDate(article.getString("date"));
                            if (article.get("dateGMT") != null) savedArticle.setDateGMT(article.getDate("dateGMT").getTime());
                            if (article.get("title") != null) savedArticle.setTitle(article.getString("title"));
                            if (article.get("url") != null) savedArticle.setUrl(article.getString("url"));
                            // getInt is reached only when "articleId" exists, so a missing id
                            // stays at the field's default of 0.
                            if (article.get("articleId") != null) savedArticle.setId(article.getInt("articleId"));
                            if (article.get("podContent") != null) savedArticle.setPodContent(article.getString("podContent"));
                            if (article.get("podHeader") != null) savedArticle.setPodHeader(article.getString("podHeader"));
                            if (article.get("podHeaderType") != null) savedArticle.setPodHeaderType(article.getString("podHeaderType"));
                            if (article.get("thumbnail") != null) savedArticle.setThumbnail(article.getString("thumbnail"));
                            if (article.get("caption") != null) savedArticle.setCaption(article.getString("caption"));
                            if (article.get("dfpAdSettings") != null) savedArticle.setDfpAdSettings(article.getString("dfpAdSettings"));
                            if (article.get("zergnetId") != null) savedArticle.setZergnetId(article.getString("zergnetId"));
                            if (article.get("crossPostAttribution") != null) savedArticle.setCrossPostAttribution(article.getString("crossPostAttribution"));
                            if (article.get("sponsors") != null) savedArticle.setSponsors(article.getString("sponsors"));
                            if (article.get("podFooter") != null) savedArticle.setPodFooter(article.getString("podFooter"));
                            if (article.get("facebookAppId") != null) savedArticle.setFacebookAppId(article.getString("facebookAppId"));
                            if (article.get("authors") != null) savedArticle.setAuthors(article.getString("authors"));
                            if (article.get("disableInfiniteScroll") != null) savedArticle.setDisableInfiniteScroll(article.getBoolean("disableInfiniteScroll"));
                            if (article.get("disableInArticleAdApp") != null) savedArticle.setDisableInArticleAdApp(article.getBoolean("disableInArticleAdApp"));

                            realm.commitTransaction();
                        }

                        // Prints the full stored list after import, letting the result be checked
                        // on standard output.
                        System.out.println(realm.where(SavedArticle.class).findAll());
                    }

                    // Placed outside the success branch so the instance is released on both the
                    // success and the error path.
                    realm.close();
                    // Runs after close, so the listener sees the committed state and never uses
                    // the instance closed above.
                    listener.onSavedArticlesDownloadComplete();
                }
            });
        }
    }

}
