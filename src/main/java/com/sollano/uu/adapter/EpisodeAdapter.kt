/*
 * Shows episode titles and highlights the one at episodePos, inflating the TV layout or the other
 * layout depending on isTV. A click on any row other than the highlighted one passes its position
 * to the listener. The adapter never changes episodePos itself, so the caller must assign the new
 * value and rebind rows for the highlight to move.
 */
package com.sollano.uu.adapter

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.sollano.uu.R
import com.sollano.uu.bean.VideoPlayBean

class EpisodeAdapter : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    val context: Context
    /**
     * Public and mutable so callers can move the highlight, but nothing here notifies the adapter
     * when it changes.
     */
    var episodePos: Int = 0
    private var vipRange: Int = 0
    private val isTV: Boolean
    private val videoPlayList: ArrayList<VideoPlayBean>
    private var listener: OnItemClickListener? = null

    fun setListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    constructor(context: Context, episodePos: Int, vipRange: Int, isTV: Boolean, videoPlayList: ArrayList<VideoPlayBean>) {
        this.context = context
        this.episodePos = episodePos
        this.vipRange = vipRange
        this.isTV = isTV
        this.videoPlayList = videoPlayList
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        // A position past the end of the list returns without binding, so the view keeps whatever
        // it last showed.
        if (position >= videoPlayList.size) return
        holder.tvEpisode?.text = videoPlayList[position].title
        // Both branches set a color because a recycled view keeps the color from its previous row.
        if (episodePos == position) {
            holder.tvEpisode?.setTextColor(context.resources.getColor(R.color.c0BBF06))
        } else {
            holder.tvEpisode?.setTextColor(Color.BLACK)
        }
        holder.tvEpisode?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //重复点击
                if (episodePos == position) {
                    return
                }
                // Because episodePos is read at click time, once a caller updates it the
                // previously highlighted row becomes clickable even before it is rebound.
                listener?.run {
                    onItemClick(position)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return videoPlayList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        return if (isTV) {
            EpisodeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_episode_tv, parent, false))
        } else {
            EpisodeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_episode_zy, parent, false))
        }
    }

    class EpisodeViewHolder : RecyclerView.ViewHolder {

        var tvEpisode: TextView? = null
        var ivVip: ImageView? = null

        constructor(itemView: View) : super(itemView) {
            tvEpisode = itemView.findViewById(R.id.tvEpisode)
            ivVip = itemView.findViewById(R.id.ivEpisodeVip)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(pos: Int)
    }
}
