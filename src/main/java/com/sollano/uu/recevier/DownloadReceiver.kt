/*
 * Receives download-complete broadcasts and passes the finished download's id to
 * DownloadApkUtils.installApk, which ignores any id other than the one saved for the app's own APK
 * download.
 */
package com.sollano.uu.recevier

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sollano.uu.tools.DownloadApkUtils

class DownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            val downloadApkId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            DownloadApkUtils.installApk(context!!, downloadApkId!!)
        }
    }
}
