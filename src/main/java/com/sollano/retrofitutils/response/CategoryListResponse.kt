/*
 * Holds one page of category videos, with a total count, paging links and a result list, and can
 * fetch such a page itself. doHttpGetCategory subscribes to CategoryListApi's request on an IO
 * thread. It hands the parsed page or the error to the listener on the Android main thread.
 */
package com.sollano.retrofitutils.response

import android.os.Parcel
import android.os.Parcelable
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.CategoryListApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 返回解析栏目视频的结构
 */
class CategoryListResponse : Parcelable {

    var count: Int? = 0
    var next: String? = null
    var previous: Any? = null
    var results: ArrayList<VideoInfoResponse>? = null

    /**
     * No field of this instance is read or filled here, so even a fresh instance can make the
     * call. The page arrives as a new object through the listener's onSuccess, and failures arrive
     * through onFailed.
     */
    fun doHttpGetCategory(genresId: Int, page: Int, pageSize: Int, listener: CallBackListener<CategoryListResponse>) {
        CategoryListApi.doHttp(genresId, page, pageSize).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            listener.onSuccess(response)
                        },
                        { e ->
                            listener.onFailed(e)
                        })
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CategoryListResponse> = object : Parcelable.Creator<CategoryListResponse> {
            override fun createFromParcel(source: Parcel): CategoryListResponse = CategoryListResponse()
            override fun newArray(size: Int): Array<CategoryListResponse?> = arrayOfNulls(size)
        }
    }
}
