/*
 * Logs at error level, under the tag UU or under an object's simple class name.
 */
package com.sollano.uu.tools

import android.util.Log

/**
 * Debug log.
 */
object LogCat {
    private const val TAG = "UU"

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun e(tag: Any, msg: String) {
        Log.e(tag.javaClass.simpleName, msg)
    }
}
