/*
 * Callback run once the landing download has completed; it carries no data.
 */
package com.quarotor.branded.model;

public interface OnLandingDownloadCompleteListener {
    void onLandingDownloadComplete();
}
