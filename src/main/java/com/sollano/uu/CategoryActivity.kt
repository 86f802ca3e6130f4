/*
 * Shows one genre's items in a two-column grid and loads them a page at a time, using the genre id
 * and title passed in the intent. onCreate sets up the toolbar and list, then requests page 1.
 * Later pages are requested by the list-end listener, and the footer view retries a failed page.
 * Every request goes through doHttpGetList, whose callback keeps the first response in
 * listResponse and appends each later page to that same results list. Each step reads the shared
 * page counter and the loadingMore flag, so the page number must move before the request is made.
 */
package com.sollano.uu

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
import com.sollano.uu.adapter.CategoryAdapter
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.DivideCategoryItemDecoration
import com.sollano.uu.widget.FRecyclerView

import kotlinx.android.synthetic.main.activity_category.*

class CategoryActivity : BaseActivity() {
    override fun getLayoutResId() = R.layout.activity_category

    // One-based page number, sent with each request and used with pageSize to check whether the
    // server count has more items left.
    private var page = 1
    private val pageSize = 24
    // Set while a later page is requested or has failed, and cleared once it is appended, so the
    // list end asks for no further page before then; the footer retries the same page.
    private var loadingMore = false

    // Stays null until the first non-null results arrive, and its being null tells the callback to
    // build the list rather than append to it.
    private var gridAdapter: CategoryAdapter? = null
    private val categoryList = CategoryListResponse()
    private var listResponse: CategoryListResponse? = null

    // The missing-extra default of -1 makes onCreate show the error screen and return before any
    // view setup or request.
    private var genreId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        genreId = intent.getIntExtra("id",-1)
        if (genreId < 0) {
            showGenreErrorStatus()
            return
        }

        initToolbar()
        initRecycler()

