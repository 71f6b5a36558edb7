/*
 * Callback run after the deep-link button data finishes downloading; no arguments.
 */
package com.quarotor.branded.model;

public interface OnDeepLinkButtonDownloadCompleteListener {
    void onDeepLinkButtonDownloadComplete();
}
