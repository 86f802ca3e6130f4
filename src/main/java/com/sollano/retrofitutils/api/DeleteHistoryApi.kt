/*
 * Sends a history-deletion request as a GET and passes the parsed AddHistoryResponse, or the
 * error, to a CallBackListener. doHttpDeleteHistory builds the service from the shared Retrofit
 * instance. It runs the request on an io thread and calls the listener on the Android main thread.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.AddHistoryResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

object DeleteHistoryApi {
    private const val DELETE_HISTORY = "https://accounts.example/app/member/doDeleteHistory.do"
    /**
     * Each params entry is sent as one query parameter, and an empty map sends the bare address.
     * Non-2xx replies reach onFailed as errors, not onSuccess.
     */
    fun doHttpDeleteHistory(params: Map<String, String>, listener: CallBackListener<AddHistoryResponse>) {
        RetrofitUtilsJava.getInstance().retrofit.create(DeleteHistoryService::class.java)
            .deleteHistory(DELETE_HISTORY, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { listener.onSuccess(it) }, Consumer { listener.onFailed(it) })
    }

    interface DeleteHistoryService {
        @GET
        fun deleteHistory(
            @Url url: String,
            @QueryMap params: Map<String, @JvmSuppressWildcards String>
        ): Observable<AddHistoryResponse>
    }
}
