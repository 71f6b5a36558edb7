/*
 * Callback fired when landmarks have finished downloading; it takes no arguments.
 */
package com.quarotor.branded.model;

public interface OnLandmarksDownloadCompleteListener {
    void onLandmarksDownloadComplete();
}
