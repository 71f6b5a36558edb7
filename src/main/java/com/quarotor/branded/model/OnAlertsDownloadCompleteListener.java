/*
 * Callback run once the alerts download has finished; it takes no arguments.
 */
package com.quarotor.branded.model;

public interface OnAlertsDownloadCompleteListener {
    void onAlertsDownloadComplete();
}
