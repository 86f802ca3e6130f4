/*
 * Shows one genre's home page as a two-column grid in which items of view type 0 or 1 take a full
 * row, filled once per fragment view from an HTTP request for that genre's id. Loading waits on
 * two flags: isInitLife, set in init after the recycler is configured, and isVisibleToUser, set
 * from setUserVisibleHint. Both paths call setRecyclerData, which requests data only when both
 * flags hold and no adapter is attached yet. On success simplifyData copies a subset of the
 * response into a HomePageAdapter after a 100 ms delay. A failure or a missing carousel shows an
 * error state with a retry button, and the banner carousel row is stopped and started with the
 * fragment's pause, resume and row detach.
 */
package com.sollano.uu.fragment

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bigkoo.convenientbanner.ConvenientBanner
import com.sollano.basetools.tools.ImageUtils
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.response.GenresResponse
import com.sollano.retrofitutils.response.HomeDataList
import com.sollano.retrofitutils.response.HomeItemResponse
import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.uu.R
import com.sollano.uu.adapter.HomePageAdapter
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.widget.LoadingStatusView

// 影院首页一级界面
class HomePageFragment1 : BaseFragment() {

    /**
     * Both are assigned in initViews and then used by the lifecycle callbacks and the request
     * callbacks.
     */
    private lateinit var recycler: RecyclerView
    private lateinit var loadingView: LoadingStatusView

    /**
     * -1 means not yet known; init replaces it, and onSaveInstanceState writes it only when it
     * differs from -1.
     */
    private var genreId = -1

