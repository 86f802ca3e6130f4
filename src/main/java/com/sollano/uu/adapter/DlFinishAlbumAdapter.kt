/*
 * Lists finished download albums, showing title, video count, total size and thumbnail. Behaviour
 * depends on isShowCheck. When it is true, each row shows a check mark and a tap flips
 * Album.isSelected in place. When it is false, a tap posts the Album on the default EventBus.
 * Selection is stored on the Album objects themselves, so a caller reads it back from the list it
 * passed in.
 */
package com.sollano.uu.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.tormeria.download.bean.Album
import com.sollano.basetools.MathUtils
import com.sollano.basetools.tools.ImageUtils
import com.sollano.uu.R

import org.greenrobot.eventbus.EventBus

class DlFinishAlbumAdapter(var isShowCheck: Boolean, private val downloads: ArrayList<Album>) : RecyclerView.Adapter<DlFinishAlbumAdapter.DownloadViewHolder>() {

    var checkPosArray = ArrayList<Int>()
    var onItemClickListener: OnItemClickListener? = null

    class DownloadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView? = null
        var tvCount: TextView? = null
        var iv: ImageView? = null
        var divider: View? = null
        var tvSize: TextView? = null
        var checkView: View? = null
        var btnClick: View? = null

        init {
            // tvName and divider are looked up through com.sollano.zwys.R, while the other views
            // use this module's R.
            tvName = itemView.findViewById(com.sollano.zwys.R.id.tvDlName)
            tvCount = itemView.findViewById(R.id.tvDlCount)
            iv = itemView.findViewById(R.id.iv_dl)
            divider = itemView.findViewById(com.sollano.zwys.R.id.divider)
            tvSize = itemView.findViewById(R.id.tvDlSize)
            checkView = itemView.findViewById(R.id.viewCheck)
            btnClick = itemView.findViewById(R.id.btnClick)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_dl_finish_list, parent, false)
        return DownloadViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {

        val download = downloads[position]

        holder.tvName?.text = download.title
        // For example, a count of 3 gives "3个视频".
        holder.tvCount?.text = String.format("%d个视频", download.count)
        holder.tvSize?.text = MathUtils.getStoreSize(download.fileSize)

        // The divider is hidden only on the last row; with 4 rows, positions 0 to 2 show it and
        // position 3 does not.
        if (position < itemCount - 1) {
            holder.divider?.visibility = View.VISIBLE
        } else {
            holder.divider?.visibility = View.GONE
        }

        // The check background is reset from isSelected on every bind because holders are
        // recycled.
        if (download.isSelected) {
            holder.checkView?.setBackgroundResource(R.drawable.ic_history_check)
        } else {
            holder.checkView?.setBackgroundResource(R.drawable.ic_history_uncheck)
        }

        if (isShowCheck) {
            holder.checkView?.visibility = View.VISIBLE
        } else {
            holder.checkView?.visibility = View.GONE
        }

        // The non-null assertion throws if the layout has no iv_dl.
        ImageUtils.load(false, download.albumImg, holder.iv!!)
        holder.btnClick?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // In check mode the tap updates the drawable directly on this holder instead of
                // notifying the adapter.
                if (isShowCheck) {
                    download.isSelected = !download.isSelected
                    if (download.isSelected) {
                        download.isSelected = true
                        holder.checkView?.setBackgroundResource(R.drawable.ic_history_check)
                    } else {
                        download.isSelected = false
                        holder.checkView?.setBackgroundResource(R.drawable.ic_history_uncheck)
                    }
                } else {
                    // Subscribers on the default bus receive the tapped Album object itself.
                    EventBus.getDefault().post(download)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return downloads.size
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
