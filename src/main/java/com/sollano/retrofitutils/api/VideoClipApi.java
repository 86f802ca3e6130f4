/*
 * Declares one Retrofit GET to smallvideo with format=json, which yields an RxJava Observable of
 * VideoClipResponse.
 */
package com.sollano.retrofitutils.api;

import com.sollano.retrofitutils.response.VideoClipResponse;

import io.reactivex.Observable;

import retrofit2.http.GET;

/**
 * 描述:短视频
 */
public interface VideoClipApi {
    @GET("smallvideo/?format=json")
    Observable<VideoClipResponse> getVideoClip();
}