    /**
     * Kept so onDestroyView can remove the same listener instance that initRecycler added.
     */
    private var onChildAttachStateChangeListener: ChildAttachStateChangeListener? = null
    private var isVisibleToUser = false //是否可见用户
    private var isInitLife = false // 是否初始化前置动作触发

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(
            R.layout.fragment_home_page,
            container,
            false
        )
    }

    override fun initViews(rootView: View) {
        super.initViews(rootView)
        recycler = rootView.findViewById(com.sollano.zwys.R.id.recycler)
        loadingView = rootView.findViewById(com.sollano.zwys.R.id.loadingView)
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        initRecycler()
        isInitLife = true
        // On first creation the id comes from the "genres" parcelable argument; after recreation
        // it comes from the int saved under "data", and Bundle.getInt gives 0 if that key was
        // never written.
        genreId = if (savedInstanceState == null) {
            val data = arguments?.getParcelable("genres") as GenresResponse
            data.id
        } else {
            savedInstanceState.getInt("data")
        }
        // Covers a visibility hint that arrived before init: isVisibleToUser is already true, so
        // the request starts here.
        setRecyclerData()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        // When the hint arrives before init, this call does nothing because isInitLife is still
        // false.
        setRecyclerData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (genreId != -1) {
            outState.putInt("data", genreId)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onChildAttachStateChangeListener?.let {
            recycler.removeOnChildAttachStateChangeListener(it)
        }
        // With both flags reset, a recreated view loads nothing until init runs and the fragment
        // is marked visible again.
        isVisibleToUser = false
        isInitLife = false
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // ImageUtils.clear is called only while a context is available.
        if (context != null) {
            ImageUtils.clear(context!!)
        }
    }

    private fun initRecycler() {
        if (isFragmentActive()) {
            // Two spans per row; MySpanSizeLookup decides per item whether it takes one span or
            // both.
            val gridLayoutManager = GridLayoutManager(context?.applicationContext, 2)
            gridLayoutManager.spanSizeLookup = MySpanSizeLookup()
            recycler.layoutManager = gridLayoutManager
            recycler.setHasFixedSize(true)
            onChildAttachStateChangeListener = ChildAttachStateChangeListener()
            if (onChildAttachStateChangeListener != null) {
                recycler.addOnChildAttachStateChangeListener(onChildAttachStateChangeListener!!)
            }
        }
    }

    /**
     * Only detach is handled: a row leaving the window stops any banner inside it, and attach does
     * nothing here.
     */
    private inner class ChildAttachStateChangeListener :
        RecyclerView.OnChildAttachStateChangeListener {

        override fun onChildViewDetachedFromWindow(view: View) {
            //轮播图停止翻动
            val banner = view.findViewById<ConvenientBanner<String>>(R.id.banner)
            // Rows without a banner view return null, so the call is skipped for them.
            banner?.stopTurning()
        }

        override fun onChildViewAttachedToWindow(view: View) {

        }
    }

    override fun onPause() {
        super.onPause()
        // findViewHolderForAdapterPosition returns null when row 0 is not laid out, for example
        // scrolled away, and nothing is stopped then.
        val holder = recycler.findViewHolderForAdapterPosition(0)
        if (holder != null && holder.itemViewType == 0) {
            //轮播图停止翻动
            val banner = holder.itemView.findViewById<ConvenientBanner<String>>(R.id.banner)
            banner?.stopTurning()
        }
    }

    override fun onResume() {
        super.onResume()
        val holder = recycler.findViewHolderForAdapterPosition(0)
        // Only a holder at adapter position 0 with view type 0 is treated as the banner row.
        if (holder != null && holder.itemViewType == 0) {
            //轮播图开始翻动
            val banner = holder.itemView.findViewById<ConvenientBanner<String>>(R.id.banner)
            banner?.startTurning()
        }
    }

    private inner class MySpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Example: view types 0 and 1 return 2 and fill the row, while type 2 returns 1, so
            // two such items share a row. Without an active fragment or an adapter, every item
            // returns 1.
            return if (!isFragmentActive())
                1
            else if (recycler.adapter != null) {
                val viewType = recycler.adapter?.getItemViewType(position) ?: 0
                if (viewType != 1 && viewType != 0) {
                    1
                } else {
                    2
                }
            } else {
                1
            }
        }
    }

    private fun setRecyclerData() {
        // Once an adapter is set, later visibility changes do not refetch; only a request that
        // never set an adapter allows a new one.
        if (isInitLife && isVisibleToUser) {
            if (recycler.adapter == null && isFragmentActive() && isVisibleToUser) {
                doHttpGetData()
            }
        }
    }

    private fun showErrorStatus() {
        if (!isFragmentActive()) {
            return
        }
        val errorText = getString(R.string.error_recommend_list_failed)
        val btnText = getString(R.string.btn_try)
        loadingView.showErrorStatus(
            errorText, btnText, R.drawable.ic_net_error,
            View.OnClickListener {
                if (!isFragmentActive()) {
                    return@OnClickListener
                }
                doHttpGetData()
                loadingView.hideErrorStatus()
                loadingView.showLoading()
            })
    }

    private fun doHttpGetData() {
        loadingView.showLoading()
        // The genre argument is read again because the adapter receives it as well as the id.
        val data = arguments?.getParcelable("genres") as GenresResponse
        val model = HomeItemResponse()
        model.doHttpGetHomeData(genreId, object : CallBackListener<HomeItemResponse> {
            override fun onSuccess(t: HomeItemResponse) {
                if (!isFragmentActive()) {
                    return
                }
                loadingView.hideLoading()
                // A response without a carousel is handled like a failed request.
                if (t.carousel == null) {
                    showErrorStatus()
                    return
                }

                // The adapter is set 100 ms later, and only if the fragment is still active and
                // visible. Otherwise no adapter is attached, so the next setRecyclerData call can
                // request again.
                recycler.postDelayed(object : Runnable {
                    override fun run() {
                        if (isFragmentActive() && isVisibleToUser) {
                            val cacheData = simplifyData(t)
                            // activity is dereferenced with !!, and this is reached only after the
                            // isFragmentActive check.
                            val adapter = HomePageAdapter(activity!!, cacheData, data)
                            recycler.adapter = adapter
                        }
                    }
                }, 100)
            }

            override fun onFailed(e: Throwable?) {
                if (!isFragmentActive()) {
                    return
                }
                loadingView.hideLoading()
                showErrorStatus()
            }
        })
    }

    /**
     * Builds new objects holding only some fields: carousel items keep id, name and
     * landscape_poster_m; each section keeps name, genre_id and id; section items keep ten listed
     * fields. Empty source lists give empty copies.
     */
    private fun simplifyData(t: HomeItemResponse): HomeItemResponse {
        val cacheData = HomeItemResponse()
        cacheData.carousel = ArrayList()
        cacheData.data = ArrayList()
        for (datum in t.carousel) {
            val cacheDatum = VideoInfoResponse()
            cacheDatum.id = datum.id
            cacheDatum.name = datum.name
            cacheDatum.landscape_poster_m = datum.landscape_poster_m
            cacheData.carousel?.add(cacheDatum)
        }

        for (datum in t.data) {
            val cacheDatum = HomeDataList()
            cacheDatum.name = datum.name
            cacheDatum.genre_id = datum.genre_id
            cacheDatum.id = datum.id
            cacheDatum.data = ArrayList()
            for (item in datum.data) {
                val cacheItem = VideoInfoResponse()
                cacheItem.landscape_poster_s = item.landscape_poster_s
                cacheItem.name = item.name
                cacheItem.update_progress = item.update_progress
                cacheItem.subtitle = item.subtitle
                cacheItem.pay = item.pay
                cacheItem.score = item.score
                cacheItem.id = item.id
                cacheItem.description = item.description
                cacheItem.genre_id = item.genre_id
                cacheItem.attributes = item.attributes
                cacheDatum.data.add(cacheItem)
            }
            cacheData.data?.add(cacheDatum)
        }

        return cacheData
    }
}
