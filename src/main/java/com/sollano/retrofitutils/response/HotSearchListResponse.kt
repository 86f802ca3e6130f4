/*
 * One page of search results, with a total count, next and previous links and the video list.
 */
package com.sollano.retrofitutils.response

/**
 * 返回解析搜索视频的结构
 */
class HotSearchListResponse {
    var count: Int = 0
    var next: String? = null
    var previous: String? = null
    var results: ArrayList<VideoInfoResponse>? = null
}
