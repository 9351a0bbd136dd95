/*
 * Callback receiving download progress values together with a status code.
 */
package com.lanmelix.callback;

public interface DownloadProgressCallback {
    void onDownloadProgress(int progress,int code);
}
