/*
 * Fetches the play history as a HistoryResponse with a GET to a fixed absolute address. The
 * caller's map becomes the query string. doHttpHistoryList gets a service proxy from the shared
 * Retrofit instance, subscribes on an io thread and sends onSuccess or onFailed on the Android
 * main thread. Non-2xx replies arrive as errors.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.HistoryResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

object HistoryListApi {
    private const val GET_HISTORY = "https://accounts.example/app/member/doPlayHistory.do"
    /**
     * This fetches the play history list from GET_HISTORY, with each params entry sent as a query
     * parameter. The listener is called on the main thread.
     */
    fun doHttpHistoryList(params: Map<String, String>, listener: CallBackListener<HistoryResponse>) {
        // A fresh service proxy is created on every call. The network request starts only when
        // subscribe runs.
        RetrofitUtilsJava.getInstance().retrofit.create(HistoryListService::class.java)
            .getHistoryList(GET_HISTORY, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { listener.onSuccess(it) }, Consumer { listener.onFailed(it) })
    }

    interface HistoryListService {
        @GET
        fun getHistoryList(
            @Url url: String,
            @QueryMap params: Map<String, @JvmSuppressWildcards String>
        ): Observable<HistoryResponse>
    }
}
