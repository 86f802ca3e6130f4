/*
 * Returns an unsubscribed Observable of HomeResponse, built from getRetrofit(604800) and a fixed
 * relative path.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.HomeResponse

import io.reactivex.Observable

import retrofit2.http.GET

object HomeApi {
    fun doHttp(): Observable<HomeResponse> {
        return RetrofitUtilsJava
            .getInstance()
            .getRetrofit(604800)
            .create(HomeService::class.java)
            .getHomeData()
    }

    interface HomeService {
        /**
         * The query string is fixed, so format and platform cannot change per call.
         */
        @GET("index2/?format=json&platform=mobile")
        fun getHomeData(): Observable<HomeResponse>
    }
}
