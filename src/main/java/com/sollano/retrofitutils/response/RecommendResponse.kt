/*
 * Holds a recommendation reply and starts the request for one by album id. The result goes to the
 * listener and is not copied into this instance.
 */
package com.sollano.retrofitutils.response

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.RecommendApi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

class RecommendResponse {

    var msg: String? = null
    var success: String? = null

    var data: ArrayList<VideoInfoResponse>? = null

    fun doHttpListData(albumId: Int, listener: CallBackListener<RecommendResponse>) {
        // The call runs on the IO scheduler, and both success and error reach the listener on the
        // Android main thread.
        RecommendApi.doHttp(albumId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res -> listener.onSuccess(res) }) { throwable ->
                listener.onFailed(
                    throwable
                )
            }
    }
}
