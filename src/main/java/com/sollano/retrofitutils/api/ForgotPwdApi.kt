/*
 * Sends a password-retrieval request for one user as a GET to a fixed absolute address and returns
 * a UserInfoResponse. doHttpForgotPwd gets the service from the shared Retrofit instance. It runs
 * the call on an io thread and reports success or failure to the CallBackListener on the Android
 * main thread.
 */
package com.sollano.retrofitutils.api

import com.sollano.basetools.db.UserInfoResponse
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

object ForgotPwdApi {
    private const val FORGOT_PASSWORD = "https://accounts.example/app/member/doRetrievePasswordOne.do"

    fun doHttpForgotPwd(userName: String, listener: CallBackListener<UserInfoResponse>) {
        RetrofitUtilsJava.getInstance().retrofit.create(ForgotPwdService::class.java)
            .forgotPwd(FORGOT_PASSWORD, userName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { listener.onSuccess(it) }, Consumer { listener.onFailed(it) })
    }

    interface ForgotPwdService {
        @GET
        fun forgotPwd(@Url url: String, @Query("email") email: String): Observable<UserInfoResponse>
    }
}
