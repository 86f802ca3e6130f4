/*
 * Shows the videos of one Vimeo album, named by the fragment's vimeo_id and vimeo_token arguments,
 * in a paged list with a load-more footer and a share dialog. Loading starts only once init has
 * run and the fragment is visible to the user. The first response creates the adapter. Each later
 * page is fetched from the previous response's paging.next URL when the list is scrolled to its
 * end, and is appended to the same list. Any playing video is released when the page is hidden,
 * paused, or when its playing row scrolls away.
 */
package com.sollano.uu.fragment

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import cn.jzvd.JZMediaManager
import cn.jzvd.Jzvd
import cn.jzvd.JzvdMgr
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.VimeoVideoApi
import com.sollano.retrofitutils.response.VideoList
import com.sollano.uu.GlideApp
import com.sollano.uu.MainActivity
import com.sollano.uu.R
import com.sollano.uu.adapter.VideoClipsAdapter
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.tools.FacebookUtils
import com.sollano.uu.tools.LogCat
import com.sollano.uu.widget.FRecyclerView
import kotlinx.android.synthetic.main.fragment_video_clip_item.*

class VideoClipItemFragment1 : BaseFragment() {
    override fun onCreateContentView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(R.layout.fragment_video_clip_item, container, false)
    }

    // videoClipsAdapter and videoList stay null until the first non-empty response arrives; while
    // videoList is null, onSuccess treats any response as the first page.
    private var videoClipsAdapter: VideoClipsAdapter? = null
    private var videoList: VideoList? = null
    // Path of the next request: execute sets it to the page-1 URL, and onScrollLast replaces it
    // with the previous response's paging.next.
    private var listUrl: String? = null
    private val defaultPageSize = 15
    private var pageNum = 1
    private var perPage = defaultPageSize
    // Set in onScrollLast before a page request, and cleared only at the end of onSuccess once a
    // non-empty page has been handled; while it is true, scroll-end events start no new request.
    private var loadingMore = false
    private var onChildAttachStateListener: OnChildAttachStateListener? = null
    private var onScrollEndListener: OnScrollEndListener? = null
    /**
     * 分享
     */
    private var vimeoId: String? = null
    private var vimeoToken: String? = null
    private var shareDialog: AlertDialog? = null
    // isInitLife and isVisibleToUser are the two gates that delayExecute checks, and both must be
    // true before anything loads.
    private var isInitLife = false
    private var isVisibleToUser = false

    override fun init(savedInstanceState: Bundle?) {
        super.initView()
        initRecycler()
        isInitLife = true
        // init can run after the fragment is already visible, so delayExecute is tried here as
        // well as in setUserVisibleHint; whichever of the two comes second starts the load.
        delayExecute()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        delayExecute()

        // Hiding the page stops any playing video; exceptions from the player are printed and
        // ignored.
        if (!isVisibleToUser) {
            try{
                Jzvd.releaseAllVideos()
            }catch (e : Exception){
                e.printStackTrace()
            }
        }
    }

    override fun delayExecute() {
        if (!isInitLife || !isVisibleToUser) {
            return
        }
        // Only the first load goes through here: once recycler has an adapter, becoming visible
        // again does not refetch. After the 150 ms delay, activity and visibility are checked
        // again, so swiping away quickly cancels the load.
        if (recycler.adapter == null && isFragmentActive() && isVisibleToUser) {
            recycler.postDelayed({
                if (isFragmentActive() && isVisibleToUser) {
                    execute()
                }
            }, 150)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        context?.let { GlideApp.get(it).clearMemory() }
        // Clearing both flags and nulling videoList makes the next created view load again from
        // page 1, as a first load.
        isInitLife = false
        isVisibleToUser = false
        videoClipsAdapter?.setOnShareClickListener(null)
        videoClipsAdapter?.removeFooterView()
        videoClipsAdapter = null
        videoList = null
        if (recycler != null && onChildAttachStateListener != null) recycler.removeOnChildAttachStateChangeListener(onChildAttachStateListener!!)
        onChildAttachStateListener = null
        recycler.setOnScrollLastListener(null)
        onScrollEndListener = null
    }


    // The listeners are created once and reused if the view is rebuilt; onDestroyView detaches
    // them again.
    private fun initRecycler() {
        recycler.isShowAd = true
        recycler.layoutManager = LinearLayoutManager(context)
        if (onChildAttachStateListener == null) onChildAttachStateListener = OnChildAttachStateListener()
        recycler.addOnChildAttachStateChangeListener(onChildAttachStateListener!!)
        if (onScrollEndListener == null) onScrollEndListener = OnScrollEndListener()
        recycler.setOnScrollLastListener(onScrollEndListener!!)
    }

    private fun execute() {
        //请求网络
        vimeoId = arguments?.getString("vimeo_id")
        vimeoToken = arguments?.getString("vimeo_token")
        // If either argument is missing, the empty status is shown and no request is made.
        if (TextUtils.isEmpty(vimeoId) || TextUtils.isEmpty(vimeoToken)) {
            loadingView.showEmptyStatus("当前列表无搜索内容！")
            return
        }

        pageNum = 1
        perPage = defaultPageSize
        // For an album id of 42, this yields /me/albums/42/videos?page=1&per_page=15&sort=date&
        // followed by VimeoVideoApi.GET_FIELDS.
        listUrl = "/me/albums/${vimeoId}/videos?page=${pageNum}&per_page=${perPage}&sort=date&${VimeoVideoApi.GET_FIELDS}"
        loadingView.showLoading()
        doHttpVideoClips()
    }

    private fun initAdapter() {
        // Called only after onSuccess has rejected a null or empty data list, so the data list is
        // non-null here.
        videoClipsAdapter = VideoClipsAdapter(context!!, videoList?.data!!)
        // The footer is added only when more videos remain: a total of 40 with 15 loaded adds it,
        // while a total of 12 with 12 loaded does not.
        if ((videoList?.total ?: 0) > (videoList?.data?.size ?: 0)) {
            videoClipsAdapter?.addFooterView(getFooterView())
        } else {
            pageNum++
        }
        videoClipsAdapter?.setOnShareClickListener(object : VideoClipsAdapter.OnShareClickListener {
            override fun onShareClick(position: Int) {
                if (isFragmentActive()) {
                    // A null vimeoId becomes 0, a non-numeric one makes toInt throw, and the
                    // adapter position is passed on unchanged.
                    val url = FacebookUtils.getShareShortUrl(vimeoId?.toInt() ?: 0, 0, position, vimeoToken)
                    LogCat.e("onShareClick........url: $url")
                    showShareDialog(url)
                }
            }
        })
    }

    private fun doHttpVideoClips() {
        // listUrl and vimeoToken must both be set before this call. The retry paths reuse the
        // current listUrl, so a page that failed is requested again unchanged.
        VideoList().doHttpAlbum(listUrl!!, vimeoToken!!, object : CallBackListener<VideoList> {
            override fun onSuccess(t: VideoList) {
                if (!isFragmentActive()) {
                    return
                }
                loadingView.hideLoading()

                // An empty first page shows the error status with a retry button; an empty later
                // page only calls setFooterStatus(true) and keeps the list as it is.
                if (videoList == null && (t.data == null || t.data?.size == 0)) {
                    doError()
                    return
                }

                if (videoList != null && (t.data == null || t.data?.size == 0)) {
                    videoClipsAdapter?.setFooterStatus(true)
                    return
                }

                if (videoList == null) {
                    videoList = t
                    initAdapter()
                    // Once the adapter is set, delayExecute no longer schedules loads.
                    recycler.adapter = videoClipsAdapter
                } else {
                    //添加广告位
                    // Ad rows sit between videos, so adapter positions run ahead of data indices.
                    // The adapter counts its own ad rows: with 15 loaded videos there is 1 ad, so
                    // the new rows (videos and their ads) land from position 16, the footer's place.
                    val adNum = videoClipsAdapter!!.itemCount - 1 - videoList!!.data!!.size
                    val start = (videoList?.data?.size ?: 0) + adNum

                    videoList?.data?.addAll(t.data!!)
                    videoList?.paging = t.paging
                    // adNumNew is read after addAll, so the inserted count is the number of new
                    // videos plus the growth in ad rows. For example, 15 new videos with the ad
                    // count rising from 1 to 3 inserts 17 rows.
                    val adNumNew = videoClipsAdapter!!.itemCount - 1 - videoList!!.data!!.size
                    videoClipsAdapter?.notifyItemRangeInserted(start, t.data!!.size + adNumNew - adNum)
                    // When every video is loaded, the footer is removed.
                    if ((videoList?.total ?: 0) <= (videoList?.data?.size ?: 0)) videoClipsAdapter?.removeFooterView() else pageNum++
                }
                loadingMore = false
            }

            private fun doError() {
                // Retry shows the loading view and re-sends the same listUrl.
                loadingView.showErrorStatus(getString(R.string.error_category_list_failed), getString(R.string.btn_retry), View.OnClickListener {
                    loadingView.showLoading()
                    doHttpVideoClips()
                })
            }

            override fun onFailed(e: Throwable?) {
                // loadingView is checked because the view may already be gone when the callback
                // arrives.
                if (!isFragmentActive() || loadingView == null) {
                    return
                }
                loadingView.hideLoading()
                e?.printStackTrace()
                doError()
            }
        })
    }

    private fun getFooterView(): View {
        val footerView = LayoutInflater.from(context).inflate(R.layout.view_footer, null)
        footerView.layoutParams = RecyclerView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.d_40))
        footerView.findViewById<View>(R.id.tv_footer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The footer is switched with setFooterStatus(false), and the current listUrl is
                // requested again after 1.5 s. The isAdded and activity check skips the request if
                // the fragment has left in the meantime.
                videoClipsAdapter?.setFooterStatus(false)
                recycler.postDelayed({
                    if (isAdded && activity != null) {
                        doHttpVideoClips()
                    }
                }, 1500)
            }

        })
        return footerView
    }

    private fun showShareDialog(url: String) {
        // The dialog is built once and cached. Later calls take the else branch, which rebinds
        // both buttons so they use the url of the latest share.
        if (shareDialog == null && isFragmentActive()) {
            val shareView = LayoutInflater.from(context).inflate(R.layout.dialog_share, null)

            shareDialog = AlertDialog.Builder(context)
                    .setView(shareView)
                    .create()
            shareDialog?.setCanceledOnTouchOutside(true)
            shareDialog?.show()
            // The width is set after show(), from the activity's display width, so the dialog
            // spans the screen along the bottom edge; the activity must be non-null here, or the
            // !! throws.
            shareDialog?.window?.apply {
                setGravity(Gravity.BOTTOM)
                val display = activity?.windowManager?.defaultDisplay
                val params = shareDialog?.window?.attributes
                params?.width = display!!.width
                shareDialog?.window?.attributes = params
            }

            shareView.findViewById<LinearLayout>(R.id.ib_facebook).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showFacebookShare(url)
                    shareDialog?.dismiss()
                }

            })
            shareView.findViewById<LinearLayout>(R.id.ib_copy).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Copies the url to the clipboard as plain text with a null label, then shows
                    // a short notice and closes the dialog.
                    val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.primaryClip = ClipData.newPlainText(null, url)
                    AlertUtils.alert(context?.applicationContext, "已复制到粘贴板！")
                    shareDialog?.dismiss()
                }

            })

        } else {
            shareDialog?.findViewById<LinearLayout>(R.id.ib_facebook)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showFacebookShare(url)
                    shareDialog?.dismiss()
                }

            })
            shareDialog?.findViewById<LinearLayout>(R.id.ib_copy)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.primaryClip = ClipData.newPlainText(null, url)
                    AlertUtils.alert(context?.applicationContext, "已复制到粘贴板！")
                    shareDialog?.dismiss()
                }

            })
            shareDialog?.show()
        }

    }

    /**
     * 分享
     */
    private fun showFacebookShare(url: String?) {
        // Requires the hosting activity to be MainActivity, or the cast throws.
        val callbackManager = (activity as MainActivity).callbackManager
        FacebookUtils.showFacebookDialog(activity, callbackManager, url)
    }

    override fun onPause() {
        try{
            // Playback is released before super.onPause runs.
            Jzvd.releaseAllVideos()
        }catch (e : Exception){
            e.printStackTrace()
        }
        super.onPause()
    }


    inner class OnChildAttachStateListener() : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {

        }

        /**
         * Only a detached row whose player holds the URL the media manager is currently playing
         * triggers a release; rows with no player or a different URL are ignored. The view id
         * comes from com.sollano.zwys.R.
         */
        override fun onChildViewDetachedFromWindow(view: View) {
            try{
                //播放的item移除释放播放器
                val jzvd = view.findViewById<Jzvd>(com.sollano.zwys.R.id.videoplayer)
                if (jzvd != null && jzvd.jzDataSource.containsTheUrl(JZMediaManager.getCurrentUrl())) {
                    val currentJzvd = JzvdMgr.getCurrentJzvd()
                    // A full-screen player keeps playing
                    if (currentJzvd != null && currentJzvd.currentScreen != Jzvd.SCREEN_WINDOW_FULLSCREEN) {
                        Jzvd.releaseAllVideos()
                    }
                }
            }catch (e : Exception){
                e.printStackTrace()
            }

        }

    }

    inner class OnScrollEndListener : FRecyclerView.OnScrollLastListener {
        override fun onScrollLast(last: Int) {
            if (!isFragmentActive()) {
                return
            }
            if (!loadingMore && (videoList?.total ?: 0) > (videoList?.data?.size ?: 0)) {
                // Clamps perPage to the number of videos still missing: a total of 40 with 30
                // loaded and perPage 15 gives 10.
                perPage = if ((videoList?.total ?: 0) - (videoList?.data?.size
                                ?: 0) < perPage) (videoList?.total
                        ?: 0) - (videoList?.data?.size ?: 0) else perPage
                loadingMore = true
                // The next request uses the previous response's paging.next, not a URL built from
                // pageNum.
                listUrl = videoList?.paging?.next
                doHttpVideoClips()
            } else {
                // At the end with nothing left to load, the footer is removed.
                if ((videoList?.total ?: 0) <= (videoList?.data?.size ?: 0)) {
                    videoClipsAdapter?.removeFooterView()
                }
            }
        }
    }
}
