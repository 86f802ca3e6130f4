/*
 * Holds one page of videos with its paging fields. It fetches such pages either by album id and
 * page number or by a full page address. Both requests report to the listener and leave this
 * instance untouched.
 */
package com.sollano.retrofitutils.response

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.VimeoVideoApi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.Serializable
import java.util.ArrayList

class VideoList : Serializable {
    var total = 0
    var page = 0
    var perPage = 0
    var paging: Paging? = null
    var data: ArrayList<VideoResponse>? = null

    /**
     * 按页访问相册Api
     */
    fun doHttpAlbum(vimeoId:String, authorization:String, page:Int, per_page:Int, sort: String, listener: CallBackListener<VideoList>) {
        // page, per_page and sort are passed straight to the API call without checks. The network
        // work runs on the IO scheduler and the callbacks run on the main thread.
        VimeoVideoApi.doHttpAlbum(vimeoId,authorization,page,per_page,sort).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res -> listener.onSuccess(res) }) { throwable ->
                listener.onFailed(
                    throwable
                )
            }
    }

    /**
     * 按分页地址访问相册Api
     */
    fun doHttpAlbum(nextUrl:String,authorization:String, listener: CallBackListener<VideoList>) {
        // This overload takes no page numbers. nextUrl alone selects the page, and authorization
        // is sent with it.
        VimeoVideoApi.doHttpAlbum(nextUrl,authorization).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res -> listener.onSuccess(res) }) { throwable ->
                listener.onFailed(
                    throwable
                )
            }
    }
}
