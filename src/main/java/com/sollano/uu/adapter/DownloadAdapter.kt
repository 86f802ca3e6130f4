/*
 * Lists videos in a RecyclerView with a download-state icon on each row, using one of two layouts
 * fixed for the whole adapter by isAlbumType. onCreateViewHolder picks the holder class from that
 * flag, and onBindViewHolder casts back to it under the same flag. Each bind fills the row text,
 * maps the bean's DLStatus to an icon, and forwards clicks to the listener set through
 * setOnItemClickListener.
 */
package com.sollano.uu.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tormeria.download.DLStatus
import com.sollano.uu.R
import com.sollano.uu.bean.VideoPlayBean

/**
 * The list is stored as passed in, and getItemCount reads its size on each call, so the caller
 * must notify the adapter after changing it.
 */
class DownloadAdapter(private val isAlbumType: Boolean,
                      private val videoPlayList: ArrayList<VideoPlayBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until setOnItemClickListener is called, and clicks do nothing while it is null.
     */
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (isAlbumType) {
            AlbumTypeHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_download_album, parent, false))
        } else {
            MovieTypeHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_download_zy, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val videoPlayBean = videoPlayList[position]
        if (isAlbumType) {
            // The cast holds only because onCreateViewHolder built an AlbumTypeHolder under this
            // same flag.
            val albumTypeHolder = holder as AlbumTypeHolder
            // Album rows show a 1-based episode number instead of the title, e.g. position 0 shows
            // "1".
            albumTypeHolder.tvEpisode?.text = (position + 1).toString()

            // IDLE, ERROR and PAUSE share the waiting icon, WORKING and READY share the
            // downloading icon, and FINISH shows the finished icon. Any other value, null
            // included, clears the background with resource 0.
            when (videoPlayBean.status) {
                DLStatus.IDLE -> albumTypeHolder.downloadStatus?.setBackgroundResource(R.drawable.ic_downloading_wait)
                DLStatus.WORKING, DLStatus.READY -> albumTypeHolder.downloadStatus?.setBackgroundResource(R.drawable.ic_downloading)
                DLStatus.ERROR, DLStatus.PAUSE -> albumTypeHolder.downloadStatus?.setBackgroundResource(R.drawable.ic_downloading_wait)
                DLStatus.FINISH -> albumTypeHolder.downloadStatus?.setBackgroundResource(R.drawable.ic_downloading_finish)
                else -> albumTypeHolder.downloadStatus?.setBackgroundResource(0)
            }
            // The listener is read at click time, but position is the value captured when the row
            // was bound.
            albumTypeHolder.tvEpisode?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onItemClickListener?.run {
                        // The second argument is true whenever the bean has any status, e.g. a
                        // FINISH item passes true and an item with a null status passes false.
                        onItemClick(position, videoPlayBean.status != null, videoPlayBean)
                    }
                }
            })
        } else {
            val movieTypeHolder = holder as MovieTypeHolder
            movieTypeHolder.tvEpisode?.text = videoPlayBean.title
            when (videoPlayBean.status) {
                DLStatus.IDLE -> movieTypeHolder.downloadStatus?.setBackgroundResource(R.drawable.ic_downloading_wait)
                DLStatus.WORKING, DLStatus.READY -> movieTypeHolder.downloadStatus?.setBackgroundResource(R.drawable.ic_downloading)
                DLStatus.ERROR, DLStatus.PAUSE -> movieTypeHolder.downloadStatus?.setBackgroundResource(R.drawable.ic_downloading_wait)
                DLStatus.FINISH -> movieTypeHolder.downloadStatus?.setBackgroundResource(R.drawable.ic_downloading_finish)
                else -> movieTypeHolder.downloadStatus?.setBackgroundResource(0)
            }
            movieTypeHolder.tvEpisode?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onItemClickListener?.run {
                        onItemClick(position, videoPlayBean.status != null, videoPlayBean)
                    }
                }
            })
        }
    }

    /**
     * Both holder classes look up the same ids, so each layout needs tvEpisode and downloadStatus.
     * A missing id leaves the field null, and the ?. calls then skip it.
     */
    class AlbumTypeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvEpisode: TextView? = null
        var downloadStatus: View? = null

        init {
            tvEpisode = itemView.findViewById(R.id.tvEpisode)
            downloadStatus = itemView.findViewById(R.id.downloadStatus)
        }
    }

    class MovieTypeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvEpisode: TextView? = null
        var downloadStatus: View? = null

        init {
            tvEpisode = itemView.findViewById(R.id.tvEpisode)
            downloadStatus = itemView.findViewById(R.id.downloadStatus)
        }
    }

    override fun getItemCount(): Int {
        return videoPlayList.size
    }

    interface OnItemClickListener {
        fun onItemClick(pos: Int, status: Boolean, videoPlayBean: VideoPlayBean)
    }
}
