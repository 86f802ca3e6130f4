/*
 * Sends an order number and payment id to the server and passes the AddHistoryResponse it parses
 * to a listener, with the request on the IO scheduler and the callbacks on the Android main
 * thread.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.AddHistoryResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

object PayPayQueryApi {

    interface PayPayQueryService {
        @GET
        fun getOrderStatus(@Url url: String, @Query("orderNo") orderNo: String, @Query("paymentId") paymentId: String): Observable<AddHistoryResponse>
    }

    /**
     * Unlike the other calls here, no platform or sign parameter is added; only orderNo and
     * paymentId go in the query.
     */
    fun doHttpPayPalOrderStatus(orderNo: String, paymentId: String, listener: CallBackListener<AddHistoryResponse>) {
        RetrofitUtilsJava.getInstance().retrofit.create(PayPayQueryService::class.java)
                .getOrderStatus("http://account.example/payment/notify_paypal_app.do", orderNo, paymentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    listener.onSuccess(it)
                }, {
                    listener.onFailed(it)
                })
    }

}