        loadingView.showLoading()
        doHttpGetList()
    }

    /**
     * 初始化ToolBar
     */
    private fun initToolbar() {
        toolbar.setDisplayHomeAsUpEnabled(true)
        val title = intent.getStringExtra("title")
        toolbar.setTitle(title)
    }

    /**
     * 初始化列表
     */
    private fun initRecycler() {
        val layoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
        recyclerCategory.layoutManager = layoutManager

        // Only the left inset is set; the other sides keep the zero that Rect starts with.
        val dividerRect = Rect()
        dividerRect.left = resources.getDimensionPixelSize(R.dimen.d_3)
        val itemDecoration = DivideCategoryItemDecoration(dividerRect)
        recyclerCategory.addItemDecoration(itemDecoration)
        recyclerCategory.setHasFixedSize(true)

        recyclerCategory.setOnScrollLastListener(object :
            FRecyclerView.OnScrollLastListener {
            override fun onScrollLast(endPos: Int) {
                // With count 50, pages 1 and 2 pass the check (50 > 24, 50 > 48) and page 3 stops
                // it (50 > 72 is false). The counter moves up before the request so the callback
                // knows which page came back.
                if (!loadingMore && listResponse?.count!! > page * pageSize) {
                    loadingMore = true
                    page++

                    doHttpGetList()
                }
            }
        })
    }

    /**
     * 显示无法展示分类信息的错误界面
     */
    private fun showGenreErrorStatus() {
        loadingView.showErrorStatus(getString(R.string.error_category_failed),
            getString(R.string.btn_confirm), object : View.OnClickListener {
                override fun onClick(v: View) {
                    onBackPressed()
                }
            })
    }

    /**
     * 获取列表信息
     */
    private fun doHttpGetList() {
        categoryList.doHttpGetCategory(
            genreId, page, pageSize,
            object : CallBackListener<CategoryListResponse> {
                override fun onSuccess(t: CategoryListResponse) {
                    // The response can arrive after the activity has started finishing, so views
                    // are not touched then.
                    if (isFinishing) {
                        return
                    }

                    loadingView.hideLoading()

                    // Null results on page 1 replace the screen with the retryable error; on later
                    // pages only the footer status changes, and the list stays as it is.
                    if (t.results == null) {
                        if (page == 1) {
                            showCategoryError()
                        }else{
                            gridAdapter?.setFooterStatus(true)
                        }
                        return
                    }

                    // The first good response becomes the backing list itself, so the adapter and
                    // the item click lookup share the list that later pages add to.
                    if (gridAdapter == null && listResponse?.results == null) {
                        listResponse = t

                        gridAdapter = CategoryAdapter(this@CategoryActivity,
                            listResponse?.results!!)
                        // A footer is added only when the total exceeds the first page, so a genre
                        // of 24 or fewer items shows none.
                        if (listResponse?.count!! > page * pageSize) {
                            getFooterView()?.let {
                                gridAdapter?.addFooterView(it)
                            }
                        }
                        recyclerCategory.adapter = gridAdapter
                        gridAdapter?.setOnItemClickListener(object : CategoryAdapter.OnItemClickListener {
                            override fun onItemClick(view: View, position: Int) {
                                val intent = Intent(this@CategoryActivity,VideoDetailActivity::class.java)
                                // The click position is used directly as an index into results.
                                intent.putExtra(Constants.INTENT_KEY_TO_VIDEODETAIL, listResponse?.results!!.get(position).id)
                                this@CategoryActivity.startActivity(intent)
                            }
                        })
                        return
                    }

                    // Example: with 24 items held and 24 new ones, posStart is 24 and itemCount is
                    // 48, so 24 rows are reported as inserted starting at 24.
                    val posStart = listResponse?.results?.size!!
                    val itemCount = posStart + t.results!!.size
                    listResponse?.results?.addAll(t.results!!)
                    gridAdapter?.notifyItemRangeInserted(posStart, itemCount - posStart)
                    loadingMore = false

                    // With count 50, the footer stays after page 2 (50 <= 48 is false) and is
                    // removed after page 3 (50 <= 72).
                    if (listResponse?.count!! <= page * pageSize) {
                        gridAdapter?.removeFooterView()
                    }
                }

                override fun onFailed(t: Throwable?) {
                    if (isFinishing) {
                        return
                    }

                    loadingView.hideLoading()

                    // A failed first page has no list to fall back on, so the full error screen is
                    // shown; a later page keeps loadingMore set so only the footer can retry.
                    if (page == 1) {
                        showCategoryError()
                    }else{
                        gridAdapter?.setFooterStatus(true)
                        return
                    }
                }
            })
    }

    /**
     * 显示错误界面，点击可以重连
     */
    private fun showCategoryError() {
        loadingView.showErrorStatus(getString(R.string.error_category_list_failed),
            getString(R.string.btn_try), object : View.OnClickListener {
                override fun onClick(v: View) {
                    loadingView.showLoading()
                    // The request starts one second after the loading view appears, and the error
                    // status is hidden only then; the finishing check stops a delayed run after
                    // the user has left.
                    loadingView.postDelayed(object : Runnable {
                        override fun run() {
                            if (isFinishing) {
                                return
                            }

                            doHttpGetList()
                            loadingView.hideErrorStatus()
                        }
                    }, 1000)
                }
            })
    }

    /**
     * 获取页脚视图
     */
    private fun getFooterView(): View? {
        // It is inflated without a parent, so no layout params come from the XML root and they
        // have to be set below: full width, d_40 high.
        val view = LayoutInflater.from(this).inflate(R.layout.view_footer, null)
        val params = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.d_40))
        view.layoutParams = params

        val textView = view.findViewById<View>(R.id.tv_footer)
        textView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The footer status that the failure paths set to true is cleared first, and the
                // same page is requested again after 1.5 seconds.
                gridAdapter?.setFooterStatus(false)
                recyclerCategory.postDelayed(object : Runnable {
                    override fun run() {
                        doHttpGetList()
                    }
                }, 1500)
            }
        })
        return view
    }
}
