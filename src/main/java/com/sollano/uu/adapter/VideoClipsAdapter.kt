/*
 * Feeds a RecyclerView that mixes video clips with ad rows and an optional footer at the end.
 * getItemCount and getItemViewType work out the layout from videoInfos.size and adDuration: an ad
 * goes at each nonzero multiple of adDuration and the footer goes last. onBindViewHolder maps a
 * row back to its list index by subtracting the ads above it. Video rows set up a JzvdStd player,
 * a Glide thumbnail and a share button that reports the list index to the registered listener. A
 * footer view must be given through addFooterView before a footer row is counted, and
 * setFooterStatus switches the footer between progress and error.
 */
package com.sollano.uu.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import cn.jzvd.JZExoPlayer
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.gms.ads.formats.NativeContentAd
import com.google.android.gms.ads.formats.NativeContentAdView
import com.sollano.retrofitutils.response.VideoResponse
import com.sollano.uu.GlideApp
import com.sollano.uu.R
import com.sollano.uu.tools.VideoUtils
import com.sollano.uu.widget.spinKit.style.ThreeBounce
import java.util.Random

/**
 * Description: 视频精彩片段适配器
 */
class VideoClipsAdapter(
    var context: Context,
    var videoInfos: ArrayList<VideoResponse>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    //视频播放广告相关
    private var isShowAd: Boolean
    /**
     * adCount is recomputed by getItemCount and getItemViewType on every call, and adPos keeps
     * only the last value worked out in getItemViewType.
     */
    private var adCount: Int = 0
    private var adPos: Int = 0
    /**
     * adDuration is a divisor in getItemViewType and onBindViewHolder, and with ads on, adDuration
     * - 1 divides in the count, so it must stay above 1. Changing it needs a notify call so the
     * rows are laid out again.
     */
    var adDuration: Int

    /**
     * Every footer row reuses this single view, and while it is null no footer row is counted.
     */
    private var footer: View? = null
    var isFooterShowError = false
    private var onShareListener: OnShareClickListener? = null


    /**
     * isShowAd is set only here, so in this class ads are always on.
     */
    init {
        isShowAd = true
        adDuration = 10

        try {
            // This sets the backend on the static Jzvd class, so it affects every player and not
            // just this adapter. A failure is printed and construction carries on.
            Jzvd.setMediaInterface(JZExoPlayer())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            0 -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_video_clips, parent, false)
                holder = VideoClipViewHolder(view)
            }
            2 -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_video_clip_ad, parent, false)
                holder = AdViewHolder(view)
            }
            else -> holder = FooterViewHolder(footer!!)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val viewType = getItemViewType(position)
        if (viewType == 0) {
            // factor is the number of ad rows above this position. For example, with adDuration
            // 10, position 9 maps to index 9, position 11 to index 10 and position 21 to index 19.
            val factor = if (isShowAd) position / adDuration else 0
            val info = videoInfos[position - factor]
            val videoSource = VideoUtils.getVideoSourceList(info)
            val videoHolder = holder as VideoClipViewHolder

            val random = Random()
            // The count is a random 1..100 drawn again on every bind. For example, 7 shows "7 K
            // 观看" and 57 shows "5.7 K 观看".
            val watchData = random.nextInt(100) + 1
            videoHolder.tvWatch.text =
                if (watchData < 10) "$watchData K 观看" else String.format("%s 观看", "${watchData / 10f} K")

            // 设置视频路径
            Jzvd.IS_ONLY_FULL_SCRENN = false
            videoHolder.jzvdStd.setUp(
                videoSource?.hlsUrl, videoSource?.title,
                1
            )

            // The tag holds the adapter position, not the index in videoInfos.
            videoHolder.itemView.tag = position
            //设置视频图片
            GlideApp.with(videoHolder.jzvdStd.context)
                .load(videoSource?.imageUrl)
                .error(R.drawable.bg_default_logo)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(true)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(videoHolder.jzvdStd.thumbImageView)
            // The listener gets the list index (position - factor), not the adapter position.
            videoHolder.btnShare.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (null != onShareListener) {
                        onShareListener?.onShareClick(position - factor)
                    }
                }
            })
        } else if (viewType == 2) {
            val adHolder = holder as AdViewHolder
        } else {
            val footerHolder = holder as FooterViewHolder
            // In the error state the footer shows its text and hides the progress bar, and
            // otherwise the reverse. The null checks are there because FooterViewHolder may not
            // find either view.
            if (isFooterShowError) {
                if (null != footerHolder.pb) {
                    footerHolder.pb!!.visibility = View.GONE
                }
                if (null != footerHolder.tv) {
                    footerHolder.tv!!.visibility = View.VISIBLE
                }
            } else {
                if (null != footerHolder.tv) {
                    footerHolder.tv!!.visibility = View.GONE
                }
                if (null != footerHolder.pb) {
                    footerHolder.pb!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Fills an ad row from a native content ad and registers the ad with its view. A missing body
     * or advertiser hides its view but keeps its space, while a missing logo removes the logo view
     * from the layout.
     */
    private fun initAdView(holder: AdViewHolder, nativeAd: NativeContentAd) {

        holder.headlineView.text = nativeAd.headline

        if (nativeAd.body == null) {
            holder.bodyView.visibility = View.INVISIBLE
        } else {
            holder.bodyView.visibility = View.VISIBLE
            holder.bodyView.text = nativeAd.body
        }

        // The logo is cleared first so that a recycled holder never keeps the previous ad's image.
        holder.logoView.setImageDrawable(null)
        if (nativeAd.logo == null) {
            holder.logoView.visibility = View.GONE
        } else {
            holder.logoView.setImageDrawable(nativeAd.logo.drawable)
            holder.logoView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            holder.advertiserView.visibility = View.INVISIBLE
        } else {
            holder.advertiserView.text = nativeAd.advertiser
            holder.advertiserView.visibility = View.VISIBLE
        }

        // Assign native ad object to the native view.
        holder.adRoot.setNativeAd(nativeAd)
        holder.adRoot.setMinimumHeight(context.resources.getDimensionPixelSize(R.dimen.d_70))
    }

    /**
     * 添加FootView
     */
    fun addFooterView(footer: View) {
        // Only the first footer is kept, and later calls are ignored until removeFooterView clears
        // it.
        if (null == this.footer) {
            this.footer = footer
        }
    }

    /**
     * 移除FootView
     */
    fun removeFooterView() {
        if (null != footer) {
            // itemCount is read while footer is still set, so itemCount - 1 points at the footer
            // row that is being removed.
            notifyItemRemoved(itemCount - 1)
            footer = null
        }
    }

    fun setFooterStatus(isFooterShowError: Boolean) {
        this.isFooterShowError = isFooterShowError
        // This rebinds every row, so the video rows also draw new random watch counts.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        val itemCount: Int
        // Every adDuration-th place is an ad, so after the first adDuration videos an ad follows
        // each adDuration - 1 more. For example, 25 videos with duration 10 give 2 ads and 29 give
        // 3, plus 1 for the footer if one is set.
        adCount = if (isShowAd) (videoInfos.size - 1) / (adDuration - 1) else 0
        itemCount = if (null != footer) {
            videoInfos.size + 1 + adCount
        } else {
            videoInfos.size + adCount
        }
        return itemCount
    }

    override fun getItemViewType(position: Int): Int {
        var viewType = 0
        // Recomputing here means the result does not depend on getItemCount having run first.
        adCount = if (isShowAd) (videoInfos.size - 1) / (adDuration - 1) else 0
        // This divides by adDuration even when isShowAd is false, so adDuration must never be 0 (nor
        // 1 while ads show) or this throws ArithmeticException.
        adPos = position / adDuration * adDuration
        // The footer test runs before the ad test. For example, 25 videos with adDuration 10 give
        // adCount 2, so the footer sits at position 27. adPos rounds the position down to a
        // multiple of adDuration, for example 23 becomes 20.
        if (position == videoInfos.size + adCount && null != footer) {
            viewType = 1
        } else if (0 != position && position == adPos) {
            //按顺序每隔 adDuration 个条目创建一个广告布局
            viewType = 2
        }

        return viewType

    }

    /**
     * Looks up the player, the watch-count text and the share button once, when the row view is
     * inflated.
     */
    class VideoClipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var jzvdStd: JzvdStd
        var tvWatch: TextView
        var btnShare: Button

        init {
            jzvdStd = itemView.findViewById(com.sollano.zwys.R.id.videoplayer)
            tvWatch = itemView.findViewById(R.id.tv_watch)
            btnShare = itemView.findViewById(R.id.btn_share_clip)
        }
    }

    /**
     * Both views are nullable, so a footer layout without them still builds.
     */
    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv: TextView? = null
        var pb: ProgressBar? = null

        init {
            tv = itemView.findViewById(R.id.tv_footer)
            pb = itemView.findViewById(R.id.pb_footer)
            //设置加载进度的样式
            val threeBounce = ThreeBounce()
            // The ThreeBounce animation is coloured and replaces the progress bar's indeterminate
            // drawable only when the bar exists.
            threeBounce.setColor(itemView.context!!.resources.getColor(R.color.c0BBF06))
            if (null != pb) {
                pb!!.indeterminateDrawable = threeBounce
            }
        }
    }

    /**
     * Holds the native ad view and its child views for initAdView to fill.
     */
    class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var adRoot: NativeContentAdView
        var headlineView: TextView
        var logoView: ImageView
        var bodyView: TextView
        var advertiserView: TextView
        var divider: View

        init {
            adRoot = itemView.findViewById(R.id.ad_root_banner)
            headlineView = itemView.findViewById(R.id.ad_headline)
            logoView = itemView.findViewById(R.id.ad_app_icon)
            bodyView = itemView.findViewById(R.id.ad_body)
            advertiserView = itemView.findViewById(R.id.ad_advertiser)
            divider = itemView.findViewById(R.id.ad_divider)
        }

    }

    /**
     * 分享点击监听
     */
    fun setOnShareClickListener(onShareListener: OnShareClickListener?) {
        // Passing null removes the listener, and the share click checks for null before calling.
        this.onShareListener = onShareListener
    }

    /**
     * onShareClick receives an index into videoInfos, with the ad rows already removed.
     */
    interface OnShareClickListener {
        fun onShareClick(position: Int)
    }

}
