/*
 * Callback fired once the sponsorship download has finished; it takes no arguments.
 */
package com.quarotor.branded.model;

public interface OnSponsorshipDownloadCompleteListener {
    void onSponsorshipDownloadComplete();
}
