/*
 * Shows a ranked list of hot-search entries in a RecyclerView, each row inflated from
 * item_hot_search with a 1-based rank badge and the entry's name. Badge colour depends only on the
 * row position. Row taps are passed as the adapter position to an optional listener registered
 * through setOnItemClickListener.
 */
package com.sollano.uu.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.uu.R

class HotSearchAdapter(var context: Context, var hotSearchList: ArrayList<VideoInfoResponse>) : RecyclerView.Adapter<HotSearchAdapter.HotSearchViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HotSearchViewHolder {
        return HotSearchViewHolder(LayoutInflater.from(context).inflate(R.layout.item_hot_search, parent, false))
    }

    override fun onBindViewHolder(holder: HotSearchViewHolder, position: Int) {
        val response = hotSearchList[position]
        // The first three positions each get their own badge colour and all later positions share
        // one. Because every branch sets a colour, a recycled holder never keeps a top-three
        // colour when it is rebound to a lower row.
        when (position) {
            0 -> holder.tvIndex?.setBackgroundColor(context.resources.getColor(R.color.cD0021B))
            1 -> holder.tvIndex?.setBackgroundColor(context.resources.getColor(R.color.cFF7800))
            2 -> holder.tvIndex?.setBackgroundColor(context.resources.getColor(R.color.cEECF37))
            else -> holder.tvIndex?.setBackgroundColor(context.resources.getColor(R.color.cE0E0E0))
        }
        // The rank shown is 1-based, so position 0 displays "1" and position 9 displays "10".
        holder.tvIndex?.text = "${position + 1}"
        holder.tv?.text = response.name
        // The listener is read at tap time, so one set after binding still receives clicks, and
        // with none set the tap does nothing; the position passed is the one captured at bind
        // time.
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(position) }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    override fun getItemCount(): Int {
        return hotSearchList.size
    }

    class HotSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv: TextView? = null
        var tvIndex:TextView? = null
        init {
            tv = itemView.findViewById(R.id.tv_hot_search)
            tvIndex = itemView.findViewById(R.id.tv_hot_search_index)
        }
    }
}
