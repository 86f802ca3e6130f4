/*
 * Declares the Retrofit calls for statistics reporting. Each takes its full URL at call time
 * through @Url and returns an Observable of StatusResponse that runs only when subscribed.
 */
package com.calsario.api;

import com.calsario.StatusResponse;
import com.calsario.resquest.DownloadRequest;
import com.calsario.resquest.EventRequest;
import com.calsario.resquest.OfflineRequest;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface StatisticApi {
    /**
     * The POST methods set a JSON content type, and the Retrofit converter serialises their body
     * object.
     */
    @Headers("Content-Type:application/json")
    @POST
    Observable<StatusResponse> statisticDevicePost(@Url String url,
                                                   @Body EventRequest eventRequest);

    /**
     * This is the only GET. The map's entries become query parameters, and StatisticUtils uses it
     * for device, page and play-record reports.
     */
    @GET
    Observable<StatusResponse> statisticDeviceGet(@Url String url,
                                                  @QueryMap Map<String, Object> map);

    @Headers("Content-Type:application/json")
    @POST
    Observable<StatusResponse> statisticOffline(@Url String url, @Body OfflineRequest offlineRequest);

    @Headers("Content-Type:application/json")
    @POST
    Observable<StatusResponse> statisticDownload(@Url String url, @Body DownloadRequest downloadRequest);

}
