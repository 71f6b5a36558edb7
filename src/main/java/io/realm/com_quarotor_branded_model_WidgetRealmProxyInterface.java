/*
 * Declares the realmGet$/realmSet$ accessor pairs Realm uses to read and write each persisted
 * widget field. Most fields are scalar Strings, ints or booleans; data is the only link to other
 * Realm objects, held as a list of ArticleSummary entries.
 */
package io.realm;

import com.quarotor.branded.model.ArticleSummary;

public interface com_quarotor_branded_model_WidgetRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    /**
     * The int fields (type, subTitlesType, sortOrder) are primitives, so they default to zero and
     * cannot be null.
     */
    public int realmGet$type();
    public void realmSet$type(int value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public boolean realmGet$titleVisible();
    public void realmSet$titleVisible(boolean value);
    /**
     * A RealmList of ArticleSummary objects, so this widget links to many article summaries stored
     * as Realm objects of their own.
     */
    public RealmList<ArticleSummary> realmGet$data();
    public void realmSet$data(RealmList<ArticleSummary> value);
    public String realmGet$link();
    public void realmSet$link(String value);
    public String realmGet$linkLabel();
    public void realmSet$linkLabel(String value);
    public int realmGet$subTitlesType();
    public void realmSet$subTitlesType(int value);
    public boolean realmGet$subTitlesVisible();
    public void realmSet$subTitlesVisible(boolean value);
    public String realmGet$content();
    public void realmSet$content(String value);
    public String realmGet$loadMoreUrl();
    public void realmSet$loadMoreUrl(String value);
    public int realmGet$sortOrder();
    public void realmSet$sortOrder(int value);
    /**
     * The bio accessors through bioEnhancedContent form one group: a boolean visibility flag plus
     * nullable String title, thumbnail, description and enhanced content.
     */
    public boolean realmGet$bioVisible();
    public void realmSet$bioVisible(boolean value);
    public String realmGet$bioTitle();
    public void realmSet$bioTitle(String value);
    public String realmGet$bioThumbnail();
    public void realmSet$bioThumbnail(String value);
    public String realmGet$bioDescription();
    public void realmSet$bioDescription(String value);
    public String realmGet$bioEnhancedContent();
    public void realmSet$bioEnhancedContent(String value);
}
