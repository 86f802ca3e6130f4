package com.tormeria.download.okhttp;

/**
 * Told the byte count of each read of a download.
 */
public interface DownloadListener {
    void onProgress(int total);
}
