/*
 * Fetches the hot-search list as a HotSearchListResponse from a fixed relative path. It uses the
 * Retrofit instance from getRetrofit(604800) and subscribes itself. The request runs on an io
 * thread, and the CallBackListener is called on the Android main thread.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.HotSearchListResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import retrofit2.http.GET

object HotSearchApi {
    fun doHttpGetHotSearch(listener: CallBackListener<HotSearchListResponse>) {
        // Uses the same getRetrofit argument as HomeApi. Unlike HomeApi, it takes a listener and
        // subscribes here, so callers get no Observable. Non-2xx replies reach onFailed.
        RetrofitUtilsJava
            .getInstance()
            .getRetrofit(604800)
            .create(HotSearchService::class.java)
            .getHotSearch()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { listener.onSuccess(it) }, Consumer { listener.onFailed(it) })
    }

    interface HotSearchService {
        /**
         * The path is relative to the base URL.
         */
        @GET("hots/?format=json&platform=mobile")
        fun getHotSearch(): Observable<HotSearchListResponse>
    }
}
