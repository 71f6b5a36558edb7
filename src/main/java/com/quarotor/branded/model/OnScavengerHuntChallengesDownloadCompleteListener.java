/*
 * Callback run once scavenger-hunt challenges finish downloading; it carries no data.
 */
package com.quarotor.branded.model;

public interface OnScavengerHuntChallengesDownloadCompleteListener {
    void onScavengerHuntChallengesDownloadComplete();
}
