package com.sollano.basetools.tools

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Image loading through Glide.
 */
object ImageUtils {

    fun load(url: String?, iv: ImageView?) {
        if (iv != null) Glide.with(iv).load(url).into(iv)
    }

    /**
     * @param flag true skips the memory cache
     */
    fun load(flag: Boolean, url: String?, iv: ImageView) {
        Glide.with(iv).load(url).apply(RequestOptions.skipMemoryCacheOf(flag)).into(iv)
    }

    /** Cancels the view's load and frees its image. */
    fun clear(context: Context, iv: ImageView?) {
        if (iv != null) Glide.with(context).clear(iv)
    }

    /** Frees the memory cache. */
    fun clear(context: Context) {
        Glide.get(context).clearMemory()
    }
}
