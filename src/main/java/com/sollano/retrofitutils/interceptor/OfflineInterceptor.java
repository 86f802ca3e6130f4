/*
 * Chooses for each request between OkHttp's cache and the network, based on device connectivity
 * and the static RetrofitUtilsJava.maxAgeCache, which is read on every call. When offline, the
 * request is forced to the cache. When online with maxAgeCache at 0, it is forced to the network.
 * When online with caching on, the cache is tried first, and a hit is returned only while it is
 * under 30 minutes old; otherwise the request is sent again over the network.
 */
package com.sollano.retrofitutils.interceptor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sollano.retrofitutils.RetrofitUtilsJava;
import com.sollano.retrofitutils.Tools;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 描述:OkHttp离线拦截器
 */
public class OfflineInterceptor implements Interceptor {

    private Context context;



    public OfflineInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Request resRequest;
        if (Tools.INSTANCE.isNetworkConnected(this.context)) {//有网络
            if (RetrofitUtilsJava.maxAgeCache == 0) {//不缓存
                resRequest = getForceNetworkRequest(request);
            } else {//有缓存
                Request requestCache = getForceCacheRequest(request);
                Response response = chain.proceed(requestCache);
                if (response.code() == 200) {//缓存网络请求成功，判断缓存是否超过 30 分钟，超过则重新请求
                    // This is the age in milliseconds since the cached response was received, and
                    // 1800000 ms is 30 minutes. A hit received 10 minutes ago (600000) is returned
                    // as is, while one 40 minutes old (2400000) is fetched again.
                    if (System.currentTimeMillis() - response.receivedResponseAtMillis() < 1800000L) {
                        return response;
                    } else {
                        Log.e("TAG", "OfflineInterceptor...超时，重新请求数据...");
                        resRequest = getForceNetworkRequest(requestCache);
                    }
                } else {//缓存网络请求没有数据，则重新请求
                    // OkHttp answers a forced-cache request it cannot serve with a 504, so a cache
                    // miss reaches this branch.
                    resRequest = getForceNetworkRequest(requestCache);
                }
            }

        } else {//没有网络
            resRequest = getForceCacheRequest(request);
        }
        return chain.proceed(resRequest);
    }

    //没有网络/或者有网络且使用缓存
    private Request getForceCacheRequest(Request request) {
        return request.newBuilder()
                .removeHeader("Pragma")
                .cacheControl(CacheControl.FORCE_CACHE)
                .build();
    }

    //有网络
    private Request getForceNetworkRequest(Request request) {
        return request.newBuilder()
                .removeHeader("Pragma")
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
    }
}
