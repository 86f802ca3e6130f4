/*
 * Describes a single video: its metadata, file and download lists, tags, pictures and time fields,
 * plus a call that loads one video by id. It is Serializable, so instances can travel wherever
 * Java serialization is used. The fetch reports its outcome through a listener.
 */
package com.sollano.retrofitutils.response


import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.VimeoVideoApi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.Serializable
import java.util.ArrayList

class VideoResponse : Serializable {
    var uri: String? = null
    var name: String? = null
    var description: String? = null
    var link: String? = null
    /**
     * duration, width and height start at 0 rather than null, so a 0 can mean either unset or a
     * real zero.
     */
    var duration = 0
    var width = 0
    var height = 0
    var language: String? = null
    var files: ArrayList<VideoFile>? = null
    var download: ArrayList<VideoFile>? = null
    var resourceKey: String? = null
    var tags: ArrayList<Tag>? = null
    var pictures: ArrayList<Pictures>? = null
    var created_time: String? = null
    var episodeName: String? = null
    var episode = 0
    var password: String? = null
    var releaseTime: String? = null
    var contentRating: ArrayList<String>? = null
    var modified_time: String? = null
    var license: String? = null
    var reviewLink: String? = null

    /**
     * Loads one video by id with the authorization token. The listener receives the parsed
     * instance, and this object is left unchanged.
     */
    fun doHttpMovie(vimeoId:String,authorization:String, listener: CallBackListener<VideoResponse>) {
        // Subscribes on the IO scheduler and observes on the main thread, so onSuccess and
        // onFailed always run on the main thread.
        VimeoVideoApi.doHttpMovie(vimeoId,authorization).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res ->
                listener.onSuccess(res)
            }) { throwable ->
                listener.onFailed(
                    throwable
                )
            }
    }
}
