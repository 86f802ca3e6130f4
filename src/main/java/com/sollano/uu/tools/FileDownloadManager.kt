/*
 * Wraps the system DownloadManager for APK downloads. startDownload fetches the manager from the
 * application context on first use and caches it in this object. Until the first startDownload in
 * a process, the query methods see no manager and return null, -1 or an empty string. The status
 * and file-name lookups query by download id and close their cursors afterwards.
 */
package com.sollano.uu.tools

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment

object FileDownloadManager {


    private var downloadManager: DownloadManager? = null


    fun getDownloadManager():DownloadManager?{
        return downloadManager
    }

    /**
     * Returns the id from enqueue, which callers persist to track this download; the file lands in
     * the app's external Downloads directory under fileName.
     */
    fun startDownload(context: Context, url: String, title: String,des:String,fileName:String):Long {
        val applicationContext = context.applicationContext
        if(downloadManager == null){
            downloadManager = applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        }
        val request = DownloadManager.Request(Uri.parse(url))
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);  //设置只能在wifi下下载
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        request.setTitle(title)
        request.setDescription(des)
        request.allowScanningByMediaScanner()
        request.setAllowedOverRoaming(false)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
        return downloadManager!!.enqueue(request)
    }

    fun getDownloadUri(downloadApkId: Long):Uri?{
        return downloadManager?.getUriForDownloadedFile(downloadApkId)
    }

    /**
     * Returns the COLUMN_STATUS of the matching row, or -1 when there is no manager or no row for
     * the id.
     */
    fun getDownloadStatus(downloadApkId:Long): Int{
        val query = DownloadManager.Query().setFilterById(downloadApkId)
        var cursor: Cursor? = null
        try {
            //查询列表
            cursor = downloadManager?.query(query)
            //直接获取状态

            if (cursor != null) {
                if (cursor.moveToFirst())
                   return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            }
        } finally {
            if (cursor != null)
                cursor.close()
        }
        return -1
    }

    fun getDownloadFileName(downloadApkId:Long): String?{
        // Only a successful download matches this filter, and its local file URI is reduced to a
        // plain path; any other case, or an exception such as a null URI, yields an empty string.
        val query = DownloadManager.Query().setFilterById(downloadApkId).setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL)
        //查询列表
        val cursor: Cursor? = downloadManager?.query(query)
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    val fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                    LogCat.e("fileUri"+fileUri)
                    return fileUri.replace("file://","")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()

        }
        return ""
    }

}
