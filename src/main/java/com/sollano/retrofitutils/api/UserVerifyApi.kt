/*
 * Checks a login token against an account endpoint and reports the UserInfoResponse or the error
 * to a CallBackListener on the Android main thread, after running the request on the IO scheduler.
 */
package com.sollano.retrofitutils.api

import com.sollano.basetools.db.UserInfoResponse
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

object UserVerifyApi {
    fun doHttpVerifyUser(token: String, listener: CallBackListener<UserInfoResponse>) {
        RetrofitUtilsJava.getInstance()
                .retrofit.create(UserVerifyService::class.java)
                .verifyUser("http://accountcdn.streaming.example/app/member/doIsLogin.do", token, "mobile-android")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ userInfoResponse -> listener.onSuccess(userInfoResponse) }) { throwable -> listener.onFailed(throwable) }
    }


    interface UserVerifyService {
        @GET
        fun verifyUser(@Url url: String, @Query("token") token: String, @Query("platform") platform: String): Observable<UserInfoResponse>
    }
}
