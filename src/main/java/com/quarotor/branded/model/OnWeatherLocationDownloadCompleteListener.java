/*
 * Callback run when the weather location download completes; it carries no data.
 */
package com.quarotor.branded.model;

public interface OnWeatherLocationDownloadCompleteListener {
    void onWeatherLocationDownloadComplete();
}
