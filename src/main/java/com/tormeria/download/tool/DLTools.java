/*
 * Network state queries and a DownloadTask copier for the download module. Every network method
 * reaches ConnectivityManager through DownloadContext.context, which must be non-null before any
 * call. getNetWorkType combines isNetWorkAvailable with the Wi-Fi NetworkInfo into one of the
 * three int codes.
 */
package com.tormeria.download.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tormeria.download.bean.DownloadTask;

public class DLTools {
    private static final String TAG = "dl";
    private static final String TAG_DL = "progress -> ";
    /**
     * Codes returned by getNetWorkType.
     */
    public static final int NO_NET_WORK = 0;
    public static final int WIFI = 1;
    public static final int NO_WIFI = 2;

    public static boolean isNetWorkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DownloadContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself available; connected state is
        // not checked here.
        return !(activeNetworkInfo == null || !activeNetworkInfo.isAvailable());
    }

    public static int getNetWorkType() {
        int netType = NO_NET_WORK;
        if (!isNetWorkAvailable()) {
            netType = NO_NET_WORK;
        } else {
            ConnectivityManager cm = (ConnectivityManager) DownloadContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Wi-Fi is detected through its own NetworkInfo, connecting included, so WIFI can be
            // returned while another network is active. Any other available network counts as
            // NO_WIFI.
            boolean isWiFi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
            if (isWiFi) {
                netType = WIFI;
            } else {
                netType = NO_WIFI;
            }
        }
        return netType;
    }

    public static boolean isWiFiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DownloadContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // 无网络时没有活动网络
        if (activeNetworkInfo == null) {
            return false;
        }
        // Unlike isWifiDataEnable, this looks only at the active network's type.
        int nType = activeNetworkInfo.getType();
        return nType == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileDataEnable() {
        ConnectivityManager cm = (ConnectivityManager) DownloadContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A connecting mobile network already counts as enabled.
        return mobileInfo != null && mobileInfo.isConnectedOrConnecting();
    }

    public static boolean isWifiDataEnable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DownloadContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static DownloadTask cloneDlInfo(DownloadTask dl) {
        // Copies each listed field by assignment, so reference-typed fields are shared with the
        // source, not duplicated. Fields not listed keep the new object's initial values, and dl
        // must be non-null.
        DownloadTask downloadItem = new DownloadTask();
        downloadItem.id = dl.id;
        downloadItem.priority = dl.priority;
        downloadItem.episodeTitle = dl.episodeTitle;
        downloadItem.albumTitle = dl.albumTitle;
        downloadItem.url = dl.url;
        downloadItem.md5 = dl.md5;
        downloadItem.episodeImage = dl.episodeImage;
        downloadItem.albumImage = dl.albumImage;
        downloadItem.token = dl.token;
        downloadItem.vimeoId = dl.vimeoId;
        downloadItem.episode = dl.episode;
        downloadItem.qualityIndex = dl.qualityIndex;
        downloadItem.status = dl.status;
        downloadItem.totalLength = dl.totalLength;
        downloadItem.breakPointLength = dl.breakPointLength;
        return downloadItem;
    }

    public static void startDownload() {
    }


    public static void log(Object o) {
    }

    public static void logProgress(Object o) {
    }

}
