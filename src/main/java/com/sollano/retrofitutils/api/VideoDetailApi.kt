/*
 * Fetches one album's details by numeric id and delivers the VideoInfoResponse or the error to a
 * CallBackListener on the Android main thread. The request itself runs on the IO scheduler.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.VideoInfoResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.http.GET
import retrofit2.http.Path

object VideoDetailApi {
    fun doHttpGetVideoDetail(videoId: Int, listener: CallBackListener<VideoInfoResponse>) {
        RetrofitUtilsJava.getInstance().getRetrofit(604800).create(VideoDetailService::class.java)
                .getVideoDetail(videoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ videoInfoResponse -> listener.onSuccess(videoInfoResponse) }) { throwable -> listener.onFailed(throwable) }

    }

    interface VideoDetailService {
        /**
         * videoId is substituted into the path, so id 42 requests albums/42/ with the format
         * query.
         */
        @GET("albums/{videoId}/?format=json")
        fun getVideoDetail(@Path("videoId") videoId: Int): Observable<VideoInfoResponse>
    }
}
