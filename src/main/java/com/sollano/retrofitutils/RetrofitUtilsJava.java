package com.sollano.retrofitutils;

import android.content.Context;

import com.sollano.retrofitutils.interceptor.OfflineInterceptor;
import com.sollano.retrofitutils.interceptor.RetryInterceptor;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Holds the app's Retrofit instances; init(Context) must run first (BaseApplication does it).
 * retrofit: account calls (absolute URLs), never cached. getRetrofit(maxAge): content calls,
 * relative to the content host and cached through OfflineInterceptor. getStatisticRetrofit():
 * statistics calls.
 */
public class RetrofitUtilsJava {
    public static final String BASE_URL = "http://videocdn.streaming.example/";
    public static final String STATISTIC_BASE_URL = "http://analytics.example/service/";

    /** Cache age asked for by the last getRetrofit call; 0 turns caching off. */
    public static int maxAgeCache = 0;
    /** When true, RetryInterceptor repeats failed requests. */
    public static boolean isRetry = false;

    private static final RetrofitUtilsJava instance = new RetrofitUtilsJava();

    public Retrofit retrofit;
    private Retrofit cacheRetrofit;
    private Retrofit statisticRetrofit;

    public static RetrofitUtilsJava getInstance() {
        return instance;
    }

    public void init(Context context) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new RetryInterceptor(3))
                .build();
        OkHttpClient cacheClient = client.newBuilder()
                .cache(new Cache(new File(context.getCacheDir(), "http"), 10 * 1024 * 1024))
                .addInterceptor(new OfflineInterceptor(context.getApplicationContext()))
                .build();
        retrofit = build(BASE_URL, client);
        cacheRetrofit = build(BASE_URL, cacheClient);
        statisticRetrofit = build(STATISTIC_BASE_URL, client);
    }

    private static Retrofit build(String baseUrl, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * @param maxAge seconds a cached answer may be used; stored in maxAgeCache
     */
    public Retrofit getRetrofit(int maxAge) {
        maxAgeCache = maxAge;
        return cacheRetrofit;
    }

    public Retrofit getStatisticRetrofit() {
        return statisticRetrofit;
    }
}
