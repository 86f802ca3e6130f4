/*
 * Describes one category entry with its key, category code, name and focus image, and is used for
 * the genres list in HomeResponse. It implements Parcelable so it can be placed in an Intent or
 * Bundle.
 */
package com.sollano.retrofitutils.response

import android.os.Parcel
import android.os.Parcelable

//分类结果
class GenresResponse : Parcelable {

    var id: Int = 0//主键
    var genre_id: Int = 0//栏目码
    var name: String? = null//栏目名称
    var image_focus: String? = null//焦点图

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<GenresResponse> = object : Parcelable.Creator<GenresResponse> {
            override fun createFromParcel(source: Parcel): GenresResponse = GenresResponse()
            override fun newArray(size: Int): Array<GenresResponse?> = arrayOfNulls(size)
        }
    }
}
