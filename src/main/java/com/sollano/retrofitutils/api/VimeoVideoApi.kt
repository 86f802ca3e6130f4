/*
 * Builds Vimeo API requests for album video pages and single videos and returns them as RxJava
 * Observables. Each public method creates a Retrofit service from the shared RetrofitUtilsJava
 * instance and assembles a full request URL. It passes that URL, a Bearer authorization header and
 * a fixed Accept header to one of the two nested service interfaces. Callers choose the threads
 * and must subscribe before any request is sent.
 */
package com.sollano.retrofitutils.api

import com.sollano.retrofitutils.RetrofitUtilsJava
import com.sollano.retrofitutils.response.VideoList
import com.sollano.retrofitutils.response.VideoResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

object VimeoVideoApi {

    /**
     * This is joined into the format strings below, so it must contain no percent sign of its own.
     */
    val GET_FIELDS = "fields=name,files,download,pictures"
    fun doHttpAlbum(vimeoId: String, authorization: String, page: Int, per_page: Int, sort: String): Observable<VideoList> {
        val apiService = RetrofitUtilsJava.getInstance()
                .getRetrofit(604800)
                .create(AlbumService::class.java)
        // For example, vimeoId "123", page 2, per_page 10 and sort "date" give
        // ".../me/albums/123/videos?page=2&per_page=10&sort=date&fields=name,files,download,pictures".
        val url = String.format("https://api.vimeo.com/me/albums/%s/videos?page=%d&per_page=%d&sort=%s&" + GET_FIELDS, vimeoId, page, per_page, sort)
        return apiService.getAlbumData(url, "Bearer " + authorization, acceptValue)
    }

    /**
     * As a const it is inlined at each use, so declaring it after the methods changes nothing.
     */
    private const val acceptValue = "application/vnd.vimeo.*+json;version=3.1"

    fun doHttpAlbum(nextUrl: String, authorization: String): Observable<VideoList> {
        val apiService = RetrofitUtilsJava.getInstance()
                .getRetrofit(604800)
                .create(AlbumService::class.java)
        // Only the host is put in front of nextUrl, so nextUrl must be a path that starts with a
        // slash, such as "/me/albums/1/videos?page=2".
        val url = String.format("https://api.vimeo.com%s", nextUrl)
        return apiService.getAlbumData(url, "Bearer " + authorization, acceptValue)
    }

    fun doHttpMovie(vimeoId: String, authorization: String): Observable<VideoResponse> {
        val apiService = RetrofitUtilsJava.getInstance()
                .getRetrofit(604800)
                .create(MovieService::class.java)
        val url = String.format("https://api.vimeo.com/me/videos/%s?" + GET_FIELDS, vimeoId)
        return apiService.getVideoData(url, "Bearer " + authorization, acceptValue)
    }


    interface AlbumService {
        @GET
        fun getAlbumData(@Url url: String, @Header("Authorization") header: String,
                         @Header("Accept") accept: String): Observable<VideoList>
    }

    interface MovieService {
        @GET
        fun getVideoData(@Url url: String, @Header("Authorization") header: String,
                         @Header("Accept") accept: String): Observable<VideoResponse>
    }
}
