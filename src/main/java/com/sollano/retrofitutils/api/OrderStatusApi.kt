/*
 * Looks up one order by number and hands the OrderStatusResponse to a listener, sending on the IO
 * scheduler and calling back on the Android main thread.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.OrderStatusResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

object OrderStatusApi {

    interface OrderStatusService {
        @GET
        fun getOrderStatus(@Url url: String, @Query("orderNo") orderNo: String, @Query("platform") platform: String): Observable<OrderStatusResponse>
    }

    fun doHttpOrderStatus(orderNo: String, listener: CallBackListener<OrderStatusResponse>) {
        RetrofitUtilsJava.getInstance().retrofit.create(OrderStatusService::class.java)
                .getOrderStatus("http://account.example/app/order/doQueryOrder.do", orderNo, "mobile-android")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    listener.onSuccess(it)
                }, {
                    // Network and parsing failures arrive here as a Throwable rather than being
                    // thrown to the caller.
                    listener.onFailed(it)
                })
    }

}
