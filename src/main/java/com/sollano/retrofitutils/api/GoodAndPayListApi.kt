/*
 * Requests a GoodListResponse from a fixed absolute address using three query parameters. Callers
 * supply language and channel. The platform value is fixed in the call. The request runs on an io
 * thread, and the CallBackListener is called on the Android main thread.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.GoodListResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

object GoodAndPayListApi {
    private const val GET_INFO = "https://accounts.example/app/member/doPackageOrPayWay.do"
    fun doHttpGetInfo(
        language: String,
        channel: String,
        listener: CallBackListener<GoodListResponse>
    ) {
        // Query parameters are added in the order they are declared. For example, language "en"
        // and channel "web" produce ?language=en&channel=web&platform=mobile-android.
        RetrofitUtilsJava.getInstance().retrofit.create(GoodAndPayService::class.java)
            .getInfo(GET_INFO, language, channel, "mobile-android")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { listener.onSuccess(it) }, Consumer { listener.onFailed(it) })
    }

    interface GoodAndPayService {
        @GET
        fun getInfo(
            @Url url: String,
            @Query("language") language: String,
            @Query("channel") channel: String,
            @Query("platform") platform: String
        ): Observable<GoodListResponse>
    }
}
