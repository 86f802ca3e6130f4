/*
 * Starts a payment: doHttpPay signs the token and ids, sends all fields as query parameters
 * through a PayService from the shared Retrofit instance, and reports the PaymentResponse or error
 * to the listener on the Android main thread.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.MD5
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.PaymentResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

object PayApi {

    interface PayService {
        @GET
        fun pay(
                @Url url: String,
                @QueryMap params: Map<String, String>
        ): Observable<PaymentResponse>
    }

    fun doHttpPay(token: String, packageId: Int, payWayId: Int, channel: String, listener: CallBackListener<PaymentResponse>) {
        RetrofitUtilsJava.getInstance()
                .retrofit
                .create(PayService::class.java)
                .pay("http://account.example/app/order/doPayment.do"
                        , hashMapOf(
                        "channel" to channel,
                        "packageId" to packageId.toString(),
                        "paywayId" to payWayId.toString(),
                        "token" to token,
                        "platform" to "mobile-android",
                        "sign" to MD5.getMD5Str("$token$packageId$payWayId" + "mobile-android"))
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    listener.onSuccess(it)
                }, {
                    listener.onFailed(it)
                })
    }

}
