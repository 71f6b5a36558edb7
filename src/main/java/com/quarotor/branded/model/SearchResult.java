package com.quarotor.branded.model;

// One article found by a search: its title, text snippet and thumbnail address.
public class SearchResult {

    private String title;
    private String snippet;
    private String thumbnail;

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
