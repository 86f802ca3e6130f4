/*
 * Shows recommended videos in rows inflated from the history-list layout: name, subtitle or
 * description, update progress, a poster loaded through ImageUtils, and a pay or attribute tag set
 * by ToolUtils. Row taps are passed by position to the listener registered through setListener.
 */
package com.sollano.uu.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.sollano.basetools.tools.ImageUtils
import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.uu.R
import com.sollano.uu.tools.ToolUtils

class RecommendAdapter(val context: Context, private val videoPlayList: ArrayList<VideoInfoResponse>) : RecyclerView.Adapter<RecommendAdapter.EpisodeViewHolder>() {

    private var listener: OnItemClickListener? = null

    fun setListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        return EpisodeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history_list, parent, false))
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val videoPlay = videoPlayList[position]
        holder.tvName?.text = videoPlay.name
        // Falls back to the description when the subtitle is null or empty, since
        // TextUtils.isEmpty is true in both cases.
        if (TextUtils.isEmpty(videoPlay.subtitle)) holder.tvDate?.text = videoPlay.description
        else holder.tvDate?.text = videoPlay.subtitle
        // The episode label is made visible on every bind, so a recycled holder always shows the
        // update progress.
        holder.tv_episode?.visibility = View.VISIBLE
        holder.tv_episode?.text = videoPlay.update_progress
        ImageUtils.load(videoPlay.landscape_poster_s, holder.iv)
        // ivVip is dereferenced with !!, so the row layout must contain a view with the ivVip id
        // or binding throws a NullPointerException.
        ToolUtils.setVideoTag(holder.ivVip!!, videoPlay.pay, videoPlay.attributes)
        // The listener is read at tap time, so taps are ignored while no listener is set.
        holder.itemView.setOnClickListener { listener?.onItemClick(position) }
    }

    interface OnItemClickListener {
        fun onItemClick(pos: Int)
    }

    override fun getItemCount(): Int {
        return videoPlayList.size
    }

    /**
     * Looks up each row view once when the holder is created. A view missing from the layout stays
     * null, and the safe calls during binding then skip it.
     */
    class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView? = null
        var tvDate: TextView? = null
        var iv: ImageView? = null
        var checkView: View? = null
        var ivVip: TextView? = null
        var tv_episode: TextView? = null

        init {
            tvName = itemView.findViewById(R.id.tvHistoryName)
            tvDate = itemView.findViewById(R.id.tvHistoryDate)
            iv = itemView.findViewById(R.id.iv_history)
            checkView = itemView.findViewById(R.id.viewCheck)
            ivVip = itemView.findViewById(R.id.ivVip)
            tv_episode = itemView.findViewById(R.id.tv_episode)
        }
    }
}
