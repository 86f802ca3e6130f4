/*
 * Shows one video's detail page: a player, the title, credits and description, episode and
 * recommendation lists, favorite, share and download buttons, and a delayed banner ad. init
 * creates a VideoDetailNoVipPresenter that loads the data and holds the detail, play list and
 * current episode; the public methods fill and toggle views from that state. Player listeners
 * drive a small timing state machine (videoStartTime, videoBufferingTime, isVideoBuffering) whose
 * results go straight to StatisticUtils or queue in videoBuffers until completion or onPause.
 * onResume starts a new statistics session by resetting that state. onNewIntent reuses the
 * activity by running clearData and then init again.
 */
package com.sollano.uu

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.ads.formats.NativeContentAd
import com.tormeria.download.db.DlDaoManager
import com.sollano.basetools.AppInfoUtils
import com.sollano.retrofitutils.response.RecommendResponse
import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.uu.adapter.EpisodeAdapter
import com.sollano.uu.adapter.RecommendAdapter
import com.sollano.uu.admob.AdCallbackListener
import com.sollano.uu.admob.AdUtils
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.db.UserDBManager
import com.sollano.uu.mvp.presenter.VideoDetailNoVipPresenter
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.DividerItemDecoration
import com.sollano.uu.tools.LogCat
import com.sollano.uu.tools.SPHelper
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.widget.ExpandTextView
import com.sollano.uu.widget.JzvdStdPlayerView
import com.sollano.uu.widget.LoadingStatusView
import com.calsario.StatisticRequest
import com.calsario.StatisticUtils
import com.calsario.resquest.EventRequest

class VideoDetailActivity : BaseActivity() {

    private lateinit var playerView: JzvdStdPlayerView
    private lateinit var btnFavorite: Button// 收藏
    private lateinit var btnShare: Button// 分享
    private lateinit var tvVideoName: TextView// 影片名称
    private lateinit var tvDirector: TextView// 导演、主持人
    private lateinit var tvHost: TextView// 主演、嘉宾
    private lateinit var tvDes: ExpandTextView// 简介
    private lateinit var tvEpisodeCount: TextView// 集数
    private lateinit var tvEpisodeTitle: TextView
    private lateinit var tvMore: TextView
    private lateinit var recyclerRecommend: RecyclerView// 推荐列表
    private lateinit var recyclerEpisode: RecyclerView// 多集列表

    private lateinit var videoInfoContainer: RelativeLayout// 整个视频信息view
    private lateinit var adRoot: RelativeLayout// banner ad

    private lateinit var loadingView: LoadingStatusView//加载页面

    /**
     * Nullable because clearData and onDestroy drop it; every use goes through ?. so calls made
     * after teardown do nothing.
     */
    private var videoPresenter: VideoDetailNoVipPresenter? = null
    private lateinit var callbackManager: CallbackManager
    /**
     * Bottom share dialog, built lazily in showShareDialog and discarded in onStop.
     */
    private var shareDialog: AlertDialog? = null
    /**
     * Read by the share dialog's click handlers when clicked, so a reused dialog shares the most
     * recently requested link.
     */
    private var shareUrl = ""
    private var adUtils: AdUtils? = null

    private var isBackFromLogin = false
    /**
     * Copied from playerView.isAdFinish in onPause; when true, onResume restarts the current
     * episode from position 0 instead of resuming the paused player.
     */
    private var isRestartPlay = false// 广告播放完成后重新播放视频

    // 视频初次播放开始加载的时间
    private var videoStartTime = 0L
    // 视频缓冲开始的时间
    private var videoBufferingTime = 0L
    // 集合 用于存放视频缓冲时间
    private var videoBuffers = ArrayList<StatisticRequest>()

