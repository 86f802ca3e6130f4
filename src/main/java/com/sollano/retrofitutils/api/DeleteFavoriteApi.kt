/*
 * Deletes a collection entry by sending one GET to a fixed absolute URL with the caller's map as
 * query parameters. doHttpDeleteFavorite creates a DeleteFavoriteService proxy from the shared
 * Retrofit instance, runs the request on an IO thread and calls the listener on the Android main
 * thread with the AddHistoryResponse or the error.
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

object DeleteFavoriteApi{
    /**
     *def:io线程请求,主线程回调结果
     */
    fun doHttpDeleteFavorite(params: Map<String, String>, listener : CallBackListener<AddHistoryResponse>) {
        RetrofitUtilsJava.getInstance()
                .retrofit.create<DeleteFavoriteService>(DeleteFavoriteService::class.java)
                .deleteFavorite("https://account.example/app/member/doDeleteCollection.do",params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response -> listener.onSuccess(response)  }, Consumer { e -> listener.onFailed(e)})

    }

    /**
     *def:get请求删除收藏
     */
    interface DeleteFavoriteService{
        @GET
                //接口链接
        fun deleteFavorite(@Url url : String , @QueryMap params: Map<String,String>)
                : Observable<AddHistoryResponse>
    }

}
