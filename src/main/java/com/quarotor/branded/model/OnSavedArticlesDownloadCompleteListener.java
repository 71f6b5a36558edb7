/*
 * Callback run once the saved articles download is done; it has no arguments.
 */
package com.quarotor.branded.model;

public interface OnSavedArticlesDownloadCompleteListener {
    void onSavedArticlesDownloadComplete();
}
