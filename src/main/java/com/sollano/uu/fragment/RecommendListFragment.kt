/*
 * Shows a two-column grid of category items for one genre and loads it page by page as the user
 * scrolls to the end. init either restores a saved list and page from the bundle or shows the
 * loading view and requests page 1. The request callback in doHttpGetList either builds the
 * adapter through setAdapter or appends the new results to the held list. listResponse, page and
 * loadingMore are shared by the scroll listener, the request callback and the footer retry. A
 * failed first page shows a retry view in loadingView, and a failed later page switches the footer
 * to its failed state.
 */
package com.sollano.uu.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.response.CategoryListResponse
import com.sollano.uu.R
import com.sollano.uu.VideoDetailActivity
import com.sollano.uu.adapter.CategoryAdapter
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.DivideCategoryItemDecoration
import com.sollano.uu.widget.FRecyclerView
import com.sollano.uu.widget.LoadingStatusView

class RecommendListFragment : BaseFragment() {

    private lateinit var recyclerView: FRecyclerView
    private lateinit var loadingView: LoadingStatusView
    private var gridAdapter: CategoryAdapter? = null
    /**
     * Holds every item loaded so far, and later pages are appended to its results list in place.
     */
    private var listResponse: CategoryListResponse? = null
    /**
     * Number of the last page requested. With pageSize it decides whether more items remain: a
     * count of 50 at page 2 gives 50 > 48, so a third page is fetched.
     */
    private var page: Int = 1
    // Set while a later page is requested or has failed, as in CategoryActivity.
    private var loadingMore = false
    private val pageSize: Int = 24 //默认请求数量
    /**
     * Read from the "id" argument in init, and stays -1 only when the fragment has no arguments.
     */
    private var genreId: Int = -1

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?): View? =
            inflater?.inflate(R.layout.fragment_recommend_list, container, false)


    override fun initViews(rootView: View) {
        super.initViews(rootView)
        recyclerView = rootView.findViewById(com.sollano.zwys.R.id.recycler)
        loadingView = rootView.findViewById(com.sollano.zwys.R.id.loadingView)
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        if (savedInstanceState != null) {
            // Restoring the list saved under "data" and the pages it holds lets a recreated
            // fragment skip the network request and page on from there.
            listResponse = savedInstanceState.getParcelable("data")
            page = savedInstanceState.getInt("page", page)
        }

        initRecycler()

        // Read before doHttpGetList runs, because each request sends genreId.
        genreId = arguments?.getInt("id") ?: -1
        // A restored bundle with a null list or null results is treated like a fresh start and
        // requests page 1.
        if (listResponse == null || listResponse!!.results == null) {
            loadingView.showLoading()
            doHttpGetList()
        } else {
            loadingView.hideLoading()
            setAdapter()
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("data", listResponse)
        outState.putInt("page", page)
    }

    override fun releaseViews() {
        super.releaseViews()
    }

    private fun initRecycler() {
        // Two columns, scrolling vertically.
        val mLayoutManager = GridLayoutManager(activity as Context, 2, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<FRecyclerView>(R.id.recycler).layoutManager = mLayoutManager
        //添加分割线
        val rect = Rect()
        rect.left = resources.getDimensionPixelSize(R.dimen.d_3)
        val itemDecoration = DivideCategoryItemDecoration(rect)
        requireView().findViewById<FRecyclerView>(R.id.recycler).addItemDecoration(itemDecoration)
        requireView().findViewById<FRecyclerView>(R.id.recycler).setHasFixedSize(true)

        requireView().findViewById<FRecyclerView>(R.id.recycler).setOnScrollLastListener(object : FRecyclerView.OnScrollLastListener {
            override fun onScrollLast(endPos: Int) {
                //加载更多
                if (!loadingMore && listResponse!!.count!! > page * pageSize) {
                    loadingMore = true
                    page++
                    doHttpGetList()
                }

            }
        })
    }

    private fun doHttpGetList() {
        // This fresh object only issues the request, and the loaded data arrives as t in the
        // callback.
        val listResponse = CategoryListResponse()

        listResponse.doHttpGetCategory(genreId, page, pageSize, object : CallBackListener<CategoryListResponse> {
            override fun onSuccess(t: CategoryListResponse) {
                // Once the fragment is detached, the result is dropped and no view is touched.
                if (!isAdded) return

                loadingView.hideLoading()

                if (t.results == null) {
                    if (page == 1) {//出错了显示重试视图
                        showCategoryError()
                    } else {//加载更多失败
                        gridAdapter?.setFooterStatus(true)
                    }

                } else {

                    // An existing adapter or list means this is a later page, so its items are
                    // appended.
                    if (gridAdapter != null || this@RecommendListFragment.listResponse?.results != null) {//加载更多
                        // The old size is taken before addAll so the inserted range starts right
                        // after it: 24 items plus 6 new ones gives notifyItemRangeInserted(24, 6).
                        val startIndex = this@RecommendListFragment.listResponse!!.results!!.size
                        val itemCount = t.results!!.size
                        this@RecommendListFragment.listResponse!!.results!!.addAll(t.results!!)
                        gridAdapter?.notifyItemRangeInserted(startIndex, itemCount)
                        // Reset only on success, which lets scrolling trigger the next page again.
                        loadingMore = false

                        // When the loaded pages cover the total count, the footer is removed
                        // because nothing is left to load.
                        if (this@RecommendListFragment.listResponse!!.count!! <= page * pageSize)
                            gridAdapter?.removeFooterView()

                    } else {
                        // For the first page the response itself becomes the held list.
                        this@RecommendListFragment.listResponse = t
                        setAdapter()
                    }
                }
            }

            override fun onFailed(e: Throwable?) {
                if (!isAdded) return

                loadingView.hideLoading()
                if (page == 1) {//出错了显示重试视图
                    showCategoryError()
                } else {//加载更多失败
                    gridAdapter?.setFooterStatus(true)
                }
            }
        })
    }

    private fun setAdapter() {
        if (isFragmentActive()) {
            if (listResponse == null || listResponse!!.results == null) {
                // With no data the next request starts over from page 1.
                page = 1
                showCategoryError()
                return
            }

            // The adapter is given the same results list that later pages are appended to, so its
            // notify calls see the new items.
            gridAdapter = CategoryAdapter(activity!!, listResponse!!.results!!)

            //加载更多footertView
            if (listResponse!!.count!! > page * pageSize) {
                val footerView = getFooterView()
                gridAdapter?.addFooterView(footerView)
            }

            gridAdapter?.setOnItemClickListener(object : CategoryAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    //前往视频
                    val intent = Intent(activity as Context, VideoDetailActivity::class.java)
                    // The position indexes the shared results list and passes that item's id to
                    // the detail screen.
                    intent.putExtra(Constants.INTENT_KEY_TO_VIDEODETAIL, listResponse!!.results!![position].id)
                    startActivity(intent)
                }
            })

            // The adapter is attached only after a 300 ms delay.
            recyclerView.postDelayed(object : Runnable {
                override fun run() {
                    recyclerView.adapter = gridAdapter
                }

            }, 300)
        }
    }

    //加载更多时footertView
    private fun getFooterView(): View {
        val footerView = LayoutInflater.from(activity as Context).inflate(R.layout.view_footer, null)
        footerView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.d_40)) //设置宽和高
        footerView.findViewById<View>(R.id.tv_footer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The footer is put back into its loading state, then the request is made 1.5 s
                // later. page is not incremented here, so the failed page is requested again.
                gridAdapter?.setFooterStatus(false)
                recyclerView.postDelayed(object : Runnable {
                    override fun run() {
                        doHttpGetList()
                    }
                }, 1500)
            }
        })

        return footerView

    }

    //信息列表出错后显示重试视图
    private fun showCategoryError() {
        val hintStr = getString(R.string.error_category_list_failed)
        val confirmStr = getString(R.string.btn_try)
        val clickListener = View.OnClickListener {
            // A click shows loading first, and after one second the list request is made again
            // with the current page.
            loadingView.showLoading()
            //点击重试后显示加载视图，延时后重新请求并隐藏错误视图
            loadingView.postDelayed(object : Runnable {
                override fun run() {
                    if (!isAdded) return

                    doHttpGetList()
                    // The error view is hidden only after the new request has started. If the
                    // fragment is gone by then, neither step runs.
                    loadingView.hideErrorStatus()
                }

            }, 1000)

        }
        loadingView.showErrorStatus(hintStr, confirmStr, clickListener)
    }

    private fun showGenreErrorStatus() {
        val hintStr = getString(R.string.error_category_failed)
        val confirmStr = getString(R.string.btn_confirm)
        val clickListener = View.OnClickListener {

        }
        loadingView.showErrorStatus(hintStr, confirmStr, clickListener)
    }
}
