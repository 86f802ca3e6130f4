/*
 * Logs a user in and passes the parsed UserInfoResponse to a listener: doHttpLogin builds a
 * LoginService from the shared Retrofit instance, signs the credentials, sends the request on the
 * IO scheduler and reports back on the Android main thread.
 */
package com.sollano.retrofitutils.api

import com.sollano.basetools.db.UserInfoResponse
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.MD5
import com.sollano.retrofitutils.RetrofitUtilsJava

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

object LoginApi {

    interface LoginService {
        @GET
        fun login(
                @Url url: String,
                @Query("userName") userName: String,
                @Query("password") password: String,
                @Query("platform") platform: String,
                @Query("sign") sign: String
        ): Observable<UserInfoResponse>
    }

    fun doHttpLogin(userName: String, pwd: String, listener: CallBackListener<UserInfoResponse>) {
        // The sign input joins user name, password and platform string with no separator, so "amy"
        // and "123" give "amy123mobile-android".
        RetrofitUtilsJava.getInstance()
                .retrofit
                .create(LoginService::class.java)
                .login("https://account.example/app/member/doLogin.do", userName, pwd, "mobile-android", MD5.getMD5Str("$userName$pwd" + "mobile-android"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    listener.onSuccess(it)
                }, {
                    listener.onFailed(it)
                })
    }
}
