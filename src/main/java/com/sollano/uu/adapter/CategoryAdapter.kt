/*
 * Shows video entries as grid cards in a RecyclerView, with an optional trailing footer row that
 * shows either a progress spinner or an error text. The footer is one extra position equal to
 * homeItemModel.size, and it exists only while a footer view is set. getItemCount, getItemViewType
 * and the grid span lookup all test that same condition, so they must stay in agreement. Callers
 * attach the footer with addFooterView, switch its look with setFooterStatus and drop it with
 * removeFooterView. Card taps go to the registered OnItemClickListener along with the bound
 * position.
 */
package com.sollano.uu.adapter

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.sollano.basetools.tools.ImageUtils
import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.uu.R
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.widget.spinKit.style.Wave

/**
 * 首页推荐数据的adapter
 * 支持footerView
 */
class CategoryAdapter(var context: Context, var homeItemModel: ArrayList<VideoInfoResponse>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The single footer view; while it is non-null the list has one extra row at index
     * homeItemModel.size.
     */
    private var footer: View? = null
    /**
     * Read when the footer is bound: true shows the error text, false shows the progress bar.
     */
    var isFooterShowError: Boolean = false

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            // In a grid, the footer position gets span 2 and every item span 1; for example, with
            // 5 items and a footer set, position 5 returns 2 and positions 0 to 4 return 1.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (position == homeItemModel.size && footer != null) 2 else 1
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 is a normal item and 1 is the footer, matching getItemViewType.
        return if (viewType == 0) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_home_page_grid, null)
            CategoryViewHolder(view)
        } else {
            // Wraps the view passed to addFooterView; type 1 is only produced while footer is
            // non-null, so the assertion holds there.
            FooterViewHolder(footer!!)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == 0) {
            val holder = viewHolder as CategoryViewHolder
            // Clears any image already on the recycled view before the new poster is loaded below.
            ImageUtils.clear(context, holder.iv)
            val itemModel = this.homeItemModel[position]
            holder.tv?.text = itemModel.name
            ToolUtils.setVideoTag(holder.ivVip!!, itemModel.pay, itemModel.attributes)
            // The subtitle is preferred; description is used when the subtitle is null or empty,
            // since TextUtils.isEmpty is true for both.
            if (TextUtils.isEmpty(itemModel.subtitle)) {
                holder.tvDes?.text = itemModel.description
            } else {
                holder.tvDes?.text = itemModel.subtitle
            }
            // Entries with genre_id 3 show score in the episode label, and all others show
            // update_progress. The label is hidden when that text is empty, and the colour is set
            // on each bind because holders are recycled.
            if (itemModel.genre_id == 3) {
                if (!TextUtils.isEmpty(itemModel.score)) {
                    holder.tvEpisode?.setTextColor(context.resources.getColor(R.color.cFF7800))
                    holder.tvEpisode?.visibility = View.VISIBLE
                    holder.tvEpisode?.text = itemModel.score
                } else {
                    holder.tvEpisode?.visibility = View.GONE
                }
            } else {
                if (!TextUtils.isEmpty(itemModel.update_progress)) {
                    holder.tvEpisode?.setTextColor(context.resources.getColor(R.color.cf1f1f1))
                    holder.tvEpisode?.visibility = View.VISIBLE
                    holder.tvEpisode?.text = itemModel.update_progress
                } else {
                    holder.tvEpisode?.visibility = View.GONE
                }
            }
            // The non-null assertion throws if an entry has no landscape_poster_s.
            val imgUrl = itemModel.landscape_poster_s!!
            ImageUtils.load(imgUrl, holder.iv)
            holder.card?.setOnClickListener {
                // The position captured at bind time is the one passed to the listener.
                if (onItemClickListener != null && it != null) {
                    onItemClickListener?.onItemClick(it, position)
                }
            }
        } else {
            val holder = viewHolder as FooterViewHolder
            if (isFooterShowError) {
                holder.pb?.visibility = View.GONE
                holder.tv?.visibility = View.VISIBLE
            } else {
                holder.tv?.visibility = View.GONE
                holder.pb?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only stores the view and sends no notification, so the extra row shows up at the next count
     * or rebind.
     */
    fun addFooterView(footer: View) {
        this.footer = footer
    }

    fun removeFooterView() {
        if (footer != null) {
            // Notifies removal at index size, which is the footer's position, and then clears the
            // reference so later counts leave it out.
            notifyItemRemoved(homeItemModel.size)
            footer = null
        }
    }

    fun setFooterStatus(isFooterShowError: Boolean) {
        this.isFooterShowError = isFooterShowError
        // A full rebind, so the footer holder switches between the spinner and the error text.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (footer != null) {
            homeItemModel.size + 1
        } else {
            homeItemModel.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == homeItemModel.size && footer != null) {
            1
        } else {
            0
        }
    }

    /**
     * While this is null, card taps do nothing.
     */
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv: TextView? = null
        var iv: ImageView? = null
        var card: View? = null
        var ivVip: TextView? = null
        var tvDes: TextView? = null
        var tvEpisode: TextView? = null

        init {
            tv = itemView.findViewById(R.id.tvItemTitle)
            iv = itemView.findViewById(R.id.ivItemGrid)
            card = itemView.findViewById(R.id.homeCard)
            ivVip = itemView.findViewById(R.id.ivVip)
            tvDes = itemView.findViewById(R.id.tvItemDes)
            tvEpisode = itemView.findViewById(R.id.tv_episode)
        }
    }

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv: TextView? = null
        var pb: ProgressBar? = null

        init {
            tv = itemView.findViewById(R.id.tv_footer)
            pb = itemView.findViewById(R.id.pb_footer)
            // Replaces the progress bar's indeterminate drawable with a Wave tinted from
            // R.color.c0BBF06.
            val indeterminateDrawable = Wave()
            indeterminateDrawable.color = itemView.context.resources.getColor(R.color.c0BBF06)
            pb?.indeterminateDrawable = indeterminateDrawable
        }
    }
}
