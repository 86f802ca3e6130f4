/*
 * Sends analytics reports to a statistics server, one static fire-and-forget method per report
 * type. Device and page reports build a query map from AppInfoUtils and the arguments and send it
 * as a GET. Play records take a map the caller builds, while event durations, album downloads and
 * offline playback send request objects as JSON POST bodies. Every method gets its service from
 * the shared statistic Retrofit, runs the call on the IO scheduler and delivers the outcome to the
 * main thread. There, empty consumers discard both responses and errors.
 */
package com.calsario;

import android.content.Context;

import com.sollano.basetools.AppInfoUtils;
import com.sollano.retrofitutils.RetrofitUtilsJava;
import com.calsario.api.StatisticApi;
import com.calsario.resquest.DownloadRequest;
import com.calsario.resquest.EventRequest;
import com.calsario.resquest.OfflineRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static and the class keeps no state. The numeric code strings are opaque
 * identifiers; only STATISTIC_PLATFORM is read inside this class.
 */
public class StatisticUtils {
    // 平台
    public final static String STATISTIC_PLATFORM = "android";

    // 页面标识字符串
    // 播放器专用
    public final static String PAGE_VIDEO_DETAIL = "1000100006";

    // 时长标识字符串
    // App生命周期，包括从激活到挂起整个过程
    public final static String EVENT_ACTIVITY_LIFE = "1000106001";
    // 调用视频详情
    public final static String EVENT_HTTP_VIDEO_DETAIL = "1000106002";
    // 调用推荐接口
    public final static String EVENT_HTTP_RECOMMEND = "1000106003";
    // 请求vimeo专辑列表
    public final static String EVENT_HTTP_VIMEO_ALBUM = "1000106005";
    // 播放准备完毕
    public final static String EVENT_VIDEO_START = "1000106006";
    // 缓冲总计
    public final static String EVENT_VIDEO_BUFFER = "1000106007";


    // 上报设备信息
    public static void doHttpDevices(Context context) {
        // The try covers only exceptions thrown synchronously while building the service or the
        // map. A failed network request arrives at the Throwable consumer and never reaches this
        // catch.
        try {

            // A new service proxy is created on each call. Because the interface uses @Url, the
            // absolute URL passed below replaces the Retrofit base URL.
            StatisticApi statisticApi = RetrofitUtilsJava.getInstance().getStatisticRetrofit().create(StatisticApi.class);

            //设备信息
            Map<String, Object> devices = new HashMap<>();
            // Each entry becomes one query parameter named by its key, and Retrofit turns each
            // value into a string.
            devices.put("deviceId", AppInfoUtils.getDeviceId());
            devices.put("manufacturer", AppInfoUtils.getManufacturer());
            devices.put("deviceModel", AppInfoUtils.getModel());
            devices.put("resolution", AppInfoUtils.getResolution(context));
            devices.put("version", AppInfoUtils.getSystemVersion());
            devices.put("language", AppInfoUtils.getLanguage());
            devices.put("platform", STATISTIC_PLATFORM);
            // The channel is a fixed literal, not read from the device, so every install reports
            // the same value.
            devices.put("channel", "googleplay");
            devices.put("appName", AppInfoUtils.getAppName(context));
            devices.put("appVersion", AppInfoUtils.getVersionName(context));
            // Device details travel as a GET query string rather than a body, through the same
            // interface method the page and play-record reports use.
            statisticApi.statisticDeviceGet("http://analytics.example/service/device", devices)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<StatusResponse>() {
                                   // The success response is dropped; no StatusResponse field is
                                   // read here.
                                   @Override
                                   public void accept(StatusResponse statusResponse) throws Exception {
                                   }
                               },
                            new Consumer<Throwable>() {
                                // Errors are swallowed with no log, retry or queue, so a report
                                // that fails offline is lost.
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                }
                            });
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    // 上报页面访问时长
    public static void doHttpPage(Context context, String pageName, String pageEvent, long pageStartTime,
                                  long pageEndTime){
        try {
            StatisticApi statisticApi = RetrofitUtilsJava.getInstance().getStatisticRetrofit().create(StatisticApi.class);

            //页面信息
            Map<String, Object> pages = new HashMap<>();
            // Only deviceId comes from AppInfoUtils; the other values are the caller's arguments,
            // sent unchecked. For example, start 1000 and end 4000 go out as
            // startTime=1000&endTime=4000, with nothing here checking that end follows start.
            pages.put("deviceId", AppInfoUtils.getDeviceId());
            pages.put("pageName", pageName);
            pages.put("pageEvent", pageEvent);
            pages.put("startTime", pageStartTime);
            pages.put("endTime", pageEndTime);
            statisticApi.statisticDeviceGet("http://analytics.example/service/pageaccessduration", pages)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<StatusResponse>() {
                                   @Override
                                   public void accept(StatusResponse statusResponse) throws Exception {
                                   }
                               },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                }
                            });
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    // 上报播放记录
    public static void doHttpVideo(Map<String, Object> videoPlay){
        // The caller supplies the whole query map, so unlike the device and page reports, no
        // deviceId or platform is added. Every key it holds becomes a query parameter.
        try {
            RetrofitUtilsJava.getInstance().getStatisticRetrofit().create(StatisticApi.class)
                    .statisticDeviceGet("http://analytics.example/service/playrecord", videoPlay)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<StatusResponse>() {
                                   @Override
                                   public void accept(StatusResponse statusResponse) throws Exception {
                                   }
                               },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                }
                            });
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    // 上报页面事件时长
    public static void doHttpVideoDuration(EventRequest eventRequest){
        try {
            // Unlike the map-based reports, this sends the EventRequest as a JSON POST body to the
            // page-event-duration path. Nothing is filled in here, so the caller must set
            // deviceId, platform and the event list.
            RetrofitUtilsJava.getInstance().getStatisticRetrofit().create(StatisticApi.class)
                    .statisticDevicePost("http://analytics.example/service/pageeventduration", eventRequest)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<StatusResponse>() {
                                   @Override
                                   public void accept(StatusResponse statusResponse) throws Exception {
                                   }
                               },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                }
                            });
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    // 上报专辑下载
    public static void doHttpAlbumDownload(DownloadRequest downloadRequest){
        try {
            // Uses its own interface method but the same POST-body pattern, sending the
            // DownloadRequest unchanged.
            RetrofitUtilsJava.getInstance().getStatisticRetrofit().create(StatisticApi.class)
                    .statisticDownload("http://analytics.example/service/albumdownload", downloadRequest)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<StatusResponse>() {
                                   @Override
                                   public void accept(StatusResponse statusResponse) throws Exception {
                                   }
                               },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                }
                            });
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    // 上报离线播放
    public static void doHttpOfflinePlay(OfflineRequest offlineRequest){
        try {
            // Sends the OfflineRequest and its playDurations list as-is, with the same IO and
            // main-thread scheduling and silent consumers.
            RetrofitUtilsJava.getInstance().getStatisticRetrofit().create(StatisticApi.class)
                    .statisticOffline("http://analytics.example/service/offlineplayback", offlineRequest)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<StatusResponse>() {
                                   @Override
                                   public void accept(StatusResponse statusResponse) throws Exception {
                                   }
                               },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                }
                            });
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }
}
