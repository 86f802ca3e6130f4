/*
 * Drives a video detail screen: it loads an album's detail, checks the signed-in user and fetches
 * recommendations, then builds a play list and hands it to the activity. loadVideoDetail starts
 * three independent requests. Three finish flags let showRecommend and updateUserInfo run only
 * once every request they need has landed. A valid detail branches into a single movie request or
 * a chain of paged album requests. Both end in showVideoUI, which builds the play list, sets up
 * the episode list and starts playback through checkNetToPlay. Favorite, history and statistic
 * calls reuse the detail and user state stored in the fields, and any failed request opens one
 * shared retry dialog.
 */
package com.sollano.uu.mvp.presenter

import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan

import com.sollano.basetools.AppInfoUtils
import com.sollano.basetools.db.UserInfoResponse
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.MD5
import com.sollano.retrofitutils.api.AddFavoriteApi
import com.sollano.retrofitutils.api.AddHistoryApi
import com.sollano.retrofitutils.api.CancelFavoriteApi
import com.sollano.retrofitutils.api.VideoDetailApi
import com.sollano.retrofitutils.api.VideoVerifyUserApi
import com.sollano.retrofitutils.response.AddHistoryResponse
import com.sollano.retrofitutils.response.RecommendResponse
import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.retrofitutils.response.VideoList
import com.sollano.retrofitutils.response.VideoResponse
import com.sollano.retrofitutils.response.VideoVerifyResponse
import com.sollano.uu.R
import com.sollano.uu.VideoDetailActivity
import com.sollano.uu.adapter.EpisodeAdapter
import com.sollano.uu.bean.VideoPlayBean
import com.sollano.uu.db.UserDBManager
import com.sollano.uu.dialog.DialogUtils
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.LogCat
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.tools.VideoUtils
import com.sollano.uu.widget.colorDialog.ColorDialog
import com.calsario.StatisticRequest
import com.calsario.StatisticUtils
import com.calsario.resquest.EventRequest

/**
 * Holds all screen state between asynchronous callbacks; every callback first checks
 * activity.isFinishing so results that arrive after the screen closes are dropped.
 */
class VideoDetailNoVipPresenter(var activity: VideoDetailActivity) {

    /**
     * Album fields for play-history uploads: filled by initVideoInfoHistoryParams once the video
     * UI is shown, then topped up and re-signed by each addHistory call.
     */
    private val params = HashMap<String, String>()
    /**
     * Zero-based index into videoPlayList; it can be overwritten by the server's play history in
     * updateUserInfo and is clamped to 0 whenever it falls outside the list.
     */
    var currentEpisode: Int = 0

    /**********************      数据    ********************/
    var videoDetailInfo: VideoInfoResponse? = null

    /**
     * Kept only when the verify call returned status "4"; otherwise null, which turns off history
     * resume and server favorite state.
     */
    private var videoUserInfo: VideoVerifyResponse? = null
    private var videoPlayBean: VideoPlayBean? = null
    private var videoId = 0
    /**
     * Starts as the requested album size (at least 100) and counts down by one page per album
     * response; once paging ends it is set to the number of items loaded.
     */
    var episodeCount = 0
    /**
     * One-based page for the next album request; it grows only while more pages are expected.
     */
    private var pageNum = 1
    var videoPlayList: ArrayList<VideoPlayBean>? = null
    private var videoList: VideoList? = null
    var recyclerAdapter: EpisodeAdapter? = null

    private var recommendResponse: RecommendResponse? = null

    /**
     * Finish flags: verify and video info gate updateUserInfo, and video info with recommend gates
     * showRecommend, so the order in which responses land does not matter.
     */
    private var isHttpVerifyFinish = false
    private var isHttpVideoInfoFinish = false
    private var isHttpRecommendFinish = false

    /**
     * Page size of the album request in flight, read back in its callback to count down
     * episodeCount.
     */
    private var finalPerPage: Int = 0

    /**
     * Error tags passed to showErrorDialog so its retry button re-runs the matching request.
     */
    private val HTTP_ERROR_VERIFY = 1
    private val HTTP_ERROR_MOVIE = 2
    private val HTTP_ERROR_ALBUME = 3
    private val HTTP_ERROR_CANCEL_FAVORITE = 4
    private val HTTP_ERROR_ADD_FAVORITE = 5
    private val HTTP_ERROR_VIDEO_INFO = 0
    /**
     * Single retry dialog reused across errors; destroy dismisses it.
     */
    private var errorDialog: ColorDialog? = null

    /**
     * Start times of the detail and album requests, sent as startTime in videoHttpEventStatistic.
     */
    private var timeHttpVideoDetail: Long = 0
    private var timeHttpAlbum: Long = 0

