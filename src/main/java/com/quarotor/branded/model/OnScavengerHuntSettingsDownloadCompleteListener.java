/*
 * Callback run after the scavenger-hunt settings download completes; no arguments.
 */
package com.quarotor.branded.model;

public interface OnScavengerHuntSettingsDownloadCompleteListener {
    void onScavengerHuntSettingsDownloadComplete();
}
