/*
 * Logs a token out: doHttpLogout builds a LogoutService from the shared Retrofit instance, sends
 * the token with the fixed platform string, and reports the LogoutResponse or the error to the
 * listener.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.LogoutResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

object LogoutApi {
    interface LogoutService {
        @GET
        fun logout(@Url url: String, @Query("token") token: String, @Query("platform") platform: String): Observable<LogoutResponse>
    }

    fun doHttpLogout(token: String, listener: CallBackListener<LogoutResponse>) {
        // subscribeOn puts the request on the IO scheduler and observeOn moves both callbacks to
        // the Android main thread, so the listener may touch views.
        RetrofitUtilsJava.getInstance().retrofit.create(LogoutService::class.java)
                .logout("https://account.example/app/member/doLoginOut.do", token, "mobile-android")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    listener.onSuccess(it)
                }, {
                    listener.onFailed(it)
                })
    }
}
