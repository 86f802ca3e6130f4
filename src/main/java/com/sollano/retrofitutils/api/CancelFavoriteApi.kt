/*
 * Cancels a collection entry with one GET to a fixed absolute URL, taking its query parameters
 * from the caller's map. doHttpCancelFavorite creates a CancelFavoriteService proxy from the
 * shared Retrofit instance, performs the request on an IO thread and reports the
 * AddHistoryResponse or the error to the listener on the Android main thread.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.AddHistoryResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

object CancelFavoriteApi{
    /**
     *def:io线程请求,主线程回调结果
     */
    fun doHttpCancelFavorite(params: Map<String, String>, listener : CallBackListener<AddHistoryResponse>) {
        RetrofitUtilsJava.getInstance()
                .retrofit.create<CancelFavoriteService>(CancelFavoriteService::class.java)
                .cancelFavorite("https://account.example/app/member/doCancelCollection.do",params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response -> listener.onSuccess(response)  }, Consumer { e -> listener.onFailed(e)})

    }

    /**
     *def:get请求取消收藏
     */
    interface CancelFavoriteService{
        /**
         * The url argument overrides the base URL, and the reply is parsed into AddHistoryResponse
         * like the other member calls.
         */
        @GET
                //接口链接
        fun cancelFavorite(@Url url : String , @QueryMap params: Map<String,String>)
                : Observable<AddHistoryResponse>
    }

}
