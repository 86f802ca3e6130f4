/*
 * Binds a list of genres into channel tiles, each showing the genre name and its image_focus
 * image. A tap on a tile is reported to listener as that tile's list position. The holder looks up
 * its views once when it is created, and the click handler is attached only when the card view is
 * present.
 */
package com.sollano.uu.adapter

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.sollano.basetools.tools.ImageUtils
import com.sollano.retrofitutils.response.GenresResponse
import com.sollano.uu.R

class ChannelAdapter(val context: Context, private val genres: ArrayList<GenresResponse>) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    /**
     * While this is null, tile taps are ignored.
     */
    var listener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        // Inflating with parent and false gives the item the parent's layout params without
        // attaching it yet.
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false)
        return ChannelViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        holder.tvChannel?.text = genres[position].name
        ImageUtils.load(genres[position].image_focus, holder.ivChannel)

        // If the layout has no channelCard, no click handler is set and the tile does not respond
        // to taps.
        if (holder.card != null) {
            holder.card!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Reports the position captured when the tile was bound.
                    listener?.let { it.onItemClick(position) }
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return genres.size
    }

    class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvChannel: TextView? = null
        var ivChannel: ImageView? = null
        var card: CardView? = null

        init {
            tvChannel = itemView.findViewById(R.id.tv_channel)
            ivChannel = itemView.findViewById(R.id.iv_channel)
            card = itemView.findViewById(R.id.channelCard)
        }
    }
}
