/*
 * Shows video clip categories as tabs over a ViewPager. The list is fetched only after init has
 * run and while the fragment is visible to the user. Both init and setUserVisibleHint route
 * through delayExecute, which checks the two flags. A successful response builds one child
 * fragment and one tab title per item. A failed or unsuccessful response shows an error status
 * with a retry action. Losing visibility or destroying the view releases every Jzvd player, and
 * onDestroyView resets the flags so a new view loads again.
 */
package com.sollano.uu.fragment

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.jzvd.Jzvd
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.response.VideoClipResponse
import com.sollano.uu.R
import com.sollano.uu.adapter.VideoClipFragmentAdapter
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.widget.LoadingStatusView

class VideoClipsFragment1 : BaseFragment(){
    /**
     * Set in init and cleared in onDestroyView; it keeps delayExecute from touching the lateinit
     * views before initViews has assigned them.
     */
    private var isInitLife: Boolean = false
    private var isVisibleToUser: Boolean = false
    private lateinit var loadingView: LoadingStatusView
    private lateinit var viewpager: ViewPager
    private lateinit var tabLayout: TabLayout
    override fun inflateContentView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(R.layout.fragment_video_clips, container, false)
    }

    override fun initViews(rootView: View) {
        super.initViews(rootView)
        // These ids are looked up through com.sollano.zwys.R, not this module's R.
        loadingView = rootView.findViewById(com.sollano.zwys.R.id.loadingView)
        viewpager = rootView.findViewById(com.sollano.zwys.R.id.viewpager)
        tabLayout = rootView.findViewById(com.sollano.zwys.R.id.tabLayout)
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        isInitLife = true
        delayExecute()
    }

    /**
     * A pager can call this before init, so delayExecute relies on isInitLife to skip the fetch
     * until the views exist.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        if(!isVisibleToUser)
            Jzvd.releaseAllVideos()
        delayExecute()
    }
    /**
     * 延时执行
     */
    override fun delayExecute() {
        if (!isInitLife || !isVisibleToUser) {
            return
        }
        // A null adapter means nothing has loaded yet; after one successful load, becoming visible
        // again does not fetch a second time.
        if (viewpager.adapter == null && isFragmentActive() && isVisibleToUser) {
            doHttpGetVideoClip()
        }
    }

    private fun doHttpGetVideoClip() {
        loadingView.showLoading()
        VideoClipResponse.doHttp(604800,object : CallBackListener<VideoClipResponse>{
            override fun onSuccess(t: VideoClipResponse) {
                if (!isFragmentActive()) {
                    return
                }
                loadingView.hideLoading()
                // Both the success flag and non-null data are needed; anything else shows the same
                // retry status as a network failure.
                if (t.success && t.data != null) {
                    // The pager setup is deferred to the view's message queue, so the fragment is
                    // checked again when the runnable runs.
                    loadingView?.post {
                        if (loadingView != null && isFragmentActive()) {
                            initViewPager(t)
                        }
                    }
                } else {
                    loadingView.showErrorStatus(
                        getString(R.string.error_category_failed),
                        getString(R.string.btn_retry),
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                doHttpGetVideoClip()
                            }
                        })
                }
            }

            override fun onFailed(e: Throwable?) {
                if (!isFragmentActive()) {
                    return
                }
                loadingView.hideLoading()
                loadingView.showErrorStatus(
                    getString(R.string.error_category_failed),
                    getString(R.string.btn_retry),
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            doHttpGetVideoClip()
                        }
                    })
            }
        })
    }

    /**
     * With a null bean or data both lists are empty, yet an adapter is still set, so delayExecute
     * will not fetch again; for three items it builds three pages and three tabs in list order.
     */
    private fun initViewPager(bean: VideoClipResponse?) {
        val list = bean?.data
        val fmList: ArrayList<BaseFragment> =
            ArrayList(if (list?.size != null) list.size else 0)
        val titles: ArrayList<String> =
            ArrayList(if (list?.size != null) list.size else 0)
        list?.forEach {
            val videoClipItemFragment = VideoClipItemFragment1()
            val bundle = Bundle()
            // Each child gets its item's name under "value" plus the item's vimeo_id and
            // vimeo_token under their own keys.
            bundle.putSerializable(
                "value",
                it.name
            )
            bundle.putSerializable(
                "vimeo_id",
                it.vimeo_id
            )
            bundle.putSerializable(
                "vimeo_token",
                it.vimeo_token
            )
            videoClipItemFragment.arguments = bundle
            fmList.add(videoClipItemFragment)
            titles.add(it.name)
        }
        val videoClipFragmentAdapter = VideoClipFragmentAdapter(
            childFragmentManager, titles, fmList
        )
        viewpager.adapter = videoClipFragmentAdapter
        // TabLayout rebuilds its tabs from the pager adapter's page titles, so tab order follows
        // the titles list.
        tabLayout.setupWithViewPager(viewpager)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isInitLife = false
        isVisibleToUser = false
        // Detaches the child pages from the pager that belongs to the destroyed view, and any
        // playing video is then released.
        viewpager.adapter = null
        Jzvd.releaseAllVideos()

    }
}
