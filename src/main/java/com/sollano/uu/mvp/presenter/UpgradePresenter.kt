/*
 * Asks the server for the newest version on this app's channel, running the request on the io
 * scheduler and delivering the result on the main thread. The server version is saved to
 * preferences, and onSuccess is called only when it is higher than the installed version.
 * Otherwise the downloads folder is removed and onFailed is called, so onFailed covers both "no
 * upgrade needed" and real errors, including a null response or null data.
 */
package com.sollano.uu.mvp.presenter

import android.content.Context
import android.os.Environment
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.UpgradeApi
import com.sollano.retrofitutils.response.UpgradeResponse
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.FileUtils
import com.sollano.uu.tools.LogCat
import com.sollano.uu.tools.SPHelper
import com.sollano.uu.tools.ToolUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class UpgradePresenter(val context: Context) {

    /**
     * 检查升级
     *
     */
    fun doHttpUpgrade(callback: CallBackListener<UpgradeResponse>) {
        val channel = ToolUtils.getAppChannel(context)
        val disposable = UpgradeApi.doHttp("mobile", channel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<UpgradeResponse> { upgradeResponse ->
                    if (null == upgradeResponse || upgradeResponse.data == null) {
                        callback.onFailed(NullPointerException())
                        return@Consumer
                    }
                    LogCat.e("doHttpUpgrade............" + upgradeResponse.data!!.version_code)
                    // version_number drives the comparison, while version_code is only logged.
                    val serverVersion = upgradeResponse.data!!.version_number
                    SPHelper(context).setInt(Constants.SHARE_KEY_SERVER_VERSION, serverVersion)
                    // For example, server 12 against installed 11 calls onSuccess; 11 against 11
                    // deletes the old packages and reports failure.
                    if (serverVersion > ToolUtils.getAppVersion(context)) {
                        callback.onSuccess(upgradeResponse)
                    } else {
                        deleteOldApk()
                        callback.onFailed(NullPointerException("不需要升级..."))
                    }

                }, Consumer { throwable ->
                    throwable.printStackTrace()
                    callback.onFailed(throwable)
                })
        disposable.isDisposed

    }

    /**
     * 删除旧包
     */
    private fun deleteOldApk() {
        // getExternalFilesDir can return null when external storage is unavailable, and then
        // nothing is deleted.
        val file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (file != null && file.exists()) {
            LogCat.e("删除升级包....")
            FileUtils.deleteFolder(file.absolutePath)
        }
    }
}
