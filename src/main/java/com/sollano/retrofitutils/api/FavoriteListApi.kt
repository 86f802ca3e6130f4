/*
 * Fetches the favorite list as a FavoriteResponse with a GET to a fixed absolute address. Each
 * entry of the caller's map becomes a query parameter. The shared Retrofit instance builds the
 * service, the request runs on an io thread, and the CallBackListener is called on the Android
 * main thread.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.FavoriteResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

object FavoriteListApi {
    private const val GET_FAVORITE = "https://accounts.example/app/member/doMyCollection.do"
    /**
     * A new service proxy is made on every call, and no request is sent until subscribe runs.
     * Non-2xx replies reach onFailed as errors.
     */
    fun doHttpFavoriteList(params: Map<String, String>, listener: CallBackListener<FavoriteResponse>) {
        RetrofitUtilsJava.getInstance().retrofit.create(FavoriteListService::class.java)
            .getFavoriteList(GET_FAVORITE, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { listener.onSuccess(it) }, Consumer { listener.onFailed(it) })
    }

    interface FavoriteListService {
        @GET
        fun getFavoriteList(
            @Url url: String,
            @QueryMap params: Map<String, @JvmSuppressWildcards String>
        ): Observable<FavoriteResponse>
    }
}
