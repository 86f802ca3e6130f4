/*
 * Sends feedback as a GET request built from the caller's parameter map and delivers the
 * SuggestResponse or the error to a CallBackListener on the Android main thread. The request
 * itself runs on the IO scheduler.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.SuggestResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.http.GET
import retrofit2.http.QueryMap

object SuggestApi {

    fun doHttpFeedBack(params: HashMap<String, String>, listener: CallBackListener<SuggestResponse>) {
        RetrofitUtilsJava.getInstance().getRetrofit(604800).create(SuggestService::class.java)
                .feedback(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ feedbackResponse -> listener.onSuccess(feedbackResponse) }) { throwable -> listener.onFailed(throwable) }
    }


    interface SuggestService {
        @GET("feedbacks")
        fun feedback(@QueryMap params: Map<String, String>): Observable<SuggestResponse>
    }
}
