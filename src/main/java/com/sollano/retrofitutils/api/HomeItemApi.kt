/*
 * Returns an unsubscribed Observable of HomeItemResponse for one genresId, using the Retrofit
 * instance from getRetrofit(maxAgeCache).
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.HomeItemResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path

object HomeItemApi {
    fun doHttp(genresId: Int): Observable<HomeItemResponse> {
        return RetrofitUtilsJava.getInstance()
            .getRetrofit(RetrofitUtilsJava.maxAgeCache)
            .create(HomeItemService::class.java)
            .getHomeData(genresId)
    }

    interface HomeItemService {
        /**
         * genresId fills the path segment. For example, 7 gives
         * genres/7/?format=json&platform=mobile, relative to the base URL.
         */
        @GET("genres/{genresId}/?format=json&platform=mobile")
        fun getHomeData(@Path("genresId") genresId: Int): Observable<HomeItemResponse>
    }
}
