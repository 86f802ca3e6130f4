/*
 * Shows a vertical list of hot-search videos from hotSearchList, which the owner must fill before
 * calling showHotSearchList. Tapping an item stores its id and names in search history through
 * HistorySearchKeyDBManager. It then opens VideoDetailActivity with the video id. onDestroy
 * empties and drops the list.
 */
package com.sollano.uu.fragment

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sollano.basetools.db.HistorySearch
import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.uu.R
import com.sollano.uu.VideoDetailActivity
import com.sollano.uu.adapter.HotSearchAdapter
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.db.HistorySearchKeyDBManager
import com.sollano.uu.tools.Constants

// 热门搜索
class HotSearchFragment : BaseFragment() {


    /**
     * Public so the owner can set it; if it is still null when showHotSearchList runs, no list is
     * set up.
     */
    var hotSearchList: ArrayList<VideoInfoResponse>? = null //影片信息

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(
            R.layout.fragment_hot_search,
            container,
            false
        )
    }

    /**
     * Both view and context are dereferenced with !!, so this must run while the fragment has a
     * view and is attached.
     */
    override fun showHotSearchList() {
        super.showHotSearchList()
        if (hotSearchList != null) {
            val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            view!!.findViewById<RecyclerView>(R.id.hotRecyclerView).layoutManager =
                linearLayoutManager
            view!!.findViewById<RecyclerView>(R.id.hotRecyclerView).setHasFixedSize(true)
            val adapter = HotSearchAdapter(context!!, hotSearchList!!)
            view!!.findViewById<RecyclerView>(R.id.hotRecyclerView).adapter = adapter
            adapter.setOnItemClickListener(object : HotSearchAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) {
                    if (!isFragmentActive()) {
                        return
                    }
                    // position indexes hotSearchList, the same list that was given to the adapter.
                    val data = hotSearchList?.get(position)
                    val historySearch = HistorySearch()
                    historySearch.id = data!!.id
                    historySearch.title = data.name
                    historySearch.title_en = data.en_name
                    // The history entry is written before navigation, so the search is recorded
                    // whether or not the detail screen opens.
                    HistorySearchKeyDBManager.insert(historySearch)
                    val intent = Intent(activity, VideoDetailActivity::class.java)
                    // Only the id is passed, under Constants.INTENT_KEY_TO_VIDEODETAIL.
                    intent.putExtra(Constants.INTENT_KEY_TO_VIDEODETAIL, data.id)
                    startActivity(intent)
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The list instance is emptied before the reference is dropped.
        hotSearchList?.clear()
        hotSearchList = null
        // the view is usually already destroyed at this point
        view?.findViewById<RecyclerView>(R.id.hotRecyclerView)?.adapter = null
    }
}