    /**
     * Six playback keys set by initStatisticVideoInfo; doHttpVideoCompleteStatistic sends them
     * only while exactly those six are present.
     */
    private var statisticParams: HashMap<String, Any>? = null


    /**
     * Resets loading state, lists, flags and timers and dismisses the error dialog; currentEpisode
     * and videoDetailInfo are not reset.
     */
    fun destroy() {
        videoUserInfo = null
        videoPlayBean = null
        videoId = 0
        episodeCount = 0
        pageNum = 1
        videoPlayList?.clear()
        videoPlayList = null
        videoList = null
        params.clear()
        statisticParams?.clear()
        statisticParams = null

        recyclerAdapter = null
        recommendResponse = null

        isHttpVerifyFinish = false
        isHttpVideoInfoFinish = false
        isHttpRecommendFinish = false

        finalPerPage = 0
        if (errorDialog != null) {
            errorDialog?.dismiss()
        }
        timeHttpAlbum = 0
        timeHttpVideoDetail = 0
        statisticParams?.clear()
    }

    /**
     * Entry point: reads the album id from the launching intent, then runs verify, detail and
     * recommend requests side by side.
     */
    fun loadVideoDetail() {
        videoId = activity!!.intent.getIntExtra(Constants.INTENT_KEY_TO_VIDEODETAIL, 0)

        // A missing extra defaults to 0, so an absent or non-positive id stops here before any
        // request.
        if (videoId <= 0) {
            activity!!.doVideoIdError()
            return
        }

        activity!!.showLoading()

        // A guest (status 0) has nothing to verify, so the flag is set at once and updateUserInfo
        // only waits on the video info.
        if (getUserStatus() != 0) {//用户登录状态
            doHttpVerify()
        } else {
            isHttpVerifyFinish = true
        }
        // Detail and recommend run regardless of login; their results meet later through the
        // finish flags.
        doHttpGetVideoDetail()
        doHttpGetRecommend()
    }

    /**
     * Fetches the album detail; a usable response continues into getVideoInfo, while anything else
     * reports a failed timing event and shows the retry dialog.
     */
    private fun doHttpGetVideoDetail() {
        timeHttpVideoDetail = System.currentTimeMillis()
        VideoDetailApi.doHttpGetVideoDetail(videoId, object : CallBackListener<VideoInfoResponse> {
            override fun onSuccess(t: VideoInfoResponse) {
                if (activity?.isFinishing!!) return
                // The later requests need vimeo_id and vimeo_token, and getVideoInfo branches on
                // genre_id, so a response missing any of them counts as a failure.
                if (!TextUtils.isEmpty(t?.vimeo_id) && !TextUtils.isEmpty(t?.vimeo_token) && t?.genre_id != 0) {
                    videoDetailInfo = t
                    statisticVideoDetail(true)
                    getVideoInfo()
                } else {//接口返回数据有问题
                    statisticVideoDetail(false)
                    showErrorDialog(HTTP_ERROR_VIDEO_INFO)
                }
            }

            override fun onFailed(e: Throwable?) {
                if (activity?.isFinishing!!) return
                e?.printStackTrace()
                activity!!.hideLoading()
                statisticVideoDetail(false)
                showErrorDialog(HTTP_ERROR_VIDEO_INFO)
            }

            // Reports this request's timing from timeHttpVideoDetail to now under its own event
            // code.
            private fun statisticVideoDetail(isSuccess: Boolean) {
                LogCat.e("**************上报视频详情接口时间**************")
                videoHttpEventStatistic("1000106002", timeHttpVideoDetail, isSuccess)
            }
        })
    }


    /**
     * 用户验证
     */
    private fun doHttpVerify() {
        // Builds a signed request: sign is the MD5 of token, albumId, platform, channel and
        // language joined in that order with no separator.
        val userInfoResponse = UserDBManager.query()
        val params = HashMap<String, String>()
        params.put("token", userInfoResponse.token ?: "")
        params.put("albumId", videoId.toString())
        params.put("platform", "mobile-android")
        params.put("channel", ToolUtils.getAppChannel(activity))
        params.put("language", ToolUtils.getAppLanguage(activity))

        params.put("sign", MD5.getMD5Str(
                params.get("token") + params.get("albumId") + params.get("platform") + params.get("channel") + params.get("language")
        ))

        VideoVerifyUserApi.doHttpVerify(params, object : CallBackListener<VideoVerifyResponse> {
            override fun onSuccess(t: VideoVerifyResponse) {
                if (activity != null && activity?.isFinishing!!) return
                isHttpVerifyFinish = true
                // Only status "4" keeps the response; any other status, like a network failure,
                // leaves the user info null but still marks verify as finished.
                if (!"4".equals(t?.status)) {
                    videoUserInfo = null
                } else {

                    videoUserInfo = t
                }

                updateUserInfo()
            }

            override fun onFailed(e: Throwable?) {
                if (activity != null && activity?.isFinishing!!) return
                e?.printStackTrace()
                isHttpVerifyFinish = true
                videoUserInfo = null
                updateUserInfo()
            }
        })
    }

