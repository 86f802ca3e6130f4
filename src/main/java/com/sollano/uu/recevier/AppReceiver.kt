/*
 * Broadcast receiver that reacts only to package-replaced broadcasts; when the replaced package is
 * com.sollano.uu it logs success and the path of the app's external Downloads directory, and does
 * nothing more.
 */
package com.sollano.uu.recevier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.text.TextUtils
import com.sollano.uu.tools.LogCat

class AppReceiver : BroadcastReceiver() {

    private val TAG = "AppReceiver"

    override fun onReceive(context: Context?, intent: Intent?) {

        LogCat.e(TAG + "onReceive。。。。。: ")
        if (TextUtils.equals(intent?.action, "android.intent.action.PACKAGE_REPLACED")) {

                val data = intent?.data
                // The intent data is a package URI, so its scheme-specific part is the bare
                // package name; a null intent or data gives null and the check below fails.
                val packageName = data?.schemeSpecificPart

                if("com.sollano.uu" == packageName){
                    LogCat.e("替换成功。。。。。: ")
                    // getExternalFilesDir can return null when external storage is unavailable, so
                    // the logged path may be null.
                    val downFilePath = context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath
                    LogCat.e("downFilePath: "+ downFilePath)
                }

        }
    }

}
