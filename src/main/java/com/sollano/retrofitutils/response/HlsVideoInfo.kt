/*
 * Passes the given url to HlsVideoInfoApi.doHttpMovie on an IO thread. It delivers the resulting
 * String or the error to the listener on the Android main thread. The url field of this class is
 * not read by doHttpHls.
 */
package com.sollano.retrofitutils.response

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.HlsVideoInfoApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HlsVideoInfo {
    var url: String? = null


    fun doHttpHls(url: String, listener: CallBackListener<String>) {
        HlsVideoInfoApi.doHttpMovie(url).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            listener.onSuccess(result)
                        },
                        { e ->
                            listener.onFailed(e)
                        })
    }
}
