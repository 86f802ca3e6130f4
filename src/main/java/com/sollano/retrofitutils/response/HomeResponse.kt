/*
 * Holds home data, made up of a message, a success flag kept as a string, the category list and an
 * ad configuration, and can fetch it through HomeApi. doHttpGetHomeData subscribes on an IO thread
 * and calls the listener on the Android main thread. The listener gets either a new parsed
 * HomeResponse or the error, and this instance itself is never filled.
 */
package com.sollano.retrofitutils.response

import android.os.Parcel
import android.os.Parcelable
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.HomeApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable

/**
 * 视频返回解析结构
 */
class HomeResponse : Parcelable {


    var msg: String? = null
    var success: String? = null


    var genres: ArrayList<GenresResponse>? = null

    /**
     * Config implements Serializable rather than Parcelable, so it can be stored in a Bundle as a
     * Serializable value. Its fields start as false and 0.
     */
    class Config : Serializable {
        var has_ad: Boolean = false// 是否显示广告
        var ad_duration: Int = 0// 广告时间
    }

    var config: Config? = null

    fun doHttpGetHomeData(listener: CallBackListener<HomeResponse>) {
        HomeApi.doHttp().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response -> listener.onSuccess(response) },
                        { e -> listener.onFailed(e) })
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }


    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<HomeResponse> = object : Parcelable.Creator<HomeResponse> {
            override fun createFromParcel(source: Parcel): HomeResponse = HomeResponse()
            override fun newArray(size: Int): Array<HomeResponse?> = arrayOfNulls(size)
        }
    }
}
