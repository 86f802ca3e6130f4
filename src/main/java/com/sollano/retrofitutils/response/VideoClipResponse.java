/*
 * Holds the short-clip answer, a message, a success flag and the clip entries, and also fetches
 * it. doHttp creates the VideoClipApi from the Retrofit instance chosen by type, runs the request
 * on the IO scheduler and delivers the result or the error to the listener on the Android main
 * thread. The response and each clip entry are Parcelable, and in both the parcel constructor
 * reads fields in the order writeToParcel writes them.
 */
package com.sollano.retrofitutils.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollano.retrofitutils.CallBackListener;
import com.sollano.retrofitutils.RetrofitUtilsJava;
import com.sollano.retrofitutils.api.VideoClipApi;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:短视频实体类
 */
public class VideoClipResponse implements Parcelable {
    public String msg;
    public boolean success;

    public List<DataResponse> data;

    /**
     * 通过当前 type，获取短视频数据
     * @param type 请求类型
     * @param listener 监听
     */
    public static void doHttp(int type, final CallBackListener<VideoClipResponse> listener) {
        // getRetrofit(type) selects the Retrofit instance, and create builds a new VideoClipApi
        // proxy on every call. No request starts until subscribe is reached.
        RetrofitUtilsJava.getInstance().getRetrofit(type)
                .create(VideoClipApi.class)
                .getVideoClip()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<VideoClipResponse>() {
                    @Override
                    public void accept(VideoClipResponse response) throws Exception {
                        // A null listener is allowed: the request still runs, and its result or
                        // error is dropped.
                        if (listener != null) {
                            listener.onSuccess(response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        if (listener != null) {
                            listener.onFailed(e);
                        }
                    }
                });
    }


    public static class DataResponse implements Parcelable {

        public String vimeo_token;

        public String name;

        public int eps;

        public String vimeo_id;

        public DataResponse() {
        }

        /**
         * Reads the clip fields in the order writeToParcel writes them: token, name, eps, id.
         */
        protected DataResponse(Parcel in) {
            vimeo_token = in.readString();
            name = in.readString();
            eps = in.readInt();
            vimeo_id = in.readString();
        }

        public static final Creator<DataResponse> CREATOR = new Creator<DataResponse>() {
            @Override
            public DataResponse createFromParcel(Parcel in) {
                return new DataResponse(in);
            }

            @Override
            public DataResponse[] newArray(int size) {
                return new DataResponse[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(vimeo_token);
            dest.writeString(name);
            dest.writeInt(eps);
            dest.writeString(vimeo_id);
        }

        @Override
        public int describeContents() {
            return 0;
        }

    }


    public VideoClipResponse() {
    }

    protected VideoClipResponse(Parcel in) {
        msg = in.readString();
        // A boolean travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        success = in.readByte() != 0;
        // readList only fills an existing list, so one is created first, and the DataResponse
        // class loader lets the entries be rebuilt. If data was null when written, writeList
        // writes -1 and nothing is added, so a null list comes back as an empty one.
        data = new ArrayList<DataResponse>();
        in.readList(data, DataResponse.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msg);
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeList(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoClipResponse> CREATOR = new Creator<VideoClipResponse>() {
        @Override
        public VideoClipResponse createFromParcel(Parcel in) {
            return new VideoClipResponse(in);
        }

        @Override
        public VideoClipResponse[] newArray(int size) {
            return new VideoClipResponse[size];
        }
    };
}
