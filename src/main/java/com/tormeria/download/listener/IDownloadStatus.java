/*
 * Callbacks for each download status change; onError carries an id and the cause.
 */
package com.tormeria.download.listener;

public interface IDownloadStatus {
    void onReset();

    void onReady();

    void onWorking();

    void onPause();

    void onCancel();

    void onFinish();

    void onError(int id, Throwable e);
}
