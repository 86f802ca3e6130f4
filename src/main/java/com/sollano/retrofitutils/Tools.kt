/*
 * Checks connectivity through the system ConnectivityManager; when there is no active network, the
 * null-safe comparison with true gives false.
 */
package com.sollano.retrofitutils

import android.content.Context
import android.net.ConnectivityManager

object Tools {
    /**
     * True when an active network is connected.
     */
    fun isNetworkConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
