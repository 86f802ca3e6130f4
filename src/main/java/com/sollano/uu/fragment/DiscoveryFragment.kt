/*
 * A search screen that builds its result list, hot searches and stored history only once both the
 * view is ready and the page is visible. Typed text goes through a text watcher that records the
 * latest key and schedules a delayed check. Only when the delayed key still equals the latest one
 * does it cancel the previous request, reset paging and fetch page 1. Later pages are fetched and
 * appended when the list scrolls to its end while the server's total exceeds the pages already
 * loaded. Tapping a result stores it as history and opens the detail screen. Cancel clears the
 * text, the paging state and the pending request, and shows history again.
 */
package com.sollano.uu.fragment

import android.animation.Animator
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.sollano.basetools.db.HistorySearch
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.HotSearchApi
import com.sollano.retrofitutils.api.SearchApi
import com.sollano.retrofitutils.response.HotSearchListResponse
import com.sollano.retrofitutils.response.SearchListResponse
import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.uu.R
import com.sollano.uu.VideoDetailActivity
import com.sollano.uu.adapter.SearchResultAdapter
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.db.HistorySearchKeyDBManager
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.LogCat
import com.sollano.uu.widget.FRecyclerView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_discovery.*

import java.util.concurrent.TimeUnit

class DiscoveryFragment : BaseFragment() {
    private var textWatcher: MyTextWatcher? = null
    /**
     * Latest non-empty key typed. Delayed emissions compare against it and doHttpSearch sends it;
     * it is set to null on cancel, which turns both into no-ops.
     */
    private var oldSearchKey: String? = null
    private var searchList: ArrayList<VideoInfoResponse>? = null
    /**
     * Both this and isVisibleToUser must be true before delayExecute does any work; onDestroyView
     * resets both, so a recreated view waits again.
     */
    private var isInitLayout: Boolean = false
    private var isVisibleToUser: Boolean = false
    private var hotSearchList: ArrayList<VideoInfoResponse>? = null
    private var historySearchList: ArrayList<HistorySearch>? = null
    /**
     * One-based page index, reset to 1 for each new key and on cancel.
     */
    private var page = 1
    // Set while a later page is requested or has failed, as in CategoryActivity.
    private var loadingMore = false
    private val pageSize = 20
    /**
     * Total reported by the server, stored only when a fresh adapter is built, and compared with
     * page * pageSize to decide whether more pages exist.
     */
    private var allCount = 0
    /**
     * Null means the next successful response takes the first-page branch and builds a new
     * adapter.
     */
    private var searchResultAdapter: SearchResultAdapter? = null


