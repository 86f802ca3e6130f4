/*
 * Shows search results as a RecyclerView list of video names, coloring the part of each name whose
 * first-spell string contains the lowercased search key, and can add one footer row after the
 * results. The footer field drives getItemCount, getItemViewType and the grid span lookup, which
 * treat position homeItemModel.size as the footer only while a footer view is set. addFooterView
 * must be called before the footer is bound, because onCreateViewHolder wraps that exact view.
 * setFooterStatus switches the footer between a progress wave and an error text.
 */
package com.sollano.uu.adapter

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.uu.R
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.widget.spinKit.style.Wave

class SearchResultAdapter(
    var context: Context,
    searchKey: String?,
    var homeItemModel: ArrayList<VideoInfoResponse>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    private var footer: View? = null

    /**
     * Lowercased once at construction; a null key stays null and turns highlighting off for every
     * row.
     */
    private var lowerSearchKey: String? = searchKey?.toLowerCase()

    var isFooterShowError = false

    class SearchResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv: TextView? = null

        init {
            tv = itemView.findViewById(R.id.btn_search_result)
        }
    }

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv: TextView? = null
        var pb: ProgressBar? = null

        init {
            tv = itemView.findViewById(R.id.tv_footer)
            pb = itemView.findViewById(R.id.pb_footer)
            val wave = Wave()
            wave.setColor(itemView.context.resources.getColor(R.color.c0BBF06))
            pb?.indeterminateDrawable = wave
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

                override fun getSpanSize(position: Int): Int {
                    // The footer returns span size 2 and result rows return 1. For example, with 5
                    // results and a footer set, position 5 is the footer.
                    return if (position == homeItemModel.size && footer != null) {
                        2
                    } else {
                        1
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if (viewType == 0) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false)
            SearchResultViewHolder(view)
        } else {
            // Wraps the one view given to addFooterView, so `!!` throws if the footer was removed
            // before this type is created.
            FooterViewHolder(footer!!)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                holder as SearchResultViewHolder
                val infoResponse = homeItemModel[position]
                val name = infoResponse.name
                val firstSpell = ToolUtils.getFirstSpell(name)
                if (!TextUtils.isEmpty(firstSpell) && !TextUtils.isEmpty(lowerSearchKey)) {
                    // The index is found in the first-spell string but the span is applied to the
                    // original name. The same offsets are used in both, so the colored range lines
                    // up only where the two strings match character by character.
                    val index = firstSpell.indexOf(lowerSearchKey!!)
                    if (index >= 0) {
                        val spannableString = SpannableString(infoResponse.name)
                        spannableString.setSpan(
                            ForegroundColorSpan(context.resources.getColor(R.color.c0BBF06)),
                            index,
                            index + lowerSearchKey!!.length,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        holder.tv?.text = spannableString
                    } else {
                        holder.tv?.text = infoResponse.name
                    }
                } else {
                    holder.tv?.text = infoResponse.name
                }

                // The lambda captures the position the row had when it was bound, not its current
                // position.
                holder.tv?.setOnClickListener {
                    if (onItemClickListener != null) {
                        onItemClickListener?.onItemClick(it, position)
                    }
                }
            }
            1 -> {
                holder as FooterViewHolder
                if (isFooterShowError) {
                    holder.pb?.visibility = View.GONE
                    holder.tv?.visibility = View.VISIBLE
                } else {
                    holder.tv?.visibility = View.GONE
                    holder.pb?.visibility = View.VISIBLE
                }
            }
        }
    }

    fun addFooterView(footer: View) {
        this.footer = footer
    }

    fun removeFooterView() {
        if (footer != null) {
            // Reports the removal at index homeItemModel.size, which is the footer slot, while
            // footer is still set. footer is then cleared so getItemCount drops by one.
            notifyItemRemoved(homeItemModel.size)
            footer = null
        }
    }

    fun setFooterStatus(isFooterShowError: Boolean) {
        this.isFooterShowError = isFooterShowError
        // Redraws every row, not only the footer, so the footer is bound again with the new flag.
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
        // For example, with 3 results and a footer, getItemCount is 4 and position 3 gives type 1.
        // Without a footer, every position gives type 0.
        return if (position == homeItemModel.size && footer != null) {
            1
        } else {
            0
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
