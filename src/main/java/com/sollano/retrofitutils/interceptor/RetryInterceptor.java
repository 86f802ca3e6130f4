/*
 * Re-sends a request whose response is not 2xx, up to maxRetry extra times, but only while the
 * static RetrofitUtilsJava.isRetry flag is on.
 */
package com.sollano.retrofitutils.interceptor;

import com.sollano.retrofitutils.RetrofitUtilsJava;

import io.reactivex.annotations.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {

    private int maxRetry = 10;

    public RetryInterceptor(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        try {
            Request request = chain.request();
            //在发出请求前要做的事情
            Response response = chain.proceed(request);
            //在收到响应后要做的事情

            if (RetrofitUtilsJava.isRetry) {
                // 每个请求单独计算重试次数
                int retryNum = 0;
                // The retry count is local to each call, so with maxRetry 3 a request is sent at
                // most 4 times. A successful response on any attempt ends the loop.
                while (!response.isSuccessful() && retryNum < maxRetry) {
                    retryNum++;
                    // The failed response is closed to release it before the next attempt.
                    response.close();
                    response = chain.proceed(request);
                }
            }
            return response;
        } catch (Exception e) {
            // Thrown errors such as IOException are printed and rethrown, so they are never
            // retried.
            e.printStackTrace();
            throw e;
        }
    }
}
