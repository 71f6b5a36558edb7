/*
 * Holds the article offered after the current one: its address, title and thumbnail, fixed in the
 * constructor with no setters.
 */
package com.quarotor.branded.model;

public class NextArticle {
    private String url;
    private String title;
    private String thumbnail;

    public NextArticle(String url, String title, String thumbnail) {
        this.url = url;
        this.title = title;
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
