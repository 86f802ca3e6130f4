package com.sollano.retrofitutils

import com.sollano.basetools.MD5Utils

/**
 * Request signing: lower-case hex MD5 of the UTF-8 text.
 */
object MD5 {
    fun getMD5Str(str: String): String = MD5Utils.MD5Encode(str, "UTF-8")
}