    /**
     *  相关推荐
     */
    private fun doHttpGetRecommend() {
        // Loads related videos for the album; an empty or failed result hides the recommend
        // section.
        var recommendResponse = RecommendResponse()
        recommendResponse.doHttpListData(videoId, object : CallBackListener<RecommendResponse> {
            override fun onSuccess(t: RecommendResponse) {
                if (activity?.isFinishing!!) return

                // isHttpRecommendFinish stays false on these early returns, so the showRecommend
                // call in showVideoUI does nothing for an empty list.
                if (t.data == null) {
                    activity!!.hideRecommend()
                    return
                }

                val data = t.data
                if (data == null || data!!.size == 0) {
                    activity!!.hideRecommend()
                    return
                }

                // Setting the flag before showRecommend means the section appears here if video
                // info is already done, or later from showVideoUI.
                isHttpRecommendFinish = true
                this@VideoDetailNoVipPresenter.recommendResponse = t
                showRecommend()
            }

            override fun onFailed(e: Throwable?) {
                if (activity?.isFinishing!!) return
                activity!!.hideRecommend()
            }
        })
    }

    /***********************       数据处理：分电影        **************************/

    /**
     * 判断电影和连续剧
     */
    private fun getVideoInfo() {
        // genre_id 3 is handled as a single movie request; every other genre, null detail
        // included, goes through the paged album path.
        if (videoDetailInfo != null && videoDetailInfo!!.genre_id == 3) {//电影
            doHttpGetMovie()
        } else { //连续剧或综艺
            episodeCount = videoDetailInfo?.eps ?: 0
            // The album size is raised to at least 100: eps 40 becomes 100, while eps 250 stays
            // 250.
            if (episodeCount < 100) episodeCount = 100//最小是100，不管有多少集
            doHttpGetAlbum()
        }
    }

    /**
     * Fetches the single movie entry and wraps it in a one-item VideoList so showVideoUI treats
     * movies and albums alike.
     */
    private fun doHttpGetMovie() {
        timeHttpAlbum = System.currentTimeMillis()
        val response = VideoResponse()
        response.doHttpMovie(videoDetailInfo?.vimeo_id!!, videoDetailInfo?.vimeo_token!!, object : CallBackListener<VideoResponse> {
            override fun onSuccess(t: VideoResponse) {
                if (activity != null && activity?.isFinishing!!) return

                // A response with neither files nor download entries has nothing to play, so it is
                // reported as a failure.
                if ((t?.files?.size ?: 0) == 0 && (t?.download?.size ?: 0) == 0) { //如果电影返回为null不显示
                    activity!!.hideLoading()
                    vimeoAlbumStatistic(false)
                    showErrorDialog(HTTP_ERROR_MOVIE)
                    return
                }

                videoList = VideoList()
                videoList?.data = ArrayList<VideoResponse>()
                videoList?.data!!.add(t)
                vimeoAlbumStatistic(true)
                showVideoUI()
            }

            override fun onFailed(e: Throwable?) {
                if (activity!!.isFinishing) return
                activity!!.hideLoading()
                vimeoAlbumStatistic(false)
                showErrorDialog(HTTP_ERROR_MOVIE)
            }


            private fun vimeoAlbumStatistic(isSuccess: Boolean) {
                LogCat.e("**************上报vimeo专辑接口时间**************")
                videoHttpEventStatistic("1000106005", timeHttpAlbum, isSuccess)
            }
        })
    }

