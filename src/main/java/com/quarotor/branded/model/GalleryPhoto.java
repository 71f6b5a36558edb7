/*
 * Photo entry for a gallery: its image address, caption, title, description, its index within the
 * gallery and whether it is landscape. The fields are set only by the constructor and have no
 * setters. Being Serializable, the object can travel in an Intent or Bundle extra.
 */
package com.quarotor.branded.model;

import java.io.Serializable;

public class GalleryPhoto implements Serializable {
    private String imageURL;
    private String caption;
    private String title;
    private String description;
    private int index;
    private boolean landscape;

    public GalleryPhoto(String imageURL, String caption, String title, String description, int index, boolean landscape) {
        this.imageURL = imageURL;
        this.caption = caption;
        this.title = title;
        this.description = description;
        this.index = index;
        this.landscape = landscape;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getCaption() {
        return caption;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getIndex() {
        return index;
    }

    public boolean isLandscape() {
        return landscape;
    }
}
