/*
 * Realm record of one block inside a Vertical's widget list. It holds type and subtitle type as
 * ints, title and visibility flags, a link, content, a load-more url, a sort order, bio fields and
 * a list of ArticleSummary records. The nested WidgetType and SubTitleType enums sit beside the
 * int fields, but no code here converts between them.
 */
package com.quarotor.branded.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class Widget extends RealmObject {
    private String id;
    private int type;
    @Required
    private String title;
    private boolean titleVisible;
    /**
     * There is no setter, so the list is filled through getData. On an instance not managed by
     * Realm it stays null, as it has no initializer.
     */
    private RealmList<ArticleSummary> data;
    private String link;
    private String linkLabel;
    private int subTitlesType;
    private boolean subTitlesVisible;
    @Required
    private String content;
    private String loadMoreUrl;
    /**
     * sortOrder has a setter but no getter in this class, so it is read back by naming the field
     * in a Realm query or sort.
     */
    private int sortOrder;
    private boolean bioVisible;
    @Required
    private String bioTitle;
    @Required
    private String bioThumbnail;
    @Required
    private String bioDescription;
    @Required
    private String bioEnhancedContent;

    /**
     * These enums declare no stored field. The persisted type and subTitlesType stay plain ints.
     */
    public enum WidgetType {
        DYNAMIC_LEAD, CAROUSEL, GRID, GRID_NO_TEXT, STANDARD_ROW, PROMOTION, ALERT, MAIN_CONTENT_BUTTON, TOPICS_LIST
    }

    public enum SubTitleType {
        DATE, CATEGORY
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isTitleVisible() {
        return titleVisible;
    }

    public void setTitleVisible(boolean titleVisible) {
        this.titleVisible = titleVisible;
    }

    public RealmList<ArticleSummary> getData() {
        return data;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLinkLabel() {
        return linkLabel;
    }

    public void setLinkLabel(String linkLabel) {
        this.linkLabel = linkLabel;
    }

    public int getSubTitlesType() {
        return subTitlesType;
    }

    public void setSubTitlesType(int subTitlesType) {
        this.subTitlesType = subTitlesType;
    }

    public boolean isSubTitlesVisible() {
        return subTitlesVisible;
    }

    public void setSubTitlesVisible(boolean subTitlesVisible) {
        this.subTitlesVisible = subTitlesVisible;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLoadMoreUrl() {
        return loadMoreUrl;
    }

    public void setLoadMoreUrl(String loadMoreUrl) {
        this.loadMoreUrl = loadMoreUrl;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isBioVisible() {
        return bioVisible;
    }

    public void setBioVisible(boolean bioVisible) {
        this.bioVisible = bioVisible;
    }

    public String getBioTitle() {
        return bioTitle;
    }

    public void setBioTitle(String bioTitle) {
        this.bioTitle = bioTitle;
    }

    public String getBioThumbnail() {
        return bioThumbnail;
    }

    public void setBioThumbnail(String bioThumbnail) {
        this.bioThumbnail = bioThumbnail;
    }

    public String getBioDescription() {
        return bioDescription;
    }

    public void setBioDescription(String bioDescription) {
        this.bioDescription = bioDescription;
    }

    public String getBioEnhancedContent() {
        return bioEnhancedContent;
    }

    public void setBioEnhancedContent(String bioEnhancedContent) {
        this.bioEnhancedContent = bioEnhancedContent;
    }
}
