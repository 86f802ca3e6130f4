/*
 * Mutable holder for one video: title, cover image, download and file link lists, an HLS stream
 * link and a download status. Every field starts null.
 */
package com.sollano.uu.bean

import com.tormeria.download.DLStatus

import java.util.ArrayList

class VideoPlayBean {
    var title: String? = null//片名
    var imageUrl: String? = null//封面
    var downloadUrls: ArrayList<VideoUrlInfo>? = null
    var fileUrls: ArrayList<VideoUrlInfo>? = null
    var hlsUrl: String? = null
    var status: DLStatus? = null

    class VideoUrlInfo {
        var url: String? = null
        var urlSecure: String? = null
        var quality: String? = null
        var height: Int? = null
        var size: Long? = null
        var type: String? = null
        var md5: String? = null
    }
}
