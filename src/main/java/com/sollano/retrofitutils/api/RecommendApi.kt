/*
 * Returns the related-album list for an album id as an Observable, leaving scheduling and
 * subscription to the caller.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.RecommendResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path

object RecommendApi {

    interface RecommendListService {
        /**
         * This relative path is resolved against the Retrofit base URL.
         */
        @GET("related/{albumId}")
        fun getList(@Path("albumId") albumId: Int): Observable<RecommendResponse>
    }

    fun doHttp(albumId: Int): Observable<RecommendResponse> {
        return RetrofitUtilsJava.getInstance().getRetrofit(604800).create(RecommendListService::class.java).getList(albumId)
    }
}
