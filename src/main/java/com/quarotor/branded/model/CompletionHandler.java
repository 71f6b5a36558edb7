/*
 * Two-outcome callback; MenuItem.downloadAndImportMenuItems calls exactly one of its methods per
 * download.
 */
package com.quarotor.branded.model;

public interface CompletionHandler {
    void onSuccess();

    void onFailure();
}
