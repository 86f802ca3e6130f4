/*
 * Builds a paged category-list GET against the base URL and returns it as a cold Observable; the
 * caller subscribes and chooses the threads.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.CategoryListResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

object CategoryListApi{

    /**
     *def:返回分类列表请求,由调用方订阅
     */
    fun doHttp(genre_sub:Int,page:Int,page_size:Int):  Observable<CategoryListResponse>{
       // No schedulers are set here, so threading depends on how the caller subscribes.
       return RetrofitUtilsJava.getInstance()
                    .getRetrofit(604800)//1周
                    .create<CategoryListService>(CategoryListService::class.java)
                    .getCategoryList(genre_sub,page,page_size)


    }


    /**
     *def:get请求短剧分类列表
     */
    interface CategoryListService{
        /**
         * genre_sub is sent as genre, e.g. genre=3&page=1&page_size=20 after the fixed format and
         * platform.
         */
        @GET("albums2/?format=json&platform=mobile")
        fun getCategoryList(@Query("genre") genre:Int, @Query("page") page:Int, @Query("page_size") page_size:Int) : Observable<CategoryListResponse>
    }

}