    override fun inflateView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(R.layout.fragment_discovery, container, false)
    }


    /**
     * Whichever of this and setUserVisibleHint runs second finds both flags true and does the
     * setup.
     */
    override fun setupContent() {
        super.setupContent()
        isInitLayout = true
        delayExecute()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        if (isVisibleToUser) {
            delayExecute()
        }
    }


    /**
     * Runs every time the page becomes visible again, so hot searches are refetched and history is
     * reread each time. The post defers the button state check until the text field has been laid
     * out.
     */
    override fun delayExecute() {
        super.delayExecute()
        if (isVisibleToUser && isInitLayout) {
            initSearchResultRecyclerView()
            this.etSearch?.post {
                if (isFragmentActive()) {
                    animSearchX(this.etSearch.text.toString().isNullOrEmpty())
                }
            }
            // Returning true consumes every touch on the result layout, so those touches go no
            // further.
            layout_search_result.setOnTouchListener { v, event -> true }
            this.etSearch.requestFocus()
            this.etSearch.requestFocusFromTouch()
            doHttpHotSearch()
            initHistory()
        }
    }

    /**
     * Detaches listeners and drops the adapter so nothing holds the destroyed views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        this.etSearch?.removeTextChangedListener(textWatcher)
        textWatcher = null
        recyclerSearch.setOnScrollLastListener(null)
        isInitLayout = false
        isVisibleToUser = false
        searchResultAdapter?.removeFooterView()
        searchResultAdapter?.setOnItemClickListener(null)
        searchResultAdapter = null

    }

    override fun initListeners() {
        super.initListeners()
        btn_cancel.setOnClickListener {
            // The cast selects the setText overload. The empty text makes afterTextChanged return
            // early, so hideSearchResultView performs the reset.
            this.etSearch.setText(null as CharSequence?)
            hideSearchResultView()
        }
        // A single watcher instance is created and reused, so the one removed in onDestroyView is
        // the same one added here.
        if (textWatcher == null) textWatcher = MyTextWatcher()
        this.etSearch.addTextChangedListener(textWatcher)
    }


    /**
     * Does nothing when no history is stored, so an existing history child keeps its previous
     * list. commitNow attaches the child at once, so the next call finds it by tag and only
     * refreshes it.
     */
    private fun initHistory() {
        historySearchList = HistorySearchKeyDBManager.queryAll()
        if (null != historySearchList && historySearchList!!.size > 0) {
            var fragment = childFragmentManager.findFragmentByTag("history")
            //没有的时候新建一个
            if (fragment == null) {
                fragment = HistorySearchKeyFragment()
                fragment.historyList = historySearchList
                val fragTrans = childFragmentManager.beginTransaction()
                fragTrans.add(R.id.layout_history_search, fragment, "history")
                fragTrans.commitNowAllowingStateLoss()
            } else {
                (fragment as HistorySearchKeyFragment).notifyAdapter(historySearchList)
            }
        }
    }


    private fun initSearchResultRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        recyclerSearch.layoutManager = linearLayoutManager
        recyclerSearch.setHasFixedSize(true)
        recyclerSearch.setOnScrollLastListener(object : FRecyclerView.OnScrollLastListener {
            override fun onScrollLast(endPos: Int) {
                // Example with allCount 45: page 1 gives 45 > 20, so page 2 is requested; page 2
                // gives 45 > 40, so page 3; page 3 gives 45 > 60, which is false, so it stops.
                // loadingMore blocks repeat triggers until the appended page arrives.
                if(!loadingMore && allCount > page * pageSize) {
                    loadingMore = true
                    ++page
                    doHttpSearch()
                }
            }
        })
    }

    /**
     * true hides the button and false shows it. It returns early when alpha is already 0 or 1
     * respectively.
     */
    private fun animSearchX(isHideXAnim: Boolean) {
        if (isHideXAnim) {
            if (btn_cancel.alpha == 0f) {
                return
            }
        } else {
            if (btn_cancel.alpha == 1f) {
                return
            }
        }
        val startRotate = if (isHideXAnim) {
            0f
        } else {
            90f
        }

        val startAlpha = if (isHideXAnim) {
            0f
        } else {
            1f
        }
        // Rotates to 0 degrees when hiding and 90 when showing, fading toward 0.8 over 500 ms;
        // onAnimationEnd then sets alpha to exactly 0 or 1.
        btn_cancel.animate().rotation(startRotate).alpha(0.8f).setDuration(500)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        btn_cancel?.alpha = startAlpha
                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationStart(animation: Animator?) {

                    }

                }).start()
    }

    private fun delaySearchKey(searchKey: String) {
        // Emits the key on the main thread 500 ms later. Example: typing "a" at 0 ms and "b" at
        // 200 ms; at 500 ms "a" arrives while oldSearchKey is "ab", so it is dropped, and at 700
        // ms "ab" runs the search.
        Observable.just(searchKey).delay(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<String> {
                    override fun accept(t: String?) {
                        // Every keystroke schedules its own delayed emission, so only the one
                        // whose key still matches the latest typed key runs the search; older ones
                        // stop here, and can arrive after it, so only that one cancels the
                        // in-flight request.
                        if(!t.equals(oldSearchKey)) return
                        // Nulling the adapter and list makes the success handler rebuild the list
                        // from page 1 instead of appending to the old key's results.
                        SearchApi.cancel()
                        page = 1
                        loadingMore = false
                        searchResultAdapter = null
                        searchList?.clear()
                        searchList = null
                        doHttpSearch()
                    }
                })
    }

    /**
     * After oldSearchKey is null, pending delayed keys fail the equality check and doHttpSearch
     * returns immediately.
     */
    private fun hideSearchResultView() {
        animSearchX(true)
        oldSearchKey = null
        page = 1
        loadingMore = false
        searchResultAdapter = null
        searchList?.clear()
        searchList = null
        SearchApi.cancel()
        this.layout_search_result.visibility = View.GONE
        this.recyclerSearch.visibility = View.GONE
        this.loadingView.hideErrorStatus()
        this.loadingView.hideLoading()
        initHistory()
    }

    /**
     * Ignores empty text and repeats of the current key; any other key shows the cancel button and
     * schedules a delayed search.
     */
    private inner class MyTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (!isFragmentActive()) return
            val searchKey = s?.toString()
            if (TextUtils.isEmpty(searchKey)) return
            if (!TextUtils.isEmpty(oldSearchKey)) {
                if (oldSearchKey.equals(searchKey)) return
            }
            oldSearchKey = searchKey
            if (TextUtils.isEmpty(oldSearchKey)) {
                hideSearchResultView()
            } else {
                animSearchX(false)
                delaySearchKey(searchKey!!)
            }
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

    }

    /**
     * Hides the loading view on both success and failure. Null or empty results leave the hot
     * search child as it was.
     */
    private fun doHttpHotSearch() {


        HotSearchApi.doHttpGetHotSearch(object : CallBackListener<HotSearchListResponse> {
            override fun onSuccess(t: HotSearchListResponse) {
                if (!isFragmentActive()) return
                loadingView.hideLoading()
                if (!isAdded) return
                if (t.results != null && t.results!!.size > 0) {
                    // take() may hand back a read-only list, so copy into an ArrayList
                    hotSearchList = ArrayList(t.results!!.take(10))
                    initHotSearchFragment()
                }
            }

            override fun onFailed(e: Throwable?) {
                if (!isFragmentActive()) return
                loadingView?.hideLoading()
            }

        })


    }

    /**
     * Adds the child once under the tag "hot"; later calls only hand the new list to the existing
     * child.
     */
    private fun initHotSearchFragment() {
        var fragment = childFragmentManager.findFragmentByTag("hot")
        //没有的时候新建一个
        if (fragment == null) {
            fragment = HotSearchFragment()
            fragment.hotSearchList = hotSearchList
            val fragTrans = childFragmentManager.beginTransaction()
            fragTrans.add(R.id.layout_hot_search, fragment, "hot")
            fragTrans.commitNowAllowingStateLoss()
        } else {
            (fragment as HotSearchFragment).hotSearchList = hotSearchList
        }
    }


    /**
     * Builds a full-width footer row 40 dp high. Tapping it sets footer status false and, after
     * 1.5 s, requests the current page again without changing page.
     */
    private fun getFooterView(): View {
        val footerView: View = LayoutInflater.from(this.context).inflate(R.layout.view_footer, null)
        footerView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.d_40))
        val tvFooter = footerView.findViewById<View>(R.id.tv_footer)
        tvFooter.setOnClickListener {
            searchResultAdapter?.setFooterStatus(false)
            loadingView.postDelayed({ doHttpSearch() }, 1500)
        }
        return footerView
    }


    /**
     * Needs a non-empty key and an active fragment. Page 1 shows the full loading view and hides
     * the list, while later pages leave the list on screen.
     */
    private fun doHttpSearch() {
        if (TextUtils.isEmpty(oldSearchKey)) {
            return
        }
        if (!isFragmentActive()) return
        if (layout_search_result.visibility != View.VISIBLE) {
            layout_search_result.visibility = View.VISIBLE
        }
        if(page == 1) {
            loadingView.showLoading()
            recyclerSearch.visibility = View.GONE
        }
        SearchApi.doHttpGetSearch(oldSearchKey!!, page, pageSize, object : CallBackListener<SearchListResponse> {
            override fun onSuccess(t: SearchListResponse) {
                if (!isAdded) return
                loadingView.hideLoading()
                // Null results: page 1 shows an error whose retry repeats the same page; later
                // pages only set footer status true.
                if (t.results == null) {
                    if(page == 1) {
                        recyclerSearch.visibility = View.GONE
                        loadingView.showErrorStatus(getString(R.string.error_search_failed),
                            getString(R.string.btn_try),
                            R.drawable.ic_search_no_result,
                            View.OnClickListener {
                                doHttpSearch()
                                loadingView.hideErrorStatus()
                            })
                    }else {
                        searchResultAdapter?.setFooterStatus(true)
                    }
                } else if (t.results != null && t.results!!.size == 0) {
                    if(page == 1) {
                        loadingView.showEmptyStatus(getString(R.string.error_search_empty), R.drawable.ic_search_no_result)
                        recyclerSearch.visibility = View.GONE
                    }else {
                        searchResultAdapter?.setFooterStatus(true)
                    }
                } else {
                    recyclerSearch.visibility = View.VISIBLE
                    // Both are null only after a reset, so this branch handles the first page of a
                    // key. Example: count 45 > 20 adds a footer; count 15 adds none.
                    if (searchResultAdapter == null && searchList == null) {
                        allCount = t.count
                        searchList = t.results
                        searchResultAdapter = SearchResultAdapter(context!!, oldSearchKey, searchList!!)
                        if (t.count > page * pageSize) {
                            val footerView: View = getFooterView()
                            searchResultAdapter?.addFooterView(footerView)
                        }
                        recyclerSearch.adapter = searchResultAdapter
                        searchResultAdapter?.setOnItemClickListener(object : SearchResultAdapter.OnItemClickListener {
                            override fun onItemClick(view: View, position: Int) {
                                // Reads from searchList, which holds the adapter's items. It
                                // stores the id and both names as history before opening the
                                // detail screen with that id.
                                val videoInfo = searchList?.get(position) ?: return
                                val history = HistorySearch()
                                history.id = videoInfo.id!!
                                history.title = videoInfo.name
                                history.title_en = videoInfo.en_name
                                HistorySearchKeyDBManager.insert(history)
                                val intent = Intent(this@DiscoveryFragment.activity, VideoDetailActivity::class.java)
                                intent.putExtra(Constants.INTENT_KEY_TO_VIDEODETAIL, videoInfo.id)
                                startActivity(intent)
                            }

                        })
                    }else {
                        // Example: 20 items plus 20 new ones notifies an insertion at position 20
                        // with count 20. Clearing loadingMore allows the next scroll trigger, and
                        // the footer is removed once count <= page * pageSize, for instance 45 at
                        // page 3.
                        val lastSize = searchList!!.size
                        val insertSize = t.results!!.size
                        searchList?.addAll(t.results!!)
                        searchResultAdapter?.notifyItemRangeInserted(lastSize, insertSize)
                        loadingMore = false
                        if (t.count <= page * pageSize) {
                            searchResultAdapter?.removeFooterView()
                        }
                    }
                }
            }

            // Shows the error view and hides the list on any page; its retry repeats the current
            // page.
            override fun onFailed(e: Throwable?) {
                LogCat.e("onFailed....")
                if (!isAdded) return
                loadingView.showErrorStatus(getString(R.string.error_search_failed),
                    getString(R.string.btn_try),
                    R.drawable.ic_search_no_result,
                    View.OnClickListener {
                        doHttpSearch()
                        loadingView.hideErrorStatus()
                    })
                recyclerSearch.visibility = View.GONE
            }
        })
    }

}
