/*
 * Reports video statistics to an account endpoint as a GET request built from the caller's
 * parameter map, then passes the AddHistoryResponse or the error to a CallBackListener on the
 * Android main thread.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.AddHistoryResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

object VideoStatisticsApi {
    fun doHttpVideoStatistics(params: Map<String, String>, listener: CallBackListener<AddHistoryResponse>) {
        RetrofitUtilsJava.getInstance().retrofit.create(VideoStatisticsService::class.java)
                .videoStatistics("http://accountcdn.streaming.example/app/member/doVideoStatistics.do", params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ addHistoryResponse -> listener.onSuccess(addHistoryResponse) }) { listener.onFailed(it) }

    }

    interface VideoStatisticsService {
        @GET
        fun videoStatistics(@Url url: String, @QueryMap params: Map<String, String>): Observable<AddHistoryResponse>
    }
}
