/*
 * Drives self-update by APK download. download() checks the id saved under the uu_download_apk
 * preference and then installs a finished newer APK, restarts the download, or leaves a running
 * one alone. start() enqueues through FileDownloadManager and saves the new id, so the preference
 * names the latest request it made. installApk() is shared by download() and the completion
 * receiver, acts only for that saved id, and opens the system installer through a FileProvider
 * content URI on Android N and later or a file URI before that.
 */
package com.sollano.uu.tools

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.support.v4.content.FileProvider
import android.text.TextUtils
import java.io.File

object DownloadApkUtils{

    /**
     * With no saved id (-1) a fresh download starts. On success the APK is installed if newer,
     * otherwise it is removed and downloaded again. Failed or unknown status restarts the
     * download, and any other status (pending, running, paused) is only logged.
     */
    fun download(context:Context, url: String, title: String,appName:String) {
        val downloadApkId = PreferenceManager.getDefaultSharedPreferences(context).getLong("uu_download_apk",-1)

        if(downloadApkId != -1L){
            val downloadStatus = FileDownloadManager.getDownloadStatus(downloadApkId)
            if(downloadStatus == DownloadManager.STATUS_SUCCESSFUL){
                val uri = FileDownloadManager.getDownloadUri(downloadApkId)
                val filePath = FileDownloadManager.getDownloadFileName(downloadApkId)
                // A successful record with no file URI falls through and does nothing.
                if(uri != null){
                    val packageInfo = getApkInfo(context,filePath!!)
                    // compare is false for an unreadable archive, a different package or a version
                    // not above the installed one; e.g. a downloaded versionCode 5 against an
                    // installed 5 leads to removal and a new download.
                    if(compare(packageInfo,context)){
                        installApk(context,downloadApkId)
                    }else{
                        // The manager is non-null here, because a successful status could only
                        // come from querying it.
                        FileDownloadManager.getDownloadManager()!!.remove(downloadApkId)
                        start(context, url, title, appName)
                    }
                }
            }else if(downloadStatus == DownloadManager.STATUS_FAILED || downloadStatus == -1){
                start(context, url, title, appName)
            }else{
                LogCat.e(this,"apk is already downloading")
            }
        }else{
            start(context, url, title, appName)
        }

    }

    /**
     * Returns silently unless the id matches the saved one, so completion broadcasts for other
     * downloads are ignored.
     */
    fun installApk(context:Context, downloadApkId: Long) {
        val savedApkId = PreferenceManager.getDefaultSharedPreferences(context).getLong("uu_download_apk",-1)
        if(downloadApkId != savedApkId){
            return
        }
        val filePath= FileDownloadManager.getDownloadFileName(downloadApkId)
        LogCat.e("filePath: "+filePath)

        // getDownloadFileName gives an empty string when the download is not successful or cannot
        // be queried, which leads to the failure alert.
        if (!TextUtils.isEmpty(filePath)) {
            val uri = Uri.parse("file://"+filePath)

            try {
                val intent = Intent(Intent.ACTION_VIEW)

                // From Android N, handing a file URI to another app is rejected, so a content URI
                // from the FileProvider with authority package name plus ".fileProvider" is used
                // and read access is granted; that authority must match the provider declared in
                // the manifest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val contentUri = FileProvider.getUriForFile(context, context.packageName + ".fileProvider", File(filePath))
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
                }else{
                    intent.setDataAndType(uri, "application/vnd.android.package-archive")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // NEW_TASK is set on both branches because the context may be a receiver or
                // application context rather than an activity; any launch exception is only
                // printed.
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            AlertUtils.alert(context,"下载失败")
        }
    }

    /**
     * Enqueues the download and overwrites the saved id, so later status checks and installApk
     * track only this request.
     */
    private fun start(context:Context, url: String, title: String,appName: String){

        val downloadApkId = FileDownloadManager.startDownload(context, url, title,"下载完成后自动安装",appName)
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        defaultSharedPreferences.edit().putLong("uu_download_apk",downloadApkId).apply()
    }


    /**
     * Reads the package name and versionCode from the APK file without installing it; returns null
     * if the file cannot be parsed.
     */
    private fun getApkInfo(context: Context, apkPath: String): PackageInfo? {
        val pm = context.packageManager
        return pm.getPackageArchiveInfo(
                apkPath, PackageManager.GET_ACTIVITIES)
    }

    /**
     * True only when the archive has this app's package name and a strictly higher versionCode
     * than the installed build.
     */
    private fun compare(apkInfo: PackageInfo?, context: Context): Boolean {
        if (apkInfo == null) {
            return false
        }
        val localPackage = context.packageName
        val apkPackage = apkInfo.packageName
        if (apkPackage == localPackage) {
            try {
                val packageInfo = context.packageManager.getPackageInfo(localPackage, 0)
                if (apkInfo.versionCode > packageInfo.versionCode) {
                    return true //apk版本较新 可以更新;
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

        }
        return false
    }

    /**
     * Returns the installed versionCode, or 1 if the package lookup fails.
     */
    fun getAppVersion(context: Context): Int{
        val localPackage = context.packageName
        var versionCode = 1
        try {
            val packageInfo = context.packageManager.getPackageInfo(localPackage, 0)
            versionCode = packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return versionCode
    }

}
