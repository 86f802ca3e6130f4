/*
 * Sends a GET request built from the caller's parameter map to an account endpoint and passes the
 * VideoVerifyResponse or the error to a CallBackListener on the Android main thread. The request
 * runs on the IO scheduler.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.VideoVerifyResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

object VideoVerifyUserApi {
    fun doHttpVerify(params: Map<String, String>, listener: CallBackListener<VideoVerifyResponse>) {
        RetrofitUtilsJava.getInstance().retrofit.create(VideoVerifyUserService::class.java)
                .verifyUser("http://accountcdn.streaming.example/app/member/doObtainHistoryOrCollect.do", params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ videoVerifyResponse -> listener.onSuccess(videoVerifyResponse) }) { listener.onFailed(it) }

    }

    interface VideoVerifyUserService {
        @GET
        fun verifyUser(@Url url: String, @QueryMap params: Map<String, String>): Observable<VideoVerifyResponse>
    }
}
