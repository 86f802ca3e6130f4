/*
 * Plain data holder for a search reply: a count, next and previous strings, and a list of videos.
 */
package com.sollano.retrofitutils.response

import java.util.ArrayList

class SearchListResponse {
    var count = 0
    var next: String? = null
    var previous: String? = null
    var results: ArrayList<VideoInfoResponse>? = null
}
