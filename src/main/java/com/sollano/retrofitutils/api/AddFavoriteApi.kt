/*
 * Adds a collection entry on the member service by issuing one GET to a fixed absolute URL, with
 * the caller's map as query parameters. doHttpAddFavorite creates an AddFavoriteService proxy from
 * the shared Retrofit instance, subscribes on an IO thread and observes on the Android main
 * thread, so the listener is called there.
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

object AddFavoriteApi{
    /**
     *def:io线程请求,主线程回调结果
     */
    fun doHttpAddFavorite(params: Map<String, String>, listener : CallBackListener<AddHistoryResponse>) {
        RetrofitUtilsJava.getInstance()
                .retrofit.create<AddFavoriteService>(AddFavoriteService::class.java)
                .addFavorite("https://account.example/app/member/doSaveCollection.do",params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response -> listener.onSuccess(response)  }, Consumer { e -> listener.onFailed(e)})

    }

    /**
     *def:get请求添加收藏
     */
    interface AddFavoriteService{
        @GET
                //接口链接
        fun addFavorite(@Url url : String , @QueryMap params: Map<String,String>)
                : Observable<AddHistoryResponse>
    }

}
