/*
 * Runs a paged album search over HTTP and hands the result or error to a CallBackListener on the
 * Android main thread. doHttpGetSearch does the request on the IO scheduler and stores the
 * subscription in shared state, and cancel later disposes that subscription if it is still active.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.SearchListResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.http.GET
import retrofit2.http.Query

object SearchApi{

    /**
     * Holds only the most recent search subscription, because each call to doHttpGetSearch
     * replaces it.
     */
    var disposable: Disposable? = null

    fun doHttpGetSearch(key: String, page: Int, page_size: Int, listener: CallBackListener<SearchListResponse>) {
        disposable = RetrofitUtilsJava.getInstance().getRetrofit(604800).create(SearchService::class.java)
                .getSearchList(key,page, page_size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ searchListResponse -> listener.onSuccess(searchListResponse) }) { throwable -> listener.onFailed(throwable) }
    }

    interface SearchService {
        /**
         * The fixed format and platform parameters are combined with the search, page and
         * page_size query values.
         */
        @GET("albums/?format=json&platform=mobile")
        fun getSearchList(@Query("search") key: String, @Query("page") page: Int, @Query("page_size") page_size: Int): Observable<SearchListResponse>
    }

    fun cancel() {
        if (disposable != null && disposable!!.isDisposed == false) {
            disposable!!.dispose()
        }
    }
}
