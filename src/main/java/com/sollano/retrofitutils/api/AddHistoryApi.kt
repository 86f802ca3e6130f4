/*
 * Records a history entry through one GET to a fixed absolute URL whose query string comes from
 * the caller's map. doHttpAddHistory gets the shared Retrofit instance, creates an
 * AddHistoryService proxy, runs the request on an IO thread and delivers the AddHistoryResponse or
 * the error to the listener on the Android main thread.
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

object AddHistoryApi{
    /**
     *def:io线程请求,主线程回调结果
     */
    fun doHttpAddHistory(params: Map<String, String>, listener : CallBackListener<AddHistoryResponse>) {
        // Nothing is sent until subscribe below; each call starts exactly one request.
        RetrofitUtilsJava.getInstance()
                .retrofit.create<AddHistoryService>(AddHistoryService::class.java)
                .addHistory("https://account.example/app/member/doSaveHistory.do",params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response -> listener.onSuccess(response)  }, Consumer { e -> listener.onFailed(e)})

    }

    /**
     *def:get请求添加历史
     */
    interface AddHistoryService{
        @GET
                //接口链接
        fun addHistory(@Url url : String , @QueryMap params: Map<String,String>)
                : Observable<AddHistoryResponse>
    }

}
