/*
 * Sends one GET to a fixed absolute member-action URL with caller-supplied query parameters and
 * hands the parsed AddHistoryResponse to a CallBackListener. doHttpAction builds an ActionService
 * proxy from the shared Retrofit instance, runs the request on an IO thread and switches to the
 * Android main thread before calling the listener.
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

object ActionApi{
    /**
     *def:io线程请求,主线程回调结果
     */
    fun doHttpAction(params: Map<String, String>, listener : CallBackListener<AddHistoryResponse>) {
        // Both callbacks run on the main thread; a network or parse error goes to onFailed instead
        // of onSuccess.
        RetrofitUtilsJava.getInstance()
                .retrofit.create<ActionService>(ActionService::class.java)
                .action("https://account.example/app/member/doActiveMembers.do",params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response -> listener.onSuccess(response)  }, Consumer { e -> listener.onFailed(e)})

    }

    /**
     *def:get请求会员操作
     */
    interface ActionService{
        @GET
                //接口链接
        fun action(@Url url : String , @QueryMap params: Map<String,String>)
                : Observable<AddHistoryResponse>
    }

}