    /**
     * 专辑  连续剧
     */
    private fun doHttpGetAlbum() {
        // The page size is capped at 100 items per request; later pages keep 100, so that the
        // page numbers count in the same page size.
        var perPage = if (episodeCount > 100 || pageNum > 1) 100 else episodeCount
        // Only the first page restarts the timer and empties earlier data, so a retry from the
        // dialog carries on from the current page.
        if (pageNum == 1) {
            timeHttpAlbum = System.currentTimeMillis()
            //第一次请求的时候需要把video清空
            videoList?.data?.clear()
        }
        // Saved so the callback subtracts the page size actually requested, not a value recomputed
        // later.
        finalPerPage = perPage

        var list = VideoList()
        list.doHttpAlbum(videoDetailInfo?.vimeo_id!!, videoDetailInfo?.vimeo_token!!, pageNum, perPage, "alphabetical", object : CallBackListener<VideoList> {
            override fun onSuccess(t: VideoList) {
                if (activity!!.isFinishing) return

                if (t?.data == null || t?.data!!.size == 0) {
                    activity!!.hideLoading()
                    vimeoAlbumStatistic(false)
                    showErrorDialog(HTTP_ERROR_ALBUME)
                    return
                }

                // Worked example: episodeCount 250 gives requests for pages 1, 2 and 3 of 100
                // each, with the count going 150, 50, -50. The chain stops on the third response,
                // and episodeCount becomes the number of items gathered.
                episodeCount -= finalPerPage
                if (episodeCount > 0) {
                    pageNum++
                    if (videoList == null) {//如果这是专辑第一次数据请求，直接赋值
                        videoList = t
                    } else {
                        videoList?.data?.addAll(t?.data!!)
                    }
                    doHttpGetAlbum()
                    return
                } else if (videoList == null) {//集数小于100或第二次请求成功了
                    videoList = t
                } else {
                    videoList?.data?.addAll(t?.data!!)
                }
                // From here episodeCount means the number of items loaded, falling back to 1 if
                // the list has no data.
                episodeCount = videoList?.data?.size ?: 1
                vimeoAlbumStatistic(true)
                showVideoUI()
            }

            override fun onFailed(e: Throwable?) {
                if (activity!!.isFinishing) return
                e?.printStackTrace()
                activity!!.hideLoading()
                vimeoAlbumStatistic(false)
                showErrorDialog(HTTP_ERROR_ALBUME)
            }


            private fun vimeoAlbumStatistic(isSuccess: Boolean) {
                LogCat.e("**************上报vimeo专辑接口时间**************")
                videoHttpEventStatistic("1000106005", timeHttpAlbum, isSuccess)
            }
        })
    }

    /**
     * 根据请求过来的数据进行展示
     */
    private fun showVideoUI() {
        //显示播放器loading
        activity!!.showVideoLoading()

        //genre_id 为 4 时倒序
        if (videoDetailInfo != null && videoDetailInfo?.genre_id == 4) {
            // The list is reversed in place before the play list is built from it, so episode
            // indexes follow the reversed order.
            videoList?.data?.reverse()
        }

        // A play list with no entries is treated as a detail failure, and the flag set below stays
        // false, so no favorite state or recommend section appears.
        videoPlayList = VideoUtils.getVideoUrlList(videoDetailInfo?.genre_id, videoDetailInfo?.name, videoList!!)

        if (videoPlayList == null || videoPlayList?.size == 0) {
            showErrorDialog(HTTP_ERROR_VIDEO_INFO)
            return
        }

        // Marks video info done before updateUserInfo, which may replace currentEpisode with the
        // server's history episode before the clamp below.
        isHttpVideoInfoFinish = true
        activity.showVideoInfoUI(videoDetailInfo!!)
        updateUserInfo()

        if ((videoDetailInfo != null && videoDetailInfo?.genre_id == 3) ) {//电影不显示集数部分
            activity.hideEpisodeView()
        } else {
            activity.showEpisodeView()
            if (videoPlayList == null || videoPlayList?.isEmpty()!!) {//如果电影或者集数没有原始地址，直接隐藏
                activity.hideEpisodeView()
            } else {
                // genre_id 4 albums are passed to the adapter as having no episodes.
                val hasEpisodes = videoDetailInfo == null || videoDetailInfo?.genre_id != 4
                // Clamps a history episode that lies beyond the list: history episode 12 with 10
                // entries starts at 0.
                currentEpisode = if (currentEpisode < (videoPlayList?.size
                        ?: 0)) currentEpisode else 0
                recyclerAdapter = EpisodeAdapter(activity, currentEpisode, 0, hasEpisodes, videoPlayList!!)
                recyclerAdapter?.setListener(object : EpisodeAdapter.OnItemClickListener {
                    override fun onItemClick(pos: Int) {
                        onEpisodeClick(pos)
                    }
                })
                activity.initEpisodeView(recyclerAdapter!!)
            }
        }

        // Playback starts before recommend and history params are set up, using the currentEpisode
        // chosen above.
        checkNetToPlay()

        //展示推荐接口
        showRecommend()

        // Fills the album fields addHistory needs; history uploads before this point would sign
        // missing values.
        initVideoInfoHistoryParams()
        activity.hideLoading()
    }



