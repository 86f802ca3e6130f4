/*
 * Binds one banner page to a VideoInfoResponse. initView first caches the poster image, badge and
 * title views from the page layout, and updateUI then fills them. The badge reads "VIP" for paid
 * items and otherwise shows the item's attributes text, which is hidden when empty. The poster is
 * loaded asynchronously with Glide into the image view.
 */
package com.sollano.uu.widget

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bigkoo.convenientbanner.holder.Holder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.uu.GlideApp
import com.sollano.uu.R

/**
 * 描述: 实现网络加载的逻辑<br/>
 */
class LocalImageHolderView(itemView: View?) : Holder<VideoInfoResponse>(itemView) {

    /**
     * Set by initView. These stay null if the ids are missing, and the later writes are then
     * skipped.
     */
    private var imageView: ImageView? = null
    private var ivVip: TextView? = null
    private var title: TextView? = null

    /**
     * A null item returns early, so the views keep the previous item's content.
     */
    override fun updateUI(data: VideoInfoResponse?) {
        if (data == null) return
        if (data.pay) {
            if (ivVip?.visibility != View.VISIBLE) {
                ivVip?.visibility = View.VISIBLE
            }
            ivVip?.text = "VIP"
        } else {
            // The attributes text is assigned even when the badge is hidden, so an empty string
            // also clears the old "VIP" label.
            if (TextUtils.isEmpty(data.attributes)) {
                if (ivVip?.visibility != View.GONE) {
                    ivVip?.visibility = View.GONE
                }
            } else {
                if (ivVip?.visibility != View.VISIBLE) {
                    ivVip?.visibility = View.VISIBLE
                }
            }
            ivVip?.text = data.attributes
        }
        title?.text = data.name
        imageView?.apply {
            try {
                if (context != null) {
                    // Loads the medium landscape poster, scaled with fitCenter and cross-faded in.
                    // bg_default_logo is shown if the load fails. The try block catches exceptions
                    // thrown while the request is built, and they are only printed.
                    GlideApp.with(this@apply)
                        .load(data.landscape_poster_m)
                        .error(R.drawable.bg_default_logo)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .skipMemoryCache(false)
                        .fitCenter()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(this@apply)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun initView(itemView: View?) {
        imageView = itemView?.findViewById(R.id.ivBanner)
        ivVip = itemView?.findViewById(R.id.ivVip)
        title = itemView?.findViewById(R.id.tv_banner)
    }
}
