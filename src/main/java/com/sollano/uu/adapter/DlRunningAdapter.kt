/*
 * Binds running and queued download tasks to rows showing titles, size, a status line, a progress
 * bar and a check mark. The status line depends on the task's DLStatus. While a task is WORKING,
 * the line shows its speed and a percent built with the adapter's DecimalFormat. In check mode a
 * row click toggles the task's isSelected flag, as in the finished list. Otherwise the click asks
 * the RxDlUtils singleton to pause the task, or shows an alert when DLTools reports no network.
 */
package com.sollano.uu.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.tormeria.download.DLStatus
import com.tormeria.download.RxDlUtils
import com.tormeria.download.bean.DownloadTask
import com.tormeria.download.tool.DLTools
import com.sollano.basetools.MathUtils
import com.sollano.basetools.Tools
import com.sollano.basetools.tools.ImageUtils
import com.sollano.uu.R
import com.sollano.uu.tools.AlertUtils

import java.text.DecimalFormat

class DlRunningAdapter(var isShowCheck: Boolean, var downloads: ArrayList<DownloadTask>) : RecyclerView.Adapter<DlRunningAdapter.DownloadViewHolder>() {

    private var decimalPercentFormat: DecimalFormat? = null

    var onItemClickListener: OnItemClickListener? = null

    /**
     * The field has just been set to null, so this check always passes, and each adapter gets one
     * "0.00%" formatter.
     */
    init {
        if (decimalPercentFormat == null) {
            decimalPercentFormat = DecimalFormat("0.00%")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_dl_running, parent, false)
        return DownloadViewHolder(view)
    }

    override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
        // If there is no context, binding is skipped completely and the row keeps its old content.
        val context = holder.itemView.context
        if (context != null) {
            val task = downloads[position]
            // The dl_item_episode format string is filled with the album title first and then the
            // episode title.
            holder.tvName?.text = String.format(context.getString(R.string.dl_item_episode), task.albumTitle, task.episodeTitle)
            holder.tvSize?.text = MathUtils.getStoreSize(task.totalLength)
            val status = task.status

            when (status) {
                DLStatus.READY -> {
                    holder.tvSpeed?.setText("连接中...")
                }
                DLStatus.WORKING -> {
                    // This is float division, so a zero totalLength raises no exception. For
                    // example, 512,000 of 2,048,000 bytes gives 0.25, which formats as "25.00%".
                    val ratio = (task.breakPointLength.toFloat() / task.totalLength)
                    // The elvis fallback yields an empty percent only if the formatter field is
                    // null.
                    val percent = decimalPercentFormat?.format(ratio) ?: ""
                    // The result is the speed in store-size units followed by "/s", three spaces,
                    // then the percent.
                    holder.tvSpeed?.text = String.format("%s/s   %s", MathUtils.getStoreSize(task.speed), percent)
                }
                DLStatus.PAUSE -> {
                    holder.tvSpeed?.text = context.getString(R.string.dl_pause)
                }
                DLStatus.ERROR -> {
                    holder.tvSpeed?.text = context.getString(R.string.dl_error)
                }
                else -> {
                    // The else branch covers every status not listed above. It colours the
                    // dl_wait_for text with c4a4a4a using the bounds 0 and 4.
                    holder.tvSpeed?.text = Tools.getColorSpannableString(context.getString(R.string.dl_wait_for),
                            context.resources.getColor(R.color.c4a4a4a), 0, 4)
                }
            }
            // ProgressBar takes Int, so lengths are counted in KB: bytes above 2,147,483,647 would
            // wrap and turn negative.
            holder.progress?.max = (task.totalLength / 1024).toInt()
            // For example, 10,485,760 total bytes gives a max of 10,240 KB, and 5,242,880
            // downloaded bytes gives 5,120, so the bar is half full.
            holder.progress?.progress = (task.breakPointLength / 1024).toInt()
            ImageUtils.load(false, task.episodeImage, holder.iv!!)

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
            // The listener captures the task from this bind; in check mode it changes only the
            // flag and the mark.
            holder.fragmentRunning?.setOnClickListener {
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
                    // outside check mode a click pauses the task, if the network is up
                    if (DLTools.isNetWorkAvailable()) {
                        // Pause is requested whatever the task's current status is.
                        RxDlUtils.getInstance().pause(task)
                    } else {
                        AlertUtils.alert(context, context.getString(R.string.service_faild))
                    }

                }

            }
        }
    }

    override fun getItemCount(): Int {
        return downloads.size
    }

    /**
     * Looks up the row views once per holder; the ids come from two R classes. Any view that is
     * missing stays null and is skipped through ?. except iv, which is force-unwrapped when bound.
     */
    class DownloadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView? = itemView.findViewById(com.sollano.zwys.R.id.tvDlName)
        var tvSpeed: TextView? = itemView.findViewById(R.id.tvDlSpeed)
        var iv: ImageView? = itemView.findViewById(R.id.iv_dl)
        var progress: ProgressBar? = itemView.findViewById(com.sollano.zwys.R.id.progressBar)
        var tvSize: TextView? = itemView.findViewById(R.id.tvDlSize)
        var checkView: View? = itemView.findViewById(R.id.viewCheck)
        var fragmentRunning: View? = itemView.findViewById(com.sollano.zwys.R.id.fragmentRunning)
    }


    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

}
