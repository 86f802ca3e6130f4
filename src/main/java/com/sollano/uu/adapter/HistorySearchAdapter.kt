/*
 * Lists saved search keywords as buttons and forwards a tap on a keyword, with its position, to an
 * optional OnItemClickListener. historyList is public and read on each bind, so callers can change
 * it but must notify the adapter for the change to show.
 */
package com.sollano.uu.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.sollano.basetools.db.HistorySearch
import com.sollano.uu.R

class HistorySearchAdapter(var context: Context, var historyList: ArrayList<HistorySearch>) : RecyclerView.Adapter<HistorySearchAdapter.HotSearchViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HotSearchViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_history_search_key, parent, false)
        return HotSearchViewHolder(view)
    }

    override fun getItemCount(): Int {
        return historyList.size
    }

    override fun onBindViewHolder(holder: HotSearchViewHolder, position: Int) {
        val search = historyList[position]
        holder.tv?.text = search.title
        // Passes the tapped button and the position bound at this time.
        holder.tv?.setOnClickListener { v ->
            onItemClickListener?.onItemClick(v, position)
        }
    }

    class HotSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The row root is cast, so item_history_search_key must have a Button as its root or
         * creating a holder throws ClassCastException.
         */
        var tv: Button? = itemView as Button
    }

}
