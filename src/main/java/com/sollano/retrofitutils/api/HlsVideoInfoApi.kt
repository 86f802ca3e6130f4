/*
 * Turns a full video link into a request on the shared Retrofit base URL. The link's path, minus
 * "/external/", becomes the relative path. Its s and oauth2_token_id query values are forwarded.
 * The Observable is returned unsubscribed, so the caller picks the threads and handles errors.
 */
package com.sollano.retrofitutils.api

import android.net.Uri
import android.util.Log

import com.sollano.retrofitutils.RetrofitUtilsJava

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

object HlsVideoInfoApi {
    interface MovieService {
        @GET("{vimeoId}")
        fun getVideoData(
            @Path("vimeoId") vimeoId: String,
            @Query("s") s: String,
            @Query("oauth2_token_id") oauth2_token_id: String
        ): Observable<String>
    }

    fun doHttpMovie(url: String): Observable<String> {
        val service = RetrofitUtilsJava.getInstance().retrofit.create(MovieService::class.java)
        val uri = Uri.parse(url)
        Log.e("TAG", "path: " + uri.path)
        Log.e("TAG", "s: " + uri.getQueryParameter("s"))
        // the video id is the path without its "/external/" prefix
        val vimeoId = if (uri.path == null) "" else uri.path!!.replace("/external/", "")
        // Both s and oauth2_token_id must be in the link. If either is missing, !! throws
        // NullPointerException before any request is built.
        val s = uri.getQueryParameter("s")!!
        val token = uri.getQueryParameter("oauth2_token_id")!!
        return service.getVideoData(vimeoId, s, token)
    }
}
