/*
 * Lists the video qualities offered by a list of VideoUrlInfo entries, labelling each row with its
 * height. Taps on the label are reported by position to onItemClickListener, which callers assign
 * directly.
 */
package com.sollano.uu.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.sollano.uu.R
import com.sollano.uu.bean.VideoPlayBean

class QualityAdapter(private val videoUrls: ArrayList<VideoPlayBean.VideoUrlInfo>) : RecyclerView.Adapter<QualityAdapter.QualityHolder>() {

    var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QualityHolder {
        return QualityHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_quailty, parent, false))
    }

    override fun onBindViewHolder(holder: QualityHolder, position: Int) {
        // Binding only reads the list for positions inside it.
        if (position < videoUrls.size) {
            val urlInfo = videoUrls[position]
            // The height is shown as a plain number, so a height of 720 is labelled "720".
            holder.tvQuality?.text = "${urlInfo.height}"
            // Only the label view is clickable, not the whole row. With no listener assigned, the
            // click is ignored.
            holder.tvQuality?.setOnClickListener { onItemClickListener?.onItemClick(position) }
        }
    }

    override fun getItemCount(): Int {
        return videoUrls.size
    }

    class QualityHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvQuality: TextView? = null

        init {
            tvQuality = itemView.findViewById(R.id.tvQuality)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(pos: Int)
    }

}
