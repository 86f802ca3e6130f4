/*
 * Loads home data once and turns it into one tabbed page per genre, plus buttons that open history
 * or switch to the search tab. Both init and setUserVisibleHint set a flag and then call
 * delayExecute, so the request only goes out once the fragment is initialized, visible and active,
 * and its view pager still has no adapter. The response is cached in homeResponse, so when the
 * view is recreated the pages are rebuilt without a new request. On success the ad settings are
 * stored and HomePresenter.doHttpAction runs before the pager is filled.
 */
package com.sollano.uu.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.response.HomeResponse
import com.sollano.uu.admob.AdUtils
import com.sollano.uu.HistoryActivity
import com.sollano.uu.R
import com.sollano.uu.UserActivity
import com.sollano.uu.adapter.HomeFragmentAdapter
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.db.UserDBManager
import com.sollano.uu.mvp.presenter.HomePresenter
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.SPHelper
import com.sollano.uu.widget.BottomTabViewPager
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment1 : BaseFragment() {

    // Set in init and cleared in onDestroyView; together with isVisibleToUser it keeps loading
    // from starting before views exist or while the fragment is hidden.
    private var isInitLife = false
    private var isVisibleToUser = false

    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?
    ): View? {
        return inflater?.inflate(R.layout.fragment_home, container, false)
    }


    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        isInitLife = true
        delayExecute()
    }

    override fun initViews() {
        super.initViews()
        btn_history.setOnClickListener {
                intentToHistory()
        }
        btn_search.setOnClickListener {
            changeToSearch()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        delayExecute()
    }

    override fun delayExecute() {

        // A non-null adapter means the pages were already built for this view, so repeated
        // visibility changes don't reload.
        if (isInitLife && isVisibleToUser && viewpager.adapter == null && isFragmentActive() && isVisibleToUser) {
            doHttpHomeData()
        }
    }

    private var homeResponse: HomeResponse? = null

    private fun doHttpHomeData() {


        // Cached path: after the view is recreated the adapter is null again but homeResponse
        // survives, so pages come from the stored genres with no request.
        if (null != homeResponse && homeResponse?.genres != null) {
            hideLoading()
            // Posting defers page building to a later pass of the UI thread's queue; the checks
            // inside matter because the view may be gone by the time the runnable runs.
            appbar?.post {
                if (appbar != null && isFragmentActive()) {
                    initHomePage()
                }
            }
        } else {
            showLoading()
            HomeResponse().doHttpGetHomeData(object : CallBackListener<HomeResponse> {
                override fun onSuccess(response: HomeResponse) {
                    // The callback can arrive after the fragment is detached or the activity is
                    // finishing; returning early avoids touching views then.
                    if (!isAdded || activity == null) {
                        return
                    }
                    if (activity != null && activity!!.isFinishing) {
                        return
                    }

                    hideLoading()
                    // A response without genres is handled like a failure, and its retry button
                    // calls doHttpHomeData again.
                    if (response.genres == null) {
                        loadingView.showErrorStatus(
                            "网络链接失败，请您刷新重试！", "刷新重试",
                            R.drawable.ic_net_error, View.OnClickListener { doHttpHomeData() })
                    } else {

                        SPHelper(context?.applicationContext).apply {
                            // A missing config stores false and 0, so no ad settings means ads
                            // off.
                            setBoolean(AdUtils.SP_AD, response.config?.has_ad ?: false)
                            setInt(AdUtils.SP_AD_DURATION, response.config?.ad_duration ?: 0)
                        }
                        homeResponse = response
                        HomePresenter.doHttpAction(context!!.applicationContext)
                        appbar?.post {
                            if (appbar != null && isFragmentActive()) {
                                initHomePage()
                            }
                        }
                    }
                }

                override fun onFailed(throwable: Throwable?) {
                    if (!isAdded || activity == null) {
                        return
                    }
                    if (activity != null && activity!!.isFinishing) {
                        return
                    }

                    hideLoading()
                    loadingView.showErrorStatus(
                        "网络链接失败，请您刷新重试！", "刷新重试",
                        R.drawable.ic_net_error, View.OnClickListener { doHttpHomeData() })
                }
            })
        }
    }

    private fun initHomePage() {
        // With no genres it returns before setting an adapter, so a later delayExecute can try
        // again.
        val fragmentList = initFragment() ?: return

        //标题
        val titleList = ArrayList<String>()
        // Null names become empty titles, so titles stay matched index for index with
        // fragmentList.
        homeResponse?.genres?.forEach { genresResponse ->
            titleList.add(genresResponse.name ?: "")
        }


        //显示列表
        val adapter = HomeFragmentAdapter(childFragmentManager, titleList, fragmentList)
        viewpager.adapter = adapter
        tabLayout.setupWithViewPager(viewpager)
    }

    private fun initFragment(): ArrayList<BaseFragment>? {
        val fragmentList = homeResponse?.genres?.let {
            val fragmentList = ArrayList<BaseFragment>()
            for (i in it.indices) {
                val homeFragment = HomePageFragment1()
                val bundle = Bundle()
                // Each page receives its own genre under the "genres" key.
                bundle.putParcelable("genres", it[i])
                homeFragment.arguments = bundle
                fragmentList.add(homeFragment)
            }
            fragmentList
        }
        return fragmentList
    }

    private fun intentToHistory() {
        val userInfo = UserDBManager.query()
        // With no stored user or an empty token, the user is alerted and sent to UserActivity in
        // login mode, with a flag asking it to go on to history after login.
        if (userInfo == null || TextUtils.isEmpty(userInfo.token)) {
            AlertUtils.alert(context!!, getString(R.string.history_login))

            val intent = Intent(activity, UserActivity::class.java)
            intent.putExtra(Constants.INTENT_KEY_TO_USER, Constants.USER_TPYE_LOGIN)
            intent.putExtra(
                Constants.INTENT_KEY_TO_AFTER_LOGIN,
                Constants.LOGIN_AFTER_TO_HISTORY
            )
            startActivity(intent)
        } else {
            val intent = Intent(activity, HistoryActivity::class.java)
            startActivity(intent)
        }
    }

    private fun changeToSearch() {
        if (!isAdded || activity == null) {
            return
        }
        val vPage = activity?.findViewById<BottomTabViewPager>(R.id.viewPager)
        // Switches the host activity's bottom pager to index 2; if no view with that id exists,
        // nothing happens.
        vPage?.currentItem = 2
    }

    private fun showLoading() {
        loadingView.showLoading()
    }


    private fun hideLoading() {
        loadingView.hideLoading()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing both flags means a recreated view must pass init and become visible again
        // before loading.
        isInitLife = false
        isVisibleToUser = false

    }
}
