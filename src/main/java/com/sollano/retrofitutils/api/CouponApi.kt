/*
 * Binds a coupon code for a member: one GET to a fixed absolute URL with token, code, channel and
 * a fixed platform value as query parameters. doHttpCoupon runs it on an IO thread and passes the
 * parsed UserInfoResponse or the error to the listener on the Android main thread.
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

object CouponApi{
    /**
     *def:io线程请求,主线程回调结果
     */
    fun doHttpCoupon(token: String,code: String,channel: String, listener : CallBackListener<UserInfoResponse>) {
        // platform is always mobile-android; e.g. token a, code b, channel c yields
        // ?token=a&code=b&channel=c&platform=mobile-android.
        RetrofitUtilsJava.getInstance()
                .retrofit.create<CouponService>(CouponService::class.java)
                .coupon("https://account.example/app/member/doBindCouponCode.do",token,code,channel,"mobile-android")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response -> listener.onSuccess(response)  }, Consumer { e -> listener.onFailed(e)})

    }

    /**
     *def:get请求coupon
     */
    interface CouponService{
        @GET
                //接口链接
        fun coupon(@Url url : String , @Query("token") token: String, @Query("code") code:String,@Query("channel") channel:String, @Query("platform") platform:String)
                : Observable<UserInfoResponse>
    }

}
