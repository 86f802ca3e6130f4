/*
 * Holds the whole home-screen answer, a message, a success string, the rows and the carousel
 * videos, and also fetches it. doHttpGetHomeData subscribes to the Observable from HomeItemApi for
 * the given type and hands the result or the error to the listener. Both lists are parceled
 * through their element types' CREATOR, in the order msg, success, data, carousel.
 */
package com.sollano.retrofitutils.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollano.retrofitutils.CallBackListener;
import com.sollano.retrofitutils.api.HomeItemApi;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * 描述:首页行数据
 *
 * data 数据列表 List	√ <br>
 * carousel 轮播图 List	√ <br>
 */
public class HomeItemResponse implements Parcelable {
    public String msg;
    public String success;
    public ArrayList<HomeDataList> data;//首页列表item
    public ArrayList<VideoInfoResponse> carousel;//轮播图

    /**
     * 通过当前 type，获取首页数据
     *
     * @param type     请求类型
     * @param listener 监听
     */
    public void doHttpGetHomeData(int type, final CallBackListener<HomeItemResponse> listener) {
        // subscribeOn(io) runs the request off the main thread, and observeOn(mainThread) delivers
        // both callbacks on the main thread. The listener is called without a null check, so
        // callers must pass one. The method uses no fields of this instance.
        HomeItemApi.INSTANCE.doHttp(type).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HomeItemResponse>() {
                    @Override
                    public void accept(HomeItemResponse homeItemResponse) {
                        listener.onSuccess(homeItemResponse);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        listener.onFailed(throwable);
                    }
                });
    }

    public HomeItemResponse() {
    }

    /**
     * The read order must match writeToParcel exactly; swapping data and carousel on one side
     * would decode each list with the wrong CREATOR.
     */
    protected HomeItemResponse(Parcel in) {
        msg = in.readString();
        success = in.readString();
        data = in.createTypedArrayList(HomeDataList.CREATOR);
        carousel = in.createTypedArrayList(VideoInfoResponse.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msg);
        dest.writeString(success);
        dest.writeTypedList(data);
        dest.writeTypedList(carousel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HomeItemResponse> CREATOR = new Creator<HomeItemResponse>() {
        @Override
        public HomeItemResponse createFromParcel(Parcel in) {
            return new HomeItemResponse(in);
        }

        @Override
        public HomeItemResponse[] newArray(int size) {
            return new HomeItemResponse[size];
        }
    };
}