    /**
     * Sends one timing event: pageEvents holds a single entry running from the caller's start time
     * to now. Any exception while building or sending it is printed and ignored, so statistics
     * never interrupt loading.
     */
    fun videoHttpEventStatistic(pageEvent: String, time: Long, isSuccess: Boolean) {
        try {
            val request = EventRequest()
            request.deviceId = AppInfoUtils.getDeviceId()
            request.pageName = "1000100006"
            request.platform = "android"
            request.sysVersion = Build.VERSION.SDK_INT
            request.appName = AppInfoUtils.getChannel(activity)
            request.appVersion = AppInfoUtils.getVersionName(activity)
            request.albumId = videoDetailInfo?.vimeo_id
            request.albumName = videoDetailInfo?.name ?: ""

            val pageEvents = StatisticRequest()
            // The caller passes the start time that was stored when its request began.
            pageEvents.startTime = time
            pageEvents.endTime = System.currentTimeMillis()
            pageEvents.pageEvent = pageEvent
            pageEvents.success = if (isSuccess) 1 else 0
            pageEvents.order = 0
            val list = ArrayList<StatisticRequest>()
            list.add(pageEvents)
            request.pageEvents = list

            StatisticUtils.doHttpVideoDuration(request)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deal with user information
     */
    private fun updateUserInfo() {
        // Runs only after verify and showVideoUI have both finished; guests and non-"4" verify
        // results never get here.
        if (isHttpVerifyFinish && isHttpVideoInfoFinish && videoUserInfo != null) {//视频信息和用户信息都请求结束才能继续
            // Stores the verified token and isVip in the local user record, creating one if none
            // exists.
            val response = UserDBManager.query() ?: UserInfoResponse()
            response.token = videoUserInfo?.token
            response.isVip = videoUserInfo?.isVip ?: 0
            UserDBManager.insert(response)

            // Takes the server's last-watched episode, or 0 when there is no history; showVideoUI
            // clamps it to the list.
            currentEpisode = videoUserInfo?.playHistoryForAndroid?.episodes ?: 0

            //更新收藏状态
            activity.setFavoriteUI(isVideoFavorited())
        }
    }

    /***********************       数据处理：分电影 -- end        **************************/

    /***********************       对UI的处理        **************************/

    /**
     * 下一集
     */
    fun changeEpisode() {
        // Moves to the next episode; on the last one, for example index 9 of 10, nothing happens.
        val size = videoPlayList?.size ?: 0
        if ((currentEpisode + 1) < size) {
            onEpisodeClick(currentEpisode + 1)
        }
    }


    /**
     * 点击不同集数
     */
    private fun onEpisodeClick(pos: Int) {
        var selectPos = pos
        try {
            // An index beyond the play list falls back to episode 0.
            selectPos = if (selectPos >= (videoPlayList?.size ?: 0)) 0 else selectPos
            if (selectPos < (recyclerAdapter?.itemCount ?: 0)) {
                // Both the new and the old rows are refreshed before currentEpisode changes, so
                // the old highlight clears.
                recyclerAdapter?.episodePos = selectPos
                recyclerAdapter?.notifyItemChanged(selectPos)
                recyclerAdapter?.notifyItemChanged(currentEpisode)
                currentEpisode = selectPos
            }
            // Playback is stopped first; for logged-in users the history upload then reads the
            // player's current position.
            activity.stopPlayback()//重新播放
            if (getUserStatus() != 0) {
                addHistory(activity.videoPlayer!!.currentPosition.toLong())
            }


            checkNetToPlay()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 初始化窗口，和点击不同集数的时候需要先检测手机网络状态
     */
    fun checkNetToPlay() {
        if (activity == null) {
            return
        }

        // Any network state other than Wi-Fi shows a mobile-data warning, and playback goes ahead
        // either way.
        if (ToolUtils.getNetworkState(activity) != ToolUtils.NETWORK_WIFI) {
            AlertUtils.alert(activity, activity.getString(R.string.warn_4g_play));
        }
        initPlayVideo()
    }

    /**
     * 播放新的视频
     */
    private fun initPlayVideo() {
        // Clamps the episode again, restarts the playback statistics and asks the activity to play
        // from the resume position.
        val size = videoPlayList?.size ?: 0
        currentEpisode = if (currentEpisode >= size) 0 else currentEpisode
        initStatisticVideoInfo()
        activity.play(currentEpisode, seekToHistory(), true)
    }

    /***********************       对UI的处理 --end        **************************/

    /**********************      帮助方法        ****************/


    /**
     * 跳转到历史记录
     */
    private fun seekToHistory(): Long {
        // Resumes only when the verified history points at the episode being played and holds a
        // progress of at least 5 * 1000. Progress 12000 resumes at 12000, while 4999 or a
        // different episode starts at 0.
        var time: Long = 0
        if (isHttpVerifyFinish && videoUserInfo != null && videoUserInfo?.playHistoryForAndroid != null && videoUserInfo?.playHistoryForAndroid?.episodes == currentEpisode
                && (videoUserInfo?.playHistoryForAndroid?.playbackProgress ?: 0) >= 5 * 1000) {
            time = (videoUserInfo?.playHistoryForAndroid?.playbackProgress ?: 0).toLong()
        }

        return time
    }


    /**
     * Returns 0 for no local user, an empty token or a database error; with a token it returns 1
     * when isVip is 0 and 2 for any other value.
     */
    private fun getUserStatus(): Int {
        try {
            val response = UserDBManager.query() ?: return 0
            return if (!TextUtils.isEmpty(response.token)) {//用户已登录
                if (response?.isVip == 0) 1 else 2
            } else {
                0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }

    }

    /**
     * Colors the characters from start up to but not including end; when start > end the text
     * comes back with no span.
     */
    fun getColorSpan(des: String, start: Int, end: Int): SpannableString {
        var spannable = SpannableString(des)
        if (start > end) {
            return spannable
        }
        spannable.setSpan(ForegroundColorSpan(activity!!.resources.getColor(R.color.c666666)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        return spannable
    }


    /**
     * Joins the non-empty cast1 to cast4 with " / ": casts "A", "", "B" give "A / B", and no casts
     * give an empty string.
     */
    fun getGuest(): String {
        var casts = ArrayList<String>()
        if (!TextUtils.isEmpty(videoDetailInfo?.cast1)) casts.add(videoDetailInfo?.cast1 ?: "")
        if (!TextUtils.isEmpty(videoDetailInfo?.cast2)) casts.add(videoDetailInfo?.cast2 ?: "")
        if (!TextUtils.isEmpty(videoDetailInfo?.cast3)) casts.add(videoDetailInfo?.cast3 ?: "")
        if (!TextUtils.isEmpty(videoDetailInfo?.cast4)) casts.add(videoDetailInfo?.cast4 ?: "")

        val castsText = StringBuilder()
        for (index in 0 until casts.size) {
            castsText.append(casts[index])
            if (index < casts.size - 1) castsText.append(" / ")
        }

        return castsText.toString()
    }

    /**
     * False whenever verify gave no user info; favorite calls set isCollect locally on success.
     */
    fun isVideoFavorited(): Boolean {
        return videoUserInfo != null && videoUserInfo?.isCollect == 1
    }

    /**
     * Returns the play URL for index, or null when no play list exists; an index past the end is
     * replaced by 0.
     */
    fun getVideoUrl(index: Int): String? {
        var index = index
        var url: String? = null
        if (videoPlayList == null) {
            return null
        }
        index = if (index >= (videoPlayList?.size ?: 0)) 0 else index
        val playBean = videoPlayList?.get(index)
        if (playBean != null) {
            // Tries the hls URL first, then the first file URL, then the first download URL; the
            // empty hls value is returned when none of them has an entry.
            url = playBean.hlsUrl// hls 链接
            if (TextUtils.isEmpty(url)) {
                if (playBean.fileUrls == null || playBean.fileUrls!!.isEmpty()) {
                    if (playBean.downloadUrls == null
                            || playBean.downloadUrls!!.isEmpty()) {
                        return url

                    } else {
                        url = playBean.downloadUrls!![0]?.url
                    }

                } else {
                    url = playBean.fileUrls!![0]?.url
                }
            }
        }
        return url
    }

    /**********************      帮助方法   --end     ****************/

    /****************************           公用业务方法        ******************************/
    private fun initVideoInfoHistoryParams() {
        // Cleared first so fields from an earlier album do not carry into this one's signature.
        params.clear()
        params.put("albumId", videoDetailInfo?.id.toString())
        params.put("albumTitle", videoDetailInfo?.name ?: "")
        params.put("albumImg", videoDetailInfo?.landscape_poster_s ?: "")
        params.put("platform", "mobile-android")
        params.put("channel", ToolUtils.getAppChannel(activity))
        params.put("language", ToolUtils.getAppLanguage(activity))
        params.put("toPay", videoDetailInfo?.pay.toString())
    }

    /**
     * 视频信息和相关推荐数据都加载完成后展示推荐
     */
    private fun showRecommend() {
        // Called from both the recommend callback and showVideoUI; whichever runs second shows the
        // list.
        if (isHttpVideoInfoFinish && isHttpRecommendFinish) {
            activity!!.initRecommend(recommendResponse!!)
        }
    }

    /**
     * Uploads play history for logged-in users only, adding token, current episode and progress to
     * the album fields held in params.
     */
    fun addHistory(stopProgress: Long) {
        if (getUserStatus() == 0) return
        val response = UserDBManager.query()
        params.put("token", response?.token ?: "")
        params.put("episodes", currentEpisode.toString())
        params.put("playbackProgress", stopProgress.toString())
        LogCat.e("vdieo stop progress $stopProgress")
        // The signed string is the token followed by album fields, episode, progress, pay flag,
        // platform, channel and language, in that order; the server's check depends on it.
        var signStr = (response?.token ?: "") + (params.get("albumId")
                + params.get("albumTitle")
                + params.get("albumImg") + params.get("episodes")
                + params.get("playbackProgress") + params.get("toPay")
                + params.get("platform") + params.get("channel")
                + params.get("language"))

        var sign = MD5.getMD5Str(signStr)
        params.put("sign", sign)

        AddHistoryApi.doHttpAddHistory(params, object : CallBackListener<AddHistoryResponse> {
            override fun onSuccess(t: AddHistoryResponse) {
                if ("2".equals(t?.status)) {
                    LogCat.e("历史添加成功...")
                }
            }

            override fun onFailed(e: Throwable?) {
                LogCat.e("历史添加失败...")
            }
        })

    }

    /****************************           公用业务方法 -- end       ******************************/


    /*******************************            客户端上报的统计 ***************************************/
    //播放前
    fun initStatisticVideoInfo() {
        // Starts a new playback record without the detail and fills in the six keys the completion
        // report checks for.
        if (activity == null || videoDetailInfo == null) return
        if (statisticParams == null) {
            statisticParams = HashMap()
        }
        // Clearing means a new episode starts a fresh record instead of keeping the previous start
        // time.
        statisticParams?.clear()
        statisticParams?.put("startTime", System.currentTimeMillis())
        statisticParams?.put("albumId", videoDetailInfo?.id ?: 0)
        statisticParams?.put("albumTitle", videoDetailInfo?.name ?: "")
        statisticParams?.put("albumCategory", videoDetailInfo?.category ?: 0)
        statisticParams?.put("episodes", currentEpisode)
        statisticParams?.put("deviceId", AppInfoUtils.getDeviceId())
        LogCat.e("**************统计视频播放时间**************" + statisticParams?.get("startTime"))
    }

    //播放完成
    fun doHttpVideoCompleteStatistic() {
        try {
            // Only a record holding exactly the six start keys is sent; because the map is cleared
            // after sending, a second completion without a new start sends nothing.
            if (activity == null || statisticParams == null || statisticParams?.size != 6) return
            statisticParams?.put("endTime", System.currentTimeMillis())
            // Copies the record, endTime included, before the shared map is cleared.
            val params = HashMap<String, Any>(statisticParams?.size ?: 0)
            for (key in statisticParams!!.keys) {
                val value = statisticParams?.get(key)!!
                params.put(key, value)
            }
            StatisticUtils.doHttpVideo(params)
            statisticParams?.clear()
            LogCat.e("**************上报视频播放时间统计**************")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /****************************           点击后接口业务方法       ******************************/
    /**
     * 取消收藏
     */
    fun doHttpCancelFavorite() {
        // Signs token, albumId, platform, channel and language in that order; on success the local
        // favorite flag is cleared.
        activity!!.showLoading()
        val params = HashMap<String, String>()
        val response = UserDBManager.query()
        params.put("token", response?.token ?: "")
        params.put("albumId", videoDetailInfo?.id.toString())

        params.put("platform", "mobile-android")
        params.put("channel", ToolUtils.getAppChannel(activity))
        params.put("language", ToolUtils.getAppLanguage(activity))
        params.put("sign", MD5.getMD5Str(
                params.get("token") + params.get("albumId") + params.get("platform") + params.get("channel") + params.get("language")
        ))

        CancelFavoriteApi.doHttpCancelFavorite(params, object : CallBackListener<AddHistoryResponse> {
            override fun onSuccess(t: AddHistoryResponse) {
                if (activity!!.isFinishing) return
                activity!!.hideLoading()
                // Status "2" means success; a null user info is replaced by an empty response so
                // the favorite icon can still update.
                if ("2".equals(t?.status)) {
                    if (videoUserInfo == null) {
                        videoUserInfo = VideoVerifyResponse()
                    }
                    videoUserInfo?.isCollect = 0
                    activity!!.setFavoriteUI(isVideoFavorited())
                } else {
                    showErrorDialog(HTTP_ERROR_CANCEL_FAVORITE)
                }
            }

            override fun onFailed(e: Throwable?) {
                if (activity!!.isFinishing) return
                activity!!.hideLoading()
                showErrorDialog(HTTP_ERROR_CANCEL_FAVORITE)
            }
        })
    }

    /**
     * 添加收藏
     */
    fun doHttpAddFavorite() {
        // Signs token, albumId, albumTitle, albumImg, toPay, platform, channel and language in
        // that order.
        activity.showLoading()
        val params = HashMap<String, String>()
        val response = UserDBManager.query()
        params.put("token", response?.token ?: "")
        params.put("albumId", videoDetailInfo?.id.toString())
        params.put("albumTitle", videoDetailInfo?.name ?: "")
        params.put("albumImg", videoDetailInfo?.landscape_poster_s ?: "")
        params.put("toPay", videoDetailInfo?.pay.toString())
        params.put("platform", "mobile-android")
        params.put("channel", ToolUtils.getAppChannel(activity))
        params.put("language", ToolUtils.getAppLanguage(activity))
        params.put("sign", MD5.getMD5Str(
                params.get("token") + params.get("albumId") + params.get("albumTitle") + params.get("albumImg") + params.get("toPay") + params.get("platform") + params.get("channel") + params.get("language")
        ))

        AddFavoriteApi.doHttpAddFavorite(params, object : CallBackListener<AddHistoryResponse> {
            override fun onSuccess(t: AddHistoryResponse) {
                if (activity.isFinishing) return
                activity.hideLoading()
                // Both "2" and "3" count as success and mark the album as a favorite locally.
                if ("3".equals(t?.status) || "2".equals(t?.status)) {//状态3即默认为成功
                    if (videoUserInfo == null) {
                        videoUserInfo = VideoVerifyResponse()
                    }
                    videoUserInfo?.isCollect = 1
                    activity.setFavoriteUI(isVideoFavorited())
                } else {
                    showErrorDialog(HTTP_ERROR_ADD_FAVORITE)
                }
            }

            override fun onFailed(e: Throwable?) {
                if (activity.isFinishing) return
                activity.hideLoading()
                showErrorDialog(HTTP_ERROR_ADD_FAVORITE)
            }
        })
    }

    /****************************           公用方法：网络请求的错误和业务的错误       ******************************/
    /**
     * 请求失败错误弹框
     */
    private fun showErrorDialog(type: Int) {
        // A dialog is built for each error unless one is still showing, so retry re-runs the
        // request that failed; any other type re-runs both detail and verify.
        if (errorDialog?.isShowing != true) {
            errorDialog = DialogUtils.showErrorDialog(activity!!, activity!!.getString(R.string.service_faild), activity!!.getString(R.string.btn_try),
                    ColorDialog.OnPositiveListener {
                        activity!!.showLoading()
                        if (type == HTTP_ERROR_VIDEO_INFO) {
                            doHttpGetVideoDetail()
                        } else if (type == HTTP_ERROR_VERIFY) {
                            doHttpVerify()
                        } else if (type == HTTP_ERROR_MOVIE) {
                            activity.showVideoLoading()
                            doHttpGetMovie()
                        } else if (type == HTTP_ERROR_ALBUME) {
                            activity.showVideoLoading()
                            doHttpGetAlbum()
                        } else if (type == HTTP_ERROR_CANCEL_FAVORITE) {
                            doHttpCancelFavorite()
                        } else if (type == HTTP_ERROR_ADD_FAVORITE) {
                            doHttpAddFavorite()
                        } else {
                            doHttpGetVideoDetail()
                            doHttpVerify()
                        }
                        it.dismiss()
                    }, activity!!.getString(R.string.btn_cancel),
                    ColorDialog.OnNegativeListener {
                        it.dismiss()
                        // Cancelling after a verify error marks verify as finished, so
                        // updateUserInfo waits only on video info.
                        if (type == HTTP_ERROR_VERIFY) {
                            isHttpVerifyFinish = true
                        }
                    })
        } else {
            // While a dialog is showing, a later error only re-shows it, so its retry keeps the
            // type it was built with.
            errorDialog?.show()
        }
    }

    /**
     * 地区限制弹框
     */
    private fun showAreaLimitDialog() {
        // Offers a single button that closes the screen, and only while the activity is still
        // alive.
        if (activity == null || activity.isFinishing) return
        DialogUtils.showWarnDialog(activity, activity.getString(R.string.play_limit_area), activity.getString(R.string.btn_back), ColorDialog.OnPositiveListener {
            if (activity != null && !activity.isFinishing) {
                activity?.finish()
                it.dismiss()
            }
        })
    }

    /**
     * 4G弹出警告
     */
    private fun show4GDialog() {
        // Shows a mobile-data playback warning through AlertUtils while the activity is alive.
        if (activity != null && !activity.isFinishing) {
            AlertUtils.alert(activity, "请注意，您正在使用移动流量播放！")

        }
    }


}
