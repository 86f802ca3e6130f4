/*
 * Builds an upgrade-check request for a platform and channel and returns the Observable
 * unsubscribed, so the caller starts the request and picks its threads.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.UpgradeResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

object UpgradeApi {
    fun doHttp(platform: String, channel: String): Observable<UpgradeResponse> {
        return RetrofitUtilsJava.getInstance().retrofit
                .create(UpgradeService::class.java)
                .getData("http://videocdn.streaming.example/upgrade?format=json", platform, channel, System.currentTimeMillis())
    }


    interface UpgradeService {
        @GET
        fun getData(@Url url: String, @Query("platform") platform: String, @Query("channel") channel: String, @Query("index") index: Long): Observable<UpgradeResponse>
    }
}
