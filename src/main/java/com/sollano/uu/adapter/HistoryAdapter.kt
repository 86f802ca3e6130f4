/*
 * Shows watch-history rows with a title, watch time and cover image, plus an edit mode in which
 * rows can be checked. isShowEditStatus decides whether binding shows check marks, and
 * checkPosArray holds the checked positions. In edit mode a row click toggles that position, and
 * every click is then reported to the OnItemClickListener. selectAll and removeAll change only the
 * set, so the caller must refresh the list before the marks redraw.
 */
package com.sollano.uu.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.sollano.basetools.tools.ImageUtils
import com.sollano.retrofitutils.response.HistoryListResponse
import com.sollano.uu.R

class HistoryAdapter(var context: Context, private var historyList: ArrayList<HistoryListResponse>) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * When true, binding shows each row's check view and clicks toggle selection. Flipping it
     * affects visible rows only after a rebind.
     */
    var isShowEditStatus = false
    /**
     * Holds adapter positions, not items. The toggle checks contains before adding, so it never
     * stores a position twice.
     */
    var checkPosArray = ArrayList<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_history_list, parent, false)
        return HistoryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return historyList.size
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val response = historyList[position]
        holder.tvName?.text = response.albumTitle
        // Joins the watch time with a fixed suffix, e.g. "10:20" becomes "10:20 观看".
        holder.tvDate?.text = String.format("%s%s", response.watchTime, " 观看")
        ImageUtils.load(response.albumImg, holder.iv)

        // The VIP badge is hidden on every bind, whatever the item.
        holder.ivVip?.visibility = View.GONE
        if (isShowEditStatus) {
            // Visibility is written only when it is not already VISIBLE. A row without a check
            // view is left unchanged.
            if (holder.checkView == null || holder.checkView?.visibility != View.VISIBLE) {
                holder.checkView?.visibility = View.VISIBLE
            }
            // The icon is set on every bind because recycled holders keep the previous row's
            // background.
            if (checkPosArray.contains(position)) {
                holder.checkView?.setBackgroundResource(R.drawable.ic_history_check)
            } else {
                holder.checkView?.setBackgroundResource(R.drawable.ic_history_uncheck)
            }
        } else {
            if (holder.checkView == null || holder.checkView?.visibility != View.GONE) {
                holder.checkView?.visibility = View.GONE
            }
        }

        holder.itemView.setOnClickListener {
            // In edit mode a click toggles the item's selection
            if (isShowEditStatus) {
                if (checkPosArray.contains(position)) {
                    // On an Int list, Kotlin's remove takes the element, so this drops the stored
                    // position value, not the entry at that index.
                    checkPosArray.remove(position)
                    holder.checkView?.setBackgroundResource(R.drawable.ic_history_uncheck)
                } else {
                    checkPosArray.add(position)
                    holder.checkView?.setBackgroundResource(R.drawable.ic_history_check)
                }
            }
            // Runs after the toggle in both modes, so the listener sees the updated checkPosArray.
            onItemClickListener?.onItemClick(position)
        }
    }

    fun selectAll() {
        // Clears first so repeated calls don't add duplicates. For 3 items the set becomes 0, 1,
        // 2.
        removeAll()
        for (i in historyList.indices) {
            checkPosArray.add(i)
        }
    }

    fun removeAll() {
        checkPosArray.clear()
    }

    class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView? = itemView.findViewById(R.id.tvHistoryName)
        var tvDate: TextView? = itemView.findViewById(R.id.tvHistoryDate)
        var iv: ImageView? = itemView.findViewById(R.id.iv_history)
        var checkView: View? = itemView.findViewById(R.id.viewCheck)
        var ivVip: TextView? = itemView.findViewById(R.id.ivVip)
    }


}