    /**
     * Stamped in onResume; onPause reports the span from it to now as the page-stay event.
     */
    private var videoPageStartTime = 0L
    /**
     * While false, player info events are read as first-load markers; once the first load time is
     * reported they are read as buffering markers. Reset by onResume, play, showVideoInfoUI and
     * clearData.
     */
    private var isVideoBuffering = false// 是否开始视频播放
    /**
     * Snapshot of downloaded episodes taken when the download button is pressed; onPause compares
     * the current count with it to set the download flag, e.g. 5 at the click and 7 at pause gives
     * download = 1.
     */
    private var albumDownloadCount = 0// 专辑剧集下载条数

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views must be bound before init, because bindEvent attaches listeners to these lateinit
        // fields.
        initView()
        init()
    }


    override fun getLayoutResId(): Int = R.layout.activity_video_detail_ad


    private fun initView() {
        playerView = findViewById(R.id.playerView)
        btnFavorite = findViewById(R.id.btnFavorite)
        btnShare = findViewById(R.id.btnShare)

        tvVideoName = findViewById(R.id.tvVideoName)
        tvDirector = findViewById(R.id.tvDirector)
        tvHost = findViewById(R.id.tvHost)
        tvDes = findViewById(R.id.tvDes)
        tvEpisodeCount = findViewById(R.id.tvEpisodeCount)
        tvEpisodeTitle = findViewById(R.id.tvEpisodeTitle)
        tvMore = findViewById(R.id.tvMore)

        // 推荐
        recyclerRecommend = findViewById(R.id.recyclerRecommend)
        // 剧集
        recyclerEpisode = findViewById(R.id.recyclerEpisode)

        videoInfoContainer = findViewById(R.id.videoInfoContainer)
        adRoot = findViewById(R.id.adBanner)
        loadingView = findViewById(com.sollano.zwys.R.id.loadingView)
    }

    /**
     * Also rerun by onNewIntent after clearData, so a fresh presenter is created and the listeners
     * are attached again, each setOnClickListener replacing the previous one.
     */
    private fun init() {
        videoPresenter = VideoDetailNoVipPresenter(this)
        videoPresenter?.loadVideoDetail()

        bindEvent()
    }

    private fun bindEvent() {
        btnFavorite.setOnClickListener {
            val userInfo = UserDBManager.query()
            // A missing user record or an empty token counts as logged out; login is started with
            // request code 1002 so onActivityResult can retry the favorite afterwards.
            if (userInfo == null || TextUtils.isEmpty(userInfo.token)) {// 未登录，先跳转登录
                val intent = Intent(this, UserActivity::class.java)
                intent.putExtra(Constants.INTENT_KEY_TO_USER, Constants.USER_TPYE_LOGIN)
                intent.putExtra(Constants.INTENT_KEY_TO_AFTER_LOGIN, Constants.LOGIN_AFTER_TO_VIDEODETAIL)
                startActivityForResult(intent, 1002)
            } else {
                favorite()
            }
        }

        btnShare.setOnClickListener {
            // Does nothing until the presenter has loaded videoDetailInfo.
            videoPresenter?.videoDetailInfo?.run {
                showShareDialog(getShareUrl(this))
            }
        }
        // 下载
        findViewById<Button>(R.id.btnDownload).setOnClickListener {

            if (videoPresenter?.videoDetailInfo == null) return@setOnClickListener
            // 获取当前专辑已下载的剧集数量
            val episodeList = DlDaoManager.getInstance().queryEpisode(videoPresenter?.videoDetailInfo?.vimeo_id)
            // A null episode list counts as 0 downloaded episodes.
            albumDownloadCount = episodeList?.size ?: 0

            val intent = Intent(this, DownloadActivity::class.java)
            // Only these fields are handed to DownloadActivity; eps is the size of the presenter's
            // play list, not the detail's total, and category and genre_id fall back to 2 when the
            // detail is missing.
            val videoInfo = VideoInfoResponse()
            videoInfo.name = videoPresenter?.videoDetailInfo?.name
            videoInfo.vimeo_id = videoPresenter?.videoDetailInfo?.vimeo_id
            videoInfo.vimeo_token = videoPresenter?.videoDetailInfo?.vimeo_token
            videoInfo.landscape_poster_s = videoPresenter?.videoDetailInfo?.landscape_poster_s
            videoInfo.eps = videoPresenter?.videoPlayList?.size ?: 0
            videoInfo.category = videoPresenter?.videoDetailInfo?.category ?: 2
            videoInfo.genre_id = videoPresenter?.videoDetailInfo?.genre_id ?: 2
            intent.putExtra("videoDetailInfo", videoInfo)
            startActivity(intent)
        }

        setPlayerEvent()
    }

    /**
     * 视频播放监听
     */
    private fun setPlayerEvent() {
        // Without the inner videoView no listeners are attached, so no playback statistics are
        // gathered.
        if (playerView.videoView == null) return

        // On completion the finished play is reported, queued buffering records are sent, then the
        // presenter moves to the next episode.
        playerView.videoView.setOnCompleteListener {
            LogCat.e("**************OnComplete**************")
            videoPresenter?.doHttpVideoCompleteStatistic()
            eventsStatistic()
            videoPresenter?.changeEpisode()
        }

        // An error closes whichever timing span is open, with success 0 instead of 1.
        playerView.videoView.setOnErrorListener {
            LogCat.e("**************OnError**************")
            videoPresenter?.doHttpVideoCompleteStatistic()
            statisticErrorBuffering()
        }

        playerView.videoView.setOnInfoListener { what, extra ->
            statisticBufferingTimes(what, extra)
        }
    }

    /**
     * 统计播放出错状态
     */
    private fun statisticErrorBuffering() {
        // Before the first load is reported, an error reports the load time with success 0 and
        // switches to buffering mode; afterwards an open buffering span is queued with success 0.
        // A zero start stamp means no span is open, so nothing is recorded.
        try {
            if (!isVideoBuffering) {
                if (videoStartTime <= 0) return
                isVideoBuffering = true
                LogCat.e("**************统计视频初次播放加载时间**************")
                eventSingleStatistic("1000106006", videoStartTime, 0)
                videoStartTime = 0L
            } else {
                if (videoBufferingTime == 0L) return
                LogCat.e("**************统计视频缓冲时间**************")
                val statistic = StatisticRequest()
                statistic.endTime = System.currentTimeMillis()
                statistic.order = 0
                statistic.pageEvent = "1000106007"// 上报缓冲时间ID
                statistic.startTime = videoBufferingTime
                statistic.success = 0
                statistic.episode = videoPresenter?.currentEpisode ?: 0
                videoBuffers.add(statistic)
                videoBufferingTime = 0L
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 统计视频初次加载时间与缓冲时间
     */
    private fun statisticBufferingTimes(what: Int, extra: Int) {
        // Two phases over the player's (what, extra) info pairs. In phase one, (1,2) stamps
        // videoStartTime and (0,3) reports the elapsed time at once, then flips isVideoBuffering.
        // In phase two only extra is checked: 2 opens a buffering span and 3 closes it into
        // videoBuffers. For example, extra 2 at 10000 ms and extra 3 at 10800 ms queue one record
        // with those two stamps.
        try {
            if (!isVideoBuffering) {
                if (what == 1 && extra == 2) {
                    videoStartTime = System.currentTimeMillis()
                } else if (what == 0 && extra == 3) {
                    // A closing pair with no recorded start is ignored, so nothing is measured
                    // from 0.
                    if (videoStartTime <= 0) return
                    isVideoBuffering = true
                    LogCat.e("**************统计视频初次播放加载时间**************")
                    eventSingleStatistic("1000106006", videoStartTime, 1)
                    // Cleared so that after onResume resets isVideoBuffering, a closing pair
                    // without a new start is ignored rather than measured from this old stamp.
                    videoStartTime = 0L
                }
            } else {
                if (extra == 2) {
                    videoBufferingTime = System.currentTimeMillis()
                } else if (extra == 3) {
                    if (videoBufferingTime == 0L) return
                    LogCat.e("**************统计视频缓冲时间**************")
                    val statistic = StatisticRequest()
                    statistic.endTime = System.currentTimeMillis()
                    statistic.order = 0
                    statistic.pageEvent = "1000106007"// 上报缓冲时间ID
                    statistic.startTime = videoBufferingTime
                    statistic.success = 1
                    statistic.episode = videoPresenter?.currentEpisode ?: 0
                    videoBuffers.add(statistic)
                    // Reset so each opening stamp yields at most one record.
                    videoBufferingTime = 0L
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onRestart() {
        super.onRestart()
        if (isBackFromLogin) {

        } else {
            isBackFromLogin = false
        }
    }


    override fun onResume() {
        super.onResume()
        ToolUtils.hasNavigationBar(this)
        try {
            // Each resume starts a new statistics session: first-load tracking is re-armed, page
            // time restarts and earlier buffering records are dropped.
            isVideoBuffering = false
            videoPresenter?.initStatisticVideoInfo()
            videoPageStartTime = System.currentTimeMillis()
            videoBuffers.clear()

            if (isRestartPlay) {//如果广告播放完成，重新播放视频
                // Restarts from position 0 with isShowAd false.
                play(videoPresenter?.currentEpisode ?: 0, 0L, false)
            } else {
                JzvdStd.goOnPlayOnResume()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onPause() {
        // The position is read and saved to history before super.onPause and before the player is
        // paused below.
        val videoPos = playerView.getCurrentPosition()
        videoPresenter?.addHistory(videoPos)

        super.onPause()
        try {
            LogCat.e("**************onPause**************")
            // Reporting order: the play statistic, the page-stay time since onResume, then the
            // queued buffering records.
            videoPresenter?.doHttpVideoCompleteStatistic()
            eventSingleStatistic("1000106001", videoPageStartTime, 1)
            eventsStatistic()
            // Consumed and reset, so the restart happens only on the next resume.
            isRestartPlay = playerView.isAdFinish
            playerView.isAdFinish = false

            JzvdStd.goOnPlayOnPause()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onStop() {
        super.onStop()
        // Dropping the dialog here means the next share builds a new one, and the player is
        // released on every stop.
        shareDialog?.cancel()
        shareDialog = null
        playerView.release()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            Jzvd.releaseAllVideos()
            videoPresenter?.destroy()
            videoPresenter = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        try {
            // When the player library handles the back press itself, the activity stays open.
            if (Jzvd.backPress()) {
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent?) {
        // setIntent makes getIntent return the new extras; clearData runs first so the old
        // presenter and ad are torn down before init creates new ones.
        if (intent == null) return
        setIntent(intent)

        clearData()
        init()
    }

    /**
     * 清除数据
     */
    private fun clearData() {
        // Releases per-video state (description view, banner ad and its container, presenter and
        // queued buffering records) so the next video starts from nothing.
        try {
            isVideoBuffering = false
            tvDes.destroy()
            adUtils?.destroy(adRoot)// banner ad
            adRoot.removeAllViews()
            videoPresenter?.destroy()
            videoPresenter = null
            videoBuffers.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 视频UI
     */
    fun showVideoInfoUI(videoInfo: VideoInfoResponse) {
        // The info container is hidden while it is filled and shown again at the end, then the
        // banner ad is scheduled.
        isVideoBuffering = false
        setVideoInfoViewStatus(false)
        tvVideoName.text = videoInfo.name

        var prefixDirector = "导演："// 导演布局前缀
        var prefixHost = "主演："// 主演布局前缀
        // 导演，主持人
        var directorColorFromIndex = 2
        if (videoInfo.genre_id == 4) {// 综艺节目
            prefixDirector = "主持人："
            prefixHost = "嘉宾："
            directorColorFromIndex = 3
        }

        // The start index given to getColorSpan is the position of the full-width colon in the
        // prefix: 2 for a two-character label, 3 for the three-character one.
        var text = prefixDirector + videoInfo.director
        tvDirector.text = videoPresenter?.getColorSpan(text, directorColorFromIndex, text.length)

        // The guest text comes from the presenter rather than from videoInfo.
        text = prefixHost + videoPresenter?.getGuest()
        tvHost.text = videoPresenter?.getColorSpan(text, 2, text.length)

        text = "简介：" + videoInfo.description
        tvDes.setText(videoPresenter?.getColorSpan(text, 2, text.length))

        setFavoriteUI(videoPresenter?.isVideoFavorited() ?: false)

        if (videoInfo.genre_id == 3 || videoInfo.genre_id == 4) {// 不显示集数
            tvEpisodeCount.visibility = View.GONE
        } else {
            tvEpisodeCount.visibility = View.VISIBLE
            // 总集数多于已有集数时显示更新至第几集
            if ((videoPresenter?.videoDetailInfo?.eps ?: 0) > (videoPresenter?.episodeCount ?: 0)) {
                // Example: eps 20 with 12 episodes available uses the "up to" format with 12; eps
                // 12 with 12 available uses the plain episode format. A missing value counts as 0.
                tvEpisodeCount.text = String.format(getString(R.string.video_info_upto), videoPresenter?.episodeCount)
            } else {
                tvEpisodeCount.text = String.format(getString(R.string.video_info_episode), videoPresenter?.episodeCount)
            }
        }

        setVideoInfoViewStatus(true)
        showBannerAd()
    }

    /**
     * 设置喜欢UI
     *
     * @param isFavorited 是或否已喜欢
     */
    fun setFavoriteUI(isFavorited: Boolean) {
        if (isFavorited) {
            btnFavorite.setBackgroundResource(R.drawable.ic_favorited)
        } else {
            btnFavorite.setBackgroundResource(R.drawable.ic_favorite)
        }
    }

    /**
     * @return 播放器View
     */
    val videoPlayer: JzvdStdPlayerView get() {
        return playerView
    }

    /**
     * 初始化集数UI
     */
    fun initEpisodeView(recyclerAdapter: EpisodeAdapter) {

        // The divider is added only once, since this can run again on the same RecyclerView and
        // each extra call would stack another decoration.
        if (recyclerEpisode.itemDecorationCount == 0) {
            recyclerEpisode.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.HORIZONTAL))
        }

        recyclerEpisode.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerEpisode.setHasFixedSize(true)
        recyclerEpisode.adapter = recyclerAdapter
    }

    /**
     * recommend.data must be non-null here and when an item is clicked, because both places use
     * !!.
     */
    fun initRecommend(recommend: RecommendResponse) {
        tvMore.visibility = View.VISIBLE
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        layoutManager.isSmoothScrollbarEnabled = true

        recyclerRecommend.isNestedScrollingEnabled = false
        recyclerRecommend.layoutManager = layoutManager
        recyclerRecommend.setHasFixedSize(true)
        val adapter = RecommendAdapter(this, recommend.data!!)
        recyclerRecommend.adapter = adapter
        adapter.setListener(object : RecommendAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {

                // Playback is stopped and the info view hidden before the next page opens, so the
                // old video does not keep playing meanwhile.
                try {
                    stopPlayback()// 播放其他视频时，停止本页面的播放
                    playerView.showVideoLoading()
                    setVideoInfoViewStatus(false)// 隐藏信息页面

                    val intent = Intent(this@VideoDetailActivity, VideoDetailActivity::class.java)
                    intent.putExtra(Constants.INTENT_KEY_TO_VIDEODETAIL, recommend.data!![position].id)// 视频ID
                    LogCat.e("推荐视频： ${recommend.data!![position].name}, position: ${position}  id: ${recommend.data!![position].id}")
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })
    }

    private fun favorite() {
        // Toggles: a favorited video is removed, otherwise it is added; with no presenter the add
        // branch runs, but ?. makes it do nothing.
        if (videoPresenter != null && videoPresenter!!.isVideoFavorited()) {
            videoPresenter?.doHttpCancelFavorite()
        } else {
            videoPresenter?.doHttpAddFavorite()
        }
    }

    /**
     * 播放视频
     *
     * @param currentPos 播放第几集
     * @param seekTo     指定播放位置
     * @param isShowAd   是否显示播放广告
     */
    fun play(currentPos: Int, seekTo: Long, isShowAd: Boolean) {
        // Each play resets first-load tracking and drops queued buffering records, so statistics
        // restart per episode. A null or empty URL shows an error instead of playing.
        isVideoBuffering = false
        videoBuffers.clear()

        val videoUrl = videoPresenter?.getVideoUrl(currentPos)
        LogCat.e("videoUrl: $videoUrl")
        if (TextUtils.isEmpty(videoUrl)) {
            AlertUtils.alert(getString(R.string.err_video_url_null))
        } else {
            playerView.play(videoUrl!!, seekTo, isShowAd)
        }
    }

    /**
     * 停止当前视频的播放
     */
    fun stopPlayback() {
        // The play statistic is reported before stopping, so the watched part is counted.
        videoPresenter?.doHttpVideoCompleteStatistic()
        playerView.stop()
    }

    /**
     * 显示多集
     */
    fun showEpisodeView() {
        tvEpisodeCount.visibility = View.VISIBLE
        tvEpisodeTitle.visibility = View.VISIBLE
        recyclerEpisode.visibility = View.VISIBLE
    }

    /**
     * 隐藏多集
     */
    fun hideEpisodeView() {
        tvEpisodeCount.visibility = View.GONE
        tvEpisodeTitle.visibility = View.GONE
        recyclerEpisode.visibility = View.GONE
    }

    fun setVideoInfoViewStatus(isShow: Boolean) {
        if (isShow) {
            videoInfoContainer.visibility = View.VISIBLE
        } else {
            videoInfoContainer.visibility = View.GONE
        }
    }

    fun hideRecommend() {
        tvMore.visibility = View.GONE
    }

    /**
     * videoId错误
     */
    fun doVideoIdError() {
        AlertUtils.alert(this@VideoDetailActivity, "视频ID获取失败，请重试！")
        finish()
    }

    fun showVideoLoading() {
        playerView.showVideoLoading()
    }

    override fun showLoading() {
        loadingView.showLoading()
    }

    override fun hideLoading() {
        // Hiding waits 500 ms and is skipped if the activity is finishing by then.
        loadingView.postDelayed({
            if (isFinishing) return@postDelayed
            loadingView.hideLoading()
        }, 500)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogCat.e("requestCode: ${requestCode}   resultCode: ${resultCode}")
        // 1002 is the login started by the favorite button, and the favorite is retried only if a
        // token now exists. 1000 is ignored, and any other code goes to the Facebook
        // callbackManager that shareToFacebook creates.
        when (requestCode) {
            1000 -> {
            }
            1002 -> {
                val userInfo = UserDBManager.query()
                if (userInfo != null && !TextUtils.isEmpty(userInfo.token)) {
                    favorite()// 已登陆收藏
                }
            }
            else -> callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * 显示分享弹框
     */
    private fun showShareDialog(url: String) {
        // The dialog and its click handlers are built once and reused; the handlers share the link
        // of the latest open. onStop cancels it and sets it to null, so the next open rebuilds it.
        shareUrl = url
        if (shareDialog == null) {
            val inflater = LayoutInflater.from(this)
            var params: WindowManager.LayoutParams? = null
            val v = inflater.inflate(R.layout.dialog_share, null)// 底部分享view
            shareDialog = AlertDialog.Builder(this)
                    .setView(v)
                    .create()

            shareDialog?.setCanceledOnTouchOutside(true)
            // The dialog is shown first, then its window is pinned to the bottom and widened to
            // the display width.
            shareDialog?.show()

            shareDialog?.window?.let {
                it.setGravity(Gravity.BOTTOM)// 显示在底部
                val defaultDisplay = windowManager.defaultDisplay
                params = shareDialog?.window?.attributes
                params?.width = defaultDisplay.width
                shareDialog?.window?.attributes = params
            }

            // 分享至Facebook
            v.findViewById<LinearLayout>(R.id.ib_facebook).setOnClickListener {
                shareToFacebook(shareUrl)
                shareDialog?.dismiss()
            }
            // 复制链接
            v.findViewById<LinearLayout>(R.id.ib_copy).setOnClickListener {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager// 获取剪贴板管理器
                // Copies the latest shareUrl as plain text with no label.
                val clip = ClipData.newPlainText(null, shareUrl)
                clipboard.primaryClip = clip
                AlertUtils.alert(this, "已复制到粘贴板！")
                shareDialog?.dismiss()
            }

        } else {
            shareDialog?.show()
        }
    }


    private fun shareToFacebook(url: String) {
        // A new CallbackManager is made for each share and stored in the field, so
        // onActivityResult can forward the share result to it.
        callbackManager = CallbackManager.Factory.create()
        val shareDialog = ShareDialog(this)
        shareDialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result?) {
                AlertUtils.alert(this@VideoDetailActivity, "分享成功!")
            }

            override fun onCancel() {
            }

            override fun onError(error: FacebookException?) {
                AlertUtils.alert(this@VideoDetailActivity, "分享失败，请重试!")
            }

        })

        // If the link dialog cannot be shown, nothing happens and no message appears.
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            shareDialog.show(ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build())
        }
    }

    /**
     * 获取分享的链接
     */
    private fun getShareUrl(videoInfo: VideoInfoResponse): String {
        // The link shape depends on genre_id: 3 uses the id only, 4 uses a variety path and every
        // other genre a default path, both with the presenter's current episode as index.
        return when {
            videoInfo.genre_id == 3 ->
                "http://videos.example/#/movie?id=${videoInfo.id}"// 电影
            videoInfo.genre_id == 4 ->
                    "http://videos.example/#/variety?id=${videoInfo.id}&index=${videoPresenter?.currentEpisode}"
            else ->  "http://videos.example/#/?id=${videoInfo.id}&index=${videoPresenter?.currentEpisode}"
        }
    }

    private fun showBannerAd() {
        // Runs 500 ms later and only when the ad flag read through SPHelper is set. The AdUtils
        // instance is kept across calls, but init and initAdOptions run each time, and only
        // onAdLoaded acts by placing the ad into adRoot as a banner.
        adRoot.postDelayed({
            if (SPHelper(this).getBoolean(AdUtils.SP_AD)) {
                if (adUtils == null) adUtils = AdUtils()
                adUtils?.init(this)
                adUtils?.initAdOptions(this, object : AdCallbackListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {

                    }

                    override fun onAdLoaded(contentAd: NativeContentAd?) {
                        contentAd?.let {
                            adUtils?.showAdView(adRoot, it, AdUtils.AdType.Banner, 0)
                        }
                    }

                    override fun onAdClosed() {

                    }

                    override fun onAdClicked() {

                    }

                    override fun onVideoStart() {

                    }

                    override fun onVideoEnd() {

                    }

                })
            }
        }, 500L)
    }


    /**
     * 单个统计，
     * 统计数据：退出视频播放界面的时间，和初次播放视频加载时间
     */
    private fun eventSingleStatistic(event: String, startTime: Long, isSuccess: Int) {
        // Builds one request holding a single event that spans startTime to now and is tagged with
        // the current episode. The first-load ID is logged as first play time and any other ID as
        // page-stay time.
        try {
            val eventRequest = EventRequest()
            eventRequest.deviceId = AppInfoUtils.getDeviceId()// 设备ID
            eventRequest.pageName = "1000100006"// 页面名称
            eventRequest.platform = AppInfoUtils.getPlatform()// 平台
            eventRequest.sysVersion = Build.VERSION.SDK_INT// 操作系统版本
            eventRequest.appName = "android"// 应用名称
            eventRequest.appVersion = AppInfoUtils.getVersionName(this)// 应用版本
            eventRequest.albumId = videoPresenter?.videoDetailInfo?.vimeo_id// 专辑ID
            eventRequest.albumName = videoPresenter?.videoDetailInfo?.name ?: ""// 专辑名称

            // Only the page-stay event carries the download flag: 1 when more episodes are
            // downloaded now than at the last download-button press, otherwise 0.
            if (event == "1000106001") {
                // 是否下载（0无下载，1有下载)
                val episodeList = DlDaoManager.getInstance().queryEpisode(videoPresenter?.videoDetailInfo?.vimeo_id)
                if ((episodeList?.size ?: 0) > albumDownloadCount) {
                    eventRequest.download = 1
                } else {
                    eventRequest.download = 0
                }
            }

            val pageEvent = StatisticRequest()
            pageEvent.startTime = startTime
            pageEvent.endTime = System.currentTimeMillis()
            pageEvent.pageEvent = event
            pageEvent.success = isSuccess
            pageEvent.order = 0
            pageEvent.episode = videoPresenter?.currentEpisode ?: 0
            val list = ArrayList<StatisticRequest>()
            list.add(pageEvent)
            eventRequest.pageEvents = list

            StatisticUtils.doHttpVideoDuration(eventRequest)

            if (event == "1000106006") {
                LogCat.e("**************上报视频首次播放用时**************")
            } else {
                LogCat.e("**************上报页面存活时间**************")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 上报视频缓冲统计
     */
    private fun eventsStatistic() {
        // Sends all queued buffering records in one request, and nothing when none are queued.
        // Unlike eventSingleStatistic, platform is a fixed text, appName is the channel, and the
        // videoBuffers list itself is assigned as pageEvents.
        try {
            if (videoBuffers.size > 0) {
                val eventRequest = EventRequest()
                eventRequest.deviceId = AppInfoUtils.getDeviceId()// 设备ID
                eventRequest.platform = "android"// 平台
                eventRequest.sysVersion = Build.VERSION.SDK_INT// 操作系统版本
                eventRequest.appName = AppInfoUtils.getChannel(this)// 应用名称
                eventRequest.appVersion = AppInfoUtils.getVersionName(this)// 应用版本
                eventRequest.albumId = videoPresenter?.videoDetailInfo?.vimeo_id// 专辑ID
                eventRequest.albumName = videoPresenter?.videoDetailInfo?.name ?: ""// 专辑名称
                eventRequest.pageName = "1000100006"// 页面名称
                eventRequest.pageEvents = videoBuffers
                LogCat.e("**************上报缓冲**************")
                StatisticUtils.doHttpVideoDuration(eventRequest)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
