/*
 * Binds finished download tasks to list rows that show the episode title, how far it was watched,
 * its size, a thumbnail and a check mark. The selection flag lives on each DownloadTask itself. A
 * row click in check mode flips that flag and redraws the mark at once. Outside check mode the
 * click records selectPos and opens DLPlayerActivity with the task. Setting isShowCheck only
 * changes rows as they are bound again.
 */
package com.sollano.uu.adapter

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.tormeria.download.bean.DownloadTask
import com.sollano.basetools.MathUtils
import com.sollano.basetools.tools.ImageUtils
import com.sollano.uu.DLPlayerActivity
import com.sollano.uu.R

/**
 * The adapter keeps the caller's list by reference, so any isSelected toggles made here can be
 * read back from that same list.
 */
class DlFinishEpisodeAdapter(var isShowCheck: Boolean, var downloads: ArrayList<DownloadTask>) : RecyclerView.Adapter<DlFinishEpisodeAdapter.DownloadViewHolder>() {

    var onItemClickListener: OnItemClickListener? = null

    /**
     * Holds the position of the last row clicked outside check mode; it stays 0 until such a click
     * happens.
     */
    var selectPos: Int = 0

    var checkPosArray = ArrayList<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_dl_finish_episode, parent, false)
        return DownloadViewHolder(view)
    }

    override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
        // When the position is past the end of the list nothing is bound, and the row keeps what
        // it showed before.
        if (position < downloads.size) {
            val task = downloads[position]
            holder.tvName?.text = String.format("第%s集", task.episodeTitle)
            // A zero duration or a zero currentProgress both show the same grey label, so
            // getPercentStr is only called when both values are non-zero.
            if (0L == task.duration) {
                holder.tvPlayStatus?.text = "未观看"
                holder.tvPlayStatus?.setTextColor(holder.itemView.context.resources.getColor(R.color.c9B9B9B))
            } else {
                if (0L == task.currentProgress) {
                    holder.tvPlayStatus?.text = "未观看"
                    holder.tvPlayStatus?.setTextColor(holder.itemView.context.resources.getColor(R.color.c9B9B9B))

                } else {
                    // The label is a fixed prefix joined to the percent text from getPercentStr,
                    // and it is drawn in the green colour.
                    holder.tvPlayStatus?.text = "已观看至" + MathUtils.getPercentStr(task.currentProgress, task.duration)
                    holder.tvPlayStatus?.setTextColor(holder.itemView.context.resources.getColor(R.color.c0BBF06))
                }
            }
            holder.tvSize?.text = MathUtils.getStoreSize(task.totalLength)
            // itemCount is downloads.size, so with 5 items rows 0 to 3 show the divider and row 4
            // hides it. Both branches set visibility because holders are reused.
            if (position < itemCount - 1) {
                holder.divider?.visibility = View.VISIBLE
            } else {
                holder.divider?.visibility = View.GONE
            }
            // The mark and its visibility are set on every bind, so a recycled holder never keeps
            // the previous row's state.
            if (task.isSelected) {
                holder.checkView?.setBackgroundResource(R.drawable.ic_history_check)
            } else {
                holder.checkView?.setBackgroundResource(R.drawable.ic_history_uncheck)
            }
            if (isShowCheck) {
                holder.checkView?.visibility = View.VISIBLE
            } else {
                holder.checkView?.visibility = View.GONE
            }

            // This throws if the layout has no iv_dl view; every other view is reached through ?.
            // and is simply skipped when missing.
            ImageUtils.load(false, task.episodeImage, holder.iv!!)

            // The listener captures the task and position from this bind, so it acts on those
            // values until the row is bound again.
            holder.btnClick?.setOnClickListener {
                if (isShowCheck) {
                    task.isSelected = !task.isSelected
                    if (task.isSelected) {
                        task.isSelected = true
                        holder.checkView?.setBackgroundResource(R.drawable.ic_history_check)
                    } else {
                        task.isSelected = false
                        holder.checkView?.setBackgroundResource(R.drawable.ic_history_uncheck)
                    }
                } else {
                    selectPos = position
                    val context = holder.btnClick?.context
                    if (context != null) {
                        val intent = Intent(context, DLPlayerActivity::class.java)
                        // The task travels as the "data" extra, which requires DownloadTask to be
                        // Serializable or Parcelable.
                        intent.putExtra("data", task)
                        context.startActivity(intent)
                    }

                }
            }
        }
    }

    override fun getItemCount(): Int {
        return downloads.size
    }

    /**
     * Looks up each row view once per holder; the ids come from two R classes.
     */
    class DownloadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var tvName: TextView? = itemView.findViewById(com.sollano.zwys.R.id.tvDlName)
        var tvPlayStatus: TextView? = itemView.findViewById(R.id.tvDlCount)
        var iv: ImageView? = itemView.findViewById(R.id.iv_dl)
        var divider: View? = itemView.findViewById(com.sollano.zwys.R.id.divider)
        var tvSize: TextView? = itemView.findViewById(R.id.tvDlSize)
        var checkView: View? = itemView.findViewById(R.id.viewCheck)
        var btnClick: View? = itemView.findViewById(R.id.btnClick)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
