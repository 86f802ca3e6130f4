/*
 * Shows saved search entries in a two-column grid, opens VideoDetailActivity with an entry's id on
 * tap, and can wipe all entries. The owner sets historyList before initView runs; initView only
 * builds the adapter when that list is present. Later, notifyAdapter swaps or clears the list and
 * builds a new adapter. The clear button asks for confirmation in a ColorDialog; confirming
 * deletes every stored entry through HistorySearchKeyDBManager and removes this fragment from its
 * fragment manager.
 */
package com.sollano.uu.fragment

import android.content.Intent
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.sollano.basetools.db.HistorySearch
import com.sollano.uu.R
import com.sollano.uu.VideoDetailActivity
import com.sollano.uu.adapter.HistorySearchAdapter
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.db.HistorySearchKeyDBManager
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.DivideChannelItemDecoration
import com.sollano.uu.tools.LogCat
import com.sollano.uu.widget.colorDialog.ColorDialog
import com.sollano.uu.widget.colorDialog.ColorDialog.OnNegativeListener
import com.sollano.uu.widget.colorDialog.ColorDialog.OnPositiveListener

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_history_search_key.*

class HistorySearchKeyFragment : BaseFragment() {

    // Public so the owner can supply entries; while it is null, initView leaves the grid without
    // an adapter.
    var historyList: ArrayList<HistorySearch>? = null
    private var adapter: HistorySearchAdapter? = null


    override fun createView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(R.layout.fragment_history_search_key, container,false)
    }

    override fun initView() {
        super.initView()

        val gridLayoutManager = GridLayoutManager(context, 2)
        historyRecyclerView.layoutManager = gridLayoutManager
        // Only left and top are set, to the d_10 dimension; right and bottom stay 0 when the rect
        // is passed to DivideChannelItemDecoration.
        val rect = Rect()
        rect.left = resources.getDimensionPixelSize(R.dimen.d_10)
        rect.top = resources.getDimensionPixelSize(R.dimen.d_10)
        val divideItemDecoration = DivideChannelItemDecoration(rect)
        historyRecyclerView.addItemDecoration(divideItemDecoration)
        historyRecyclerView.setHasFixedSize(true)

        historyList?.apply {
            // Inside apply, this is the list itself, so the adapter shares the same ArrayList that
            // the click handler reads by position.
            adapter = HistorySearchAdapter(context!!, this)
            adapter?.setOnItemClickListener(object : HistorySearchAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    if (!isFragmentActive()) return
                    //这里传的id
                    val historySearch = historyList?.get(position)
                    val toVideoDetailIntent = Intent(activity, VideoDetailActivity::class.java)
                    toVideoDetailIntent.putExtra(Constants.INTENT_KEY_TO_VIDEODETAIL, historySearch?.id)
                    startActivity(toVideoDetailIntent)
                }
            })
            historyRecyclerView.adapter = adapter
        }

    }

    override fun initListener() {
        super.initListener()
        btn_history_clear.setOnClickListener {
            showDeleteDialog()
        }
    }



    private fun showDeleteDialog() {
        if (!isFragmentActive()) return

        val colorDialog = ColorDialog(context)

        colorDialog.showTitle(false)
        colorDialog.setColor(context!!.resources.getColor(R.color.color_type_wrong))
        colorDialog.setImageTitle(R.mipmap.icon_warning)
        colorDialog.setCanceledOnTouchOutside(false)
        colorDialog.setContentText("您确定要删除历史记录吗？")

        colorDialog.setPositiveListener(getString(R.string.btn_confirm), OnPositiveListener {
            if (!isFragmentActive()) return@OnPositiveListener
            // All rows are deleted before the fragment removes itself, so the view disappears
            // along with the data it showed.
            HistorySearchKeyDBManager.deleteAll()

            val manager = fragmentManager
            val beginTransaction = manager?.beginTransaction()
            beginTransaction?.remove(this@HistorySearchKeyFragment)
            // Removes the fragment right away and still works after state is saved, but the
            // removal may not survive if the activity is restored.
            beginTransaction?.commitNowAllowingStateLoss()

            it.dismiss()
        }).setNegativeListener(getString(R.string.btn_cancel), OnNegativeListener {
            if (!isFragmentActive()) return@OnNegativeListener
            it.dismiss()
        }).show()

    }

    // Takes a new list, or clears the current one in place when given null, then builds a new
    // adapter with its own click listener instead of notifying the old adapter.
    fun notifyAdapter(dataList: ArrayList<HistorySearch>?) {
        // Logs the incoming size, which prints "null" when no list is passed.
        LogCat.e("notifyAdapter../....."+dataList?.size)
        if (!isFragmentActive()) return

        if (null == dataList) historyList?.clear() else historyList = dataList

        // HistorySearchAdapter needs a non-null context, so nothing is rebuilt while the fragment
        // has none.
        if (context != null) {
            adapter = HistorySearchAdapter(context!!, historyList!!)
            adapter?.setOnItemClickListener(object : HistorySearchAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    //这里传的id
                    val historySearch = historyList?.get(position)
                    val toVideoDetailIntent = Intent(activity, VideoDetailActivity::class.java)
                    toVideoDetailIntent.putExtra(Constants.INTENT_KEY_TO_VIDEODETAIL, historySearch?.id)
                    startActivity(toVideoDetailIntent)
                }
            })
            // Uses a safe call because the synthetic view reference can be null once the view is
            // gone.
            historyRecyclerView?.adapter = adapter
        }
    }

}
