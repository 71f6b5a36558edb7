/*
 * Realm-stored summary of an article for lists: its id, title, thumbnail, author, link, date text,
 * badges, category and sort position. Each member is a plain accessor with no checks. author,
 * categoryURL and sortOrder have setters but no getters in this class.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class ArticleSummary extends RealmObject {
    private String id;
    private String title;
    private String thumbnail;
    private String author;
    private String url;
    private String date;
    private boolean updatedDate;
    @Required
    private String youtubeId;
    /**
     * Same non-null rule as youtubeId applies to pinnedLabel.
     */
    @Required
    private String pinnedLabel;
    private boolean galleryBadge;
    private String categoryTitle;
    private String categoryURL;
    private int count;
    private int sortOrder;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(boolean updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public String getPinnedLabel() {
        return pinnedLabel;
    }

    public void setPinnedLabel(String pinnedLabel) {
        this.pinnedLabel = pinnedLabel;
    }

    public boolean isGalleryBadge() {
        return galleryBadge;
    }

    public void setGalleryBadge(boolean galleryBadge) {
        this.galleryBadge = galleryBadge;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public void setCategoryURL(String categoryURL) {
        this.categoryURL = categoryURL;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
