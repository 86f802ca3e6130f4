/*
 * Drives a video detail screen from loading to playback. loadVideoDetail reads the video id and
 * fetches the album details. Users with a stored token then go through a verify request; after
 * that, genre 3 loads a single movie and any other genre loads its episodes page by page.
 * showVideoUI builds the play list, the episode list, and the history and statistics parameters,
 * then plays the video, sends the user to login, or asks first on a non-Wi-Fi network. The
 * presenter keeps the fetched responses, the play list and currentEpisode for later calls. Failed
 * requests open a retry dialog that re-runs the request matching an error code.
 */
package com.sollano.uu.mvp.presenter

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan

import com.sollano.basetools.db.UserInfoResponse
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.MD5
import com.sollano.retrofitutils.api.AddFavoriteApi
import com.sollano.retrofitutils.api.AddHistoryApi
import com.sollano.retrofitutils.api.CancelFavoriteApi
import com.sollano.retrofitutils.api.VideoDetailApi
import com.sollano.retrofitutils.api.VideoStatisticsApi
import com.sollano.retrofitutils.api.VideoVerifyUserApi
import com.sollano.retrofitutils.response.AddHistoryResponse
import com.sollano.retrofitutils.response.RecommendResponse
import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.retrofitutils.response.VideoList
import com.sollano.retrofitutils.response.VideoResponse
import com.sollano.retrofitutils.response.VideoVerifyResponse
import com.sollano.uu.R
import com.sollano.uu.UserActivity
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

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VideoDetailPresenter constructor(activity: VideoDetailActivity) {

    /**
     * The screen every callback reports to; callbacks that touch it return early once it is
     * finishing.
     */
    var activity: VideoDetailActivity = activity
    /**
     * 1-based page cursor for the episode request. It only advances after a non-empty page, so a
     * retry asks for the same page again.
     */
    private var pageNum = 1
    /**
     * Album details from the first request. The movie or album choice, pay rules, episode bounds
     * and all request parameters are read from it.
     */
    var videoDetailInfo: VideoInfoResponse? = null
    /**
     * Verify result, kept only when its status is "4". It stays null for guests and after the
     * verify fallback, and then no history offset is used and favorite state reads as false.
     */
    private var videoUserInfo: VideoVerifyResponse? = null
    private var videoId: Int = 0
    /**
     * Collects the episode pages, or wraps the single movie response, as input for
     * VideoUtils.getVideoUrlList.
     */
    private var videoList: VideoList? = null
    /**
     * Kept so that a second error reshows the open dialog instead of stacking a new one.
     */
    private var errorDialog: ColorDialog? = null
    /**
     * Play entries indexed by episode position. currentEpisode, getVideoUrl and the episode
     * adapter all index into this list.
     */
    private var videoPlayList: ArrayList<VideoPlayBean>? = null

    //网络请求错误的类型
    private val HTTP_ERROR_VERIFY = 1
    /**
     * These codes tell showErrorDialog which request its retry button re-runs.
     */
    private val HTTP_ERROR_VIDEO_INFO = 0
    private val HTTP_ERROR_MOVIE = 2
    private val HTTP_ERROR_ALBUME = 3
    private val HTTP_ERROR_CANCEL_FAVORITE = 4
    private val HTTP_ERROR_ADD_FAVORITE = 5

    //网络请求失败的次数
    private var userVerifyTimes: Int = 0
    //网络请求每页的最终参数
    private var finalPerPage: Int = 0

    /**
     * History request parameters. initVideoInfoHistoryParams fills the fixed part, and addHistory
     * overwrites token, episodes, progress and sign on each call.
     */
    private val params: HashMap<String, String> = HashMap<String, String>()
    private var videoPlayBean: VideoPlayBean? = null

    //视频统计上报参数
    private var statisticParams: HashMap<String, String>? = null

    /**
     * Holds the episode count still to fetch during paging. Once loading ends it holds the number
     * of entries collected.
     */
    var episodeCount: Int = 0


    fun loadVideoDetail() {
        // A missing extra yields the default 0, so the same check rejects both absent and
        // non-positive ids.
        videoId = activity.intent.getIntExtra(Constants.INTENT_KEY_TO_VIDEODETAIL, 0)
        if (videoId <= 0) {
            activity.doVideoIdError()
            return
        }
        activity.showLoading()
        doHttpGetVideoDetail()
    }


    private fun doHttpGetVideoDetail() {
        VideoDetailApi.doHttpGetVideoDetail(videoId, object : CallBackListener<VideoInfoResponse> {
            override fun onSuccess(t: VideoInfoResponse) {
                if (activity.isFinishing)
                    return
                videoDetailInfo = t
                // Only users with a token (status 1 or 2) need the verify call; guests go straight
                // to loading the video.
                if (getUserStatus() != 0) {
                    doHttpVerify()
                } else {
                    getVideoInfo()
                }
            }

            override fun onFailed(e: Throwable?) {
                if (activity.isFinishing)
                    return
                e?.printStackTrace()
                activity.hideLoading()
                showErrorDialog(HTTP_ERROR_VIDEO_INFO)
            }
        })
    }

    /**
     * Index into videoPlayList of the episode being played. It is set from play history and from
     * clicks, and it is read by the pay checks and by addHistory.
     */
    var currentEpisode: Int = 0
    var previousEpisode: Int = 0

    private fun doHttpVerify() {


        val user = UserDBManager.query()
        val map = HashMap<String, String>()
        // The sign is the MD5 of token, albumId, platform, channel and language joined with no
        // separator, in that order. The same fields are signed for cancelling a favorite.
        map.put("token", user.token ?: "")
        map.put("albumId", videoDetailInfo?.id.toString())
        map.put("platform", "mobile-android")
        map.put("channel", ToolUtils.getAppChannel(activity))
        map.put("language", ToolUtils.getAppLanguage(activity))
        map.put("sign", MD5.getMD5Str(
                map.get("token") + map.get("albumId") + map.get("platform") + map.get("channel") + map.get("language")))

        VideoVerifyUserApi.doHttpVerify(map, object : CallBackListener<VideoVerifyResponse> {
            override fun onSuccess(t: VideoVerifyResponse) {
                if (activity == null || activity.isFinishing)
                    return

                // Any status other than "4" counts as a failed verify. It shares the
                // userVerifyTimes counter with onFailed.
                if ("4" == t.status) {
                    videoUserInfo = t
                    getVideoInfo()
                } else {
                    // The counter reaches 3 after three retries, so a fourth failure loads the
                    // video without user info and resets the count. For example, with the counter
                    // at 3, a failure stores no user info and calls getVideoInfo.
                    if (userVerifyTimes >= 3) {
                        videoUserInfo = null
                        getVideoInfo()
                        userVerifyTimes = 0
                    } else {
                        userVerifyTimes++
                        activity.hideLoading()
                        showErrorDialog(HTTP_ERROR_VERIFY)
                    }
                }
            }

            override fun onFailed(e: Throwable?) {
                if (activity == null || activity.isFinishing)
                    return
                e?.printStackTrace()
                if (userVerifyTimes >= 3) {
                    videoUserInfo = null
                    getVideoInfo()
                    userVerifyTimes = 0
                } else {
                    userVerifyTimes++
                    activity.hideLoading()
                    showErrorDialog(HTTP_ERROR_VERIFY)
                }
            }
        })
    }

    private fun getVideoInfo() {
        // Genre 3 is treated as a single movie. Every other genre is paged as episodes, and the
        // count is raised to at least 100, so eps 12 becomes 100 and eps 250 stays 250.
        if (videoDetailInfo != null && videoDetailInfo?.genre_id == 3) {
            doHttpGetMovie()
        } else {
            episodeCount = videoDetailInfo?.eps ?: 0
            if (episodeCount < 100)
                episodeCount = 100
            doHttpGetAlbum()
        }
    }

    private fun doHttpGetMovie() {
        // vimeo_id and vimeo_token must be non-null here, otherwise the double-bang throws.
        VideoResponse().doHttpMovie(videoDetailInfo?.vimeo_id!!,
                videoDetailInfo?.vimeo_token!!, object : CallBackListener<VideoResponse> {
            override fun onSuccess(t: VideoResponse) {
                if (activity == null || activity.isFinishing)
                    return
                activity.hideLoading()

                // The movie is accepted if either files or download is present and at least one of
                // them is non-empty. Both null or both empty leads to the retry dialog.
                if (t.files != null || t.download != null) {
                    if ((t.files?.size ?: 0) == 0 && (t.download?.size ?: 0) == 0) {
                        showErrorDialog(HTTP_ERROR_MOVIE)
                        return
                    } else {
                        // The single response is wrapped in a one-item VideoList so showVideoUI
                        // handles movies and albums the same way.
                        videoList = VideoList()
                        videoList?.data = ArrayList()
                        videoList?.data!!.add(t)
                        showVideoUI()
                    }
                } else {
                    showErrorDialog(HTTP_ERROR_MOVIE)
                }
            }

            override fun onFailed(e: Throwable?) {
                if (activity.isFinishing)
                    return
                activity.hideLoading()
                showErrorDialog(HTTP_ERROR_MOVIE)
            }
        })
    }

    private fun doHttpGetAlbum() {
        // Later pages keep 100, so that the page numbers count in the same page size.
        val pageSize = if (episodeCount > 100 || pageNum > 1) 100 else episodeCount

        // A fresh load from page 1 empties data left by an earlier attempt, so a retry does not
        // duplicate episodes.
        if (pageNum == 1 && videoList?.data != null) {
            videoList?.data?.clear()
        }
        finalPerPage = pageSize

        val videoListTemp = VideoList()
        videoListTemp.doHttpAlbum(videoDetailInfo?.vimeo_id!!, videoDetailInfo?.vimeo_token!!, pageNum, pageSize,
                TYPE_SORT_ALPHABETICAL, object : CallBackListener<VideoList> {
            override fun onSuccess(t: VideoList) {
                if (activity.isFinishing)
                    return

                activity.hideLoading()
                if (t.data != null && t.data?.size != 0) {
                    //剩余待请求的剧集数
                    episodeCount -= finalPerPage
                    if (episodeCount > 0) {
                        pageNum++
                        if (videoList == null) {
                            videoList = t
                        } else {
                            videoList?.data?.addAll(t.data!!)
                        }
                        doHttpGetAlbum()
                        return
                    } else if (videoList == null) {
                        videoList = t
                    } else {
                        videoList?.data?.addAll(t.data!!)
                    }
                    // Once paging ends, the count becomes the real number of entries collected, or
                    // 1 if there is no data.
                    episodeCount = videoList?.data?.size ?: 1
                    showVideoUI()
                } else {
                    // An empty page, even after earlier pages loaded, goes to the retry dialog,
                    // and the retry asks for the same pageNum.
                    showErrorDialog(HTTP_ERROR_ALBUME)
                }
            }

            override fun onFailed(e: Throwable?) {
                if (activity.isFinishing)
                    return
                e?.printStackTrace()
                activity.hideLoading()
                showErrorDialog(HTTP_ERROR_ALBUME)
            }
        })

    }

    private fun showVideoUI() {
        // The recommend request is started before any check, so it runs even when the area limit
        // stops playback.
        doHttpGetRecommend()

        // An area-limited video only shows the dialog whose button closes the screen; no play list
        // is built.
        if (videoDetailInfo != null && videoDetailInfo!!.isLimitedArea) {
            showAreaLimitDialog()
            return
        }
        if (videoDetailInfo != null && videoDetailInfo!!.genre_id == 4) {
            // Genre 4 episodes are reversed before the play list is built, so play list indexes
            // follow the reversed order.
            videoList?.data?.reverse()
        }

        videoPlayList = VideoUtils.getVideoUrlList(videoDetailInfo?.genre_id, videoDetailInfo?.name, videoList!!)
        if (videoPlayList == null || videoPlayList?.size == 0) {
            // An empty play list reuses the video-info error code, so retrying starts again from
            // the detail request.
            showErrorDialog(HTTP_ERROR_VIDEO_INFO)
            return
        }
        activity.showVideoInfoUI(videoDetailInfo!!)

        //保存用户数据到数据库
        if (videoUserInfo != null) {
            // A stored user is updated in place, or a new one is created. The token and VIP flag
            // from the verify reply are saved so later getUserStatus calls reflect them.
            val userDB = UserDBManager.query()
            var user = if (userDB == null) UserInfoResponse() else userDB
            user.token = if (videoUserInfo != null) videoUserInfo!!.token else null
            user.isVip = if (videoUserInfo != null) videoUserInfo!!.isVip else 0
            UserDBManager.insert(user)
        }

        // Resume from the episode in the play history, or from the first entry when there is none.
        currentEpisode = videoUserInfo?.playHistoryForAndroid?.episodes ?: 0

        if (videoDetailInfo != null && videoDetailInfo!!.genre_id == 3) {
            activity.hideEpisodeView()
        } else {
            activity.showEpisodeView()
            // Genre 4 uses isTV false, and so does no other genre. Paid episodes come first for
            // genre 4 and last for the others, matching isVideoNeedPay.
            val isTV = (videoDetailInfo == null) ||
                    (videoDetailInfo!!.genre_id != 4)
            val eps = videoDetailInfo?.eps ?: 0
            // startPos is the paid boundary handed to the adapter. With eps 40 and pay_eps 10, a
            // paid non-genre-4 video gives 30 and a paid genre 4 video gives 10. Unpaid videos
            // give eps or 0.
            val startPos = if (videoDetailInfo != null && videoDetailInfo!!.pay) {
                if (isTV)
                    eps - (videoDetailInfo?.pay_eps ?: 0)
                else
                    (videoDetailInfo?.pay_eps ?: 0)
            } else {
                if (isTV)
                    eps
                else
                    0
            }

            recyclerAdapter = EpisodeAdapter(activity, currentEpisode, startPos, isTV, videoPlayList!!)
            recyclerAdapter?.setListener(object : EpisodeAdapter.OnItemClickListener {
                override fun onItemClick(pos: Int) {
                    onEpisodeClick(pos)
                }

            })
            // 初始化 剧集
            activity.initEpisodeView(recyclerAdapter!!)
        }

        // Both parameter maps must be filled before playback starts, because addHistory and
        // doHttpStatictis only add to them.
        initVideoInfoHistoryParams()
        initStatisticVideoInfo()

        if (ToolUtils.getNetworkState(activity) == ToolUtils.NETWORK_WIFI) {
            prepareVideoPlay(true)
        } else {
            show4GDialog()
        }
    }

    var recyclerAdapter: EpisodeAdapter? = null

    /**
     * 切换剧集，重置参数
     *
     * @param pos
     */
    fun onEpisodeClick(pos: Int) {

        // Switches to the episode at pos. Progress and statistics are reported for the old episode
        // first, because addHistory reads currentEpisode.
        var position = pos
        try {
            // Errors from stopping the current playback are only printed, so the switch still goes
            // ahead.
            activity?.stopPlayback()
            activity?.showVideoLoading()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Positions past the end of the list fall back to the first episode. For example, pos 12
        // with 10 entries becomes 0.
        position = if (position >= (videoPlayList?.size ?: 0)) 0 else position

        if (getUserStatus() != 0)
            // The player position at this moment is the stopping point of the episode being left.
            addHistory(activity.videoPlayer.currentPosition.toLong())
        doHttpStatictis()

        // Only now does the new episode become current, after both reports have used the old one.
        currentEpisode = position
        recyclerAdapter?.notifyDataSetChanged()
        if (ToolUtils.getNetworkState(activity) == ToolUtils.NETWORK_WIFI)
            prepareVideoPlay(true)
        else
            show4GDialog()
    }

    /**
     * 准备进行播放
     *
     * @param isToPlayerActivity 是否跳转页面
     */
    private fun prepareVideoPlay(isToPlayerActivity: Boolean) {
        //1.判断用户是否登录
        val userStatus = getUserStatus()
        // VIP users play every episode. Users with a token but no VIP play only unpaid episodes,
        // and nothing starts here otherwise. Guests on a paid episode are sent to login only when
        // isToPlayerActivity is true.
        if (userStatus == 2) {
            initPlayVideo(false)
        } else if (userStatus == 1) {
            //非会员类型的用户判断是否需要支付
            if (!isVideoNeedPay()) {
                initPlayVideo(true)
            }
        } else {
            //未登录的用户判断是否需要支付,如果需要支付，跳转登录页面，如果不需要，直接播放
            if (isVideoNeedPay()) {
                if (isToPlayerActivity)
                    toLoginActivity()
            } else {
                initPlayVideo(true)
            }
        }
    }

    /**
     * 初始化视频
     */
    private fun initPlayVideo(isShowAd: Boolean) {
        // Plays currentEpisode from its saved offset, or from 0. The isShowAd argument is not
        // read.
        activity.showVideoLoading()
        val historyTime = seekToHistory()
        activity.play(currentEpisode, historyTime, true)
    }

    /**
     * 获取视频播放历史记录
     */
    private fun seekToHistory(): Long {
        // The saved progress is used only for the same episode and when it is at least 5000. For
        // example, episode 3 with progress 4000 starts at 0.
        if (videoUserInfo != null && videoUserInfo?.playHistoryForAndroid != null
                && videoUserInfo?.playHistoryForAndroid?.episodes == currentEpisode
                && videoUserInfo?.playHistoryForAndroid?.playbackProgress ?: 0 >= 5000) {
            return videoUserInfo?.playHistoryForAndroid?.playbackProgress?.toLong() ?: 0L
        }
        return 0
    }


    //////-----------视频播放的限制情况BEGIN------------------
    /**
     * 是否需要支付视频
     *
     * @return
     */
    private fun isVideoNeedPay(): Boolean {
        // Genre 3 or unknown genre uses the pay flag alone. Genre 4 charges episodes below
        // pay_eps, and other genres charge the last pay_eps episodes. With eps 40 and pay_eps 10,
        // that means genre 4 indexes 0–9 and other genres indexes 30–39.
        val genreId = videoDetailInfo?.genre_id
        if (genreId == null || genreId == 3) {
            return videoDetailInfo?.pay ?: false
        } else if (genreId == 4) {
            val beforePay = currentEpisode < (videoDetailInfo?.pay_eps ?: 0)
            return if (videoDetailInfo != null && videoDetailInfo!!.pay && beforePay) true else false
        } else {
            val afterPay = currentEpisode >= (videoDetailInfo?.eps
                    ?: 0) - (videoDetailInfo?.pay_eps ?: 0)
            return if (videoDetailInfo != null && videoDetailInfo!!.pay && afterPay) true else false
        }
    }


    /**
     * 获取用户状态
     *
     * @return
     */
    private fun getUserStatus(): Int {
        // Returns 0 when there is no user or no token, 1 for a token with isVip 0, and 2 for a
        // token with any other isVip value.
        val info = UserDBManager.query()
        return if (info != null) {
            if (!TextUtils.isEmpty(info.token)) {
                if (info.isVip == 0) 1 else 2
            } else {
                0
            }
        } else {
            0
        }
    }

    /**
     * 给指定区间的文字设置颜色
     *
     * @param des
     * @param start
     * @param end
     * @return
     */
    fun getColorSpan(des: String, start: Int, end: Int): SpannableString {
        // A start greater than end returns the text without a color. Otherwise start and end must
        // lie within des, because SpannableString rejects spans outside the text.
        val span = SpannableString(des)
        if (start > end) return span
        span.setSpan(
                ForegroundColorSpan(activity.resources.getColor(R.color.c666666)),
                start,
                end,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return span
    }


    /**
     * 获取演员名单
     *
     * @return
     */
    fun getGuest(): String {
        // Joins the non-empty cast1 to cast4 in order with " / " between them. With no cast it
        // returns an empty string.
        val temp = ArrayList<String>()
        if (!TextUtils.isEmpty(videoDetailInfo?.cast1))
            temp.add(videoDetailInfo?.cast1 ?: "")
        if (!TextUtils.isEmpty(videoDetailInfo?.cast2))
            temp.add(videoDetailInfo?.cast2 ?: "")
        if (!TextUtils.isEmpty(videoDetailInfo?.cast3))
            temp.add(videoDetailInfo?.cast3 ?: "")
        if (!TextUtils.isEmpty(videoDetailInfo?.cast4))
            temp.add(videoDetailInfo?.cast4 ?: "")

        val sBuilder = StringBuilder()
        for (i in temp.indices) {
            sBuilder.append(temp[i])
            if (i < temp.size - 1) {
                sBuilder.append(" / ")
            }
        }
        return sBuilder.toString()
    }

    /**
     * 视频是否被收藏
     */
    fun isVideoFavorited(): Boolean {
        // Null user info or any isCollect value other than 1 counts as not favorited.
        return videoUserInfo?.isCollect == 1
    }

    /**
     * 是否登录而来
     */
    fun doBackFromLogin() {
        // A logged-in user retries playback, and a VIP also refreshes the adapter so paid episodes
        // redraw. Without a login, genre 3 stops here. Other genres swap currentEpisode and
        // previousEpisode and play the swapped-in episode from 0 if it is free.
        val type = getUserStatus()
        if (type != 0) {
            prepareVideoPlay(true)
            if (type == 2)
                recyclerAdapter?.notifyDataSetChanged()
        } else {
            //未登录用户,
            if (!(videoDetailInfo == null || videoDetailInfo!!.genre_id != 3)) {
                return
            }
            val temp = currentEpisode
            currentEpisode = previousEpisode
            previousEpisode = temp

            //未登录 判断支付集数
            if (!isVideoNeedPay()) {
                activity.play(currentEpisode, 0, true)
            }
        }
    }

    /**
     * 是否是VIP回来的
     */
    fun doBackFromVip() {
        // A VIP refreshes the episode list and retries playback with no login redirect. Any other
        // user of a genre other than 3 only plays the current episode from 0 when it is free.
        val type = getUserStatus()
        if (type == 2) {
            recyclerAdapter?.notifyDataSetChanged()
            prepareVideoPlay(false)
        } else {
            if (videoDetailInfo == null || videoDetailInfo!!.genre_id != 3) {
                if (!isVideoNeedPay())
                    activity.play(currentEpisode, 0L, true)
            }
        }
    }

    /**
     * 获取网络播放 url
     *
     * @return
     */
    fun getVideoUrl(index: Int): String? {
        // An index past the end falls back to 0. A null list returns null.
        val pos = if (videoPlayList != null && index >= videoPlayList?.size ?: 0) 0 else index
        return videoPlayList?.get(pos)?.hlsUrl
    }

    /**
     * 获取指定位置的播放信息
     *
     * @return
     */
    fun getVideoUrls(startPos: Int): VideoPlayBean? {
        // startPos must be a valid index when the list exists, since ArrayList.get throws
        // otherwise.
        if (videoPlayList != null) {
            return videoPlayList?.get(startPos)
        }
        return null
    }

    /**
     * 获取用户是否是VIP
     *
     * @return
     */
    private fun getUserVipStatus(): Int {
        // Uses the same 0/1/2 codes as getUserStatus but ignores the token. For a VIP it also
        // copies isVip into videoUserInfo, creating the object if needed.
        val user = UserDBManager.query()
        var isVip = 0
        if (user != null) {
            if (user.isVip == 1) {
                if (videoUserInfo == null) videoUserInfo = VideoVerifyResponse()
                videoUserInfo?.isVip = user.isVip
                isVip = 2
            } else {
                isVip = 1
            }
        }
        return isVip
    }

    /**
     * Requires the play list to be built and pos to be in range, because of the double-bang and
     * get.
     */
    fun setCurrentEpisodePos(pos: Int) {
        currentEpisode = pos
        videoPlayBean = videoPlayList!!.get(pos)
    }


    //////------------视频历史记录功能BEGIN---------------
    private fun initVideoInfoHistoryParams() {
        params.clear()
        // A null videoDetailInfo turns into the text "null" for albumId and toPay, since Kotlin's
        // nullable toString is used.
        params.put("albumId", videoDetailInfo?.id.toString())
        params.put("albumTitle", videoDetailInfo?.name ?: "")
        params.put("albumImg", videoDetailInfo?.landscape_poster_s ?: "")
        params.put("platform", "mobile-android")
        params.put("channel", ToolUtils.getAppChannel(activity))
        params.put("language", ToolUtils.getAppLanguage(activity))
        params.put("toPay", videoDetailInfo?.pay.toString())
    }


    ////////---------获取推荐列表的数据--------------
    private fun doHttpGetRecommend() {
        // The album id must be non-null here. An empty or failed result hides the recommend area.
        RecommendResponse().doHttpListData(videoDetailInfo?.id!!, object : CallBackListener<RecommendResponse> {
            override fun onSuccess(t: RecommendResponse) {
                if (activity.isFinishing)
                    return
                if (t.data != null && t.data?.size != 0) {
                    activity.initRecommend(t)
                } else {
                    activity.hideRecommend()
                }
            }

            override fun onFailed(e: Throwable?) {
                if (activity.isFinishing)
                    return
                activity.hideRecommend()
            }
        })
    }

    /**
     * 上报观看进度
     */
    fun addHistory(stopProgress: Long) {
        val type = getUserStatus()
        // Guests never report progress. Users without VIP skip reporting on paid episodes.
        if (type == 0 || (type == 1 && isVideoNeedPay())) {
            return
        }
        val userinfo = UserDBManager.query()
        params.put("token", userinfo?.token ?: "")
        params.put("episodes", currentEpisode.toString())
        params.put("playbackProgress", stopProgress.toString())
        LogCat.e("vdieo stop progress $stopProgress")
        // The sign is the MD5 of token, albumId, albumTitle, albumImg, episodes, playbackProgress,
        // toPay, platform, channel and language, joined in that order with no separator.
        val signSource = (userinfo?.token ?: "") +
                (params.get("albumId") + params.get("albumTitle") + params.get("albumImg")
                + params.get("episodes") + params.get("playbackProgress") + params.get("toPay")
                + params.get("platform") + params.get("channel") + params.get("language"))
        val sign = MD5.getMD5Str(signSource)
        params.put("sign", sign)

        AddHistoryApi.doHttpAddHistory(params, object : CallBackListener<AddHistoryResponse> {
            override fun onSuccess(t: AddHistoryResponse) {
                // Only status "2" is logged as success. Neither result changes any state.
                if ("2" == t.status) {
                    LogCat.e("历史添加成功...")
                }
            }

            override fun onFailed(e: Throwable?) {
                LogCat.e("历史添加失败...")
            }
        })
    }

    //////---------------------统计视频功能 BEGIN------------------------

    /**
     * 统计用户观看视频的时长
     */
    private fun initStatisticVideoInfo() {
        if (activity == null)
            return
        // startTime is set once here, so reports after later episode switches still carry this
        // same start.
        statisticParams = ToolUtils.getStatisticParams(activity)
        val format = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault())
        val date = Date()
        statisticParams?.put("startTime", format.format(date))
        statisticParams?.put("albumId", videoDetailInfo?.id.toString())
        statisticParams?.put("albumTitle", videoDetailInfo?.name ?: "")
        // Defaults to "0" when no verify info exists. token is added only when a stored user
        // exists.
        statisticParams?.put("isCollection", videoUserInfo?.isCollect?.toString() ?: "0")

        val user = UserDBManager.query()
        if (user != null) {
            statisticParams?.put("token", user.token)
        }
    }

    /**
     * Adds the player's current position as watchLength and the time now as endTime. If
     * statisticParams was never built, nothing is sent.
     */
    fun doHttpStatictis() {
        statisticParams?.put("watchLength", activity.videoPlayer.currentPosition.toString())
        val format = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault())
        val date = Date()
        statisticParams?.put("endTime", format.format(date))

        if (activity == null || statisticParams == null)
            return
        LogCat.e("上报统计数据...")
        VideoStatisticsApi.doHttpVideoStatistics(statisticParams!!, object : CallBackListener<AddHistoryResponse> {
            override fun onSuccess(t: AddHistoryResponse) {
                LogCat.e("统计成功...")
            }

            override fun onFailed(e: Throwable?) {
                LogCat.e("统计失败...")
            }
        })
    }
    //////---------------------统计视频功能 END-------------------------

    /**
     * 取消收藏
     */
    fun doHttpCancelFavorite() {
        activity.showLoading()
        val map = HashMap<String, String>()
        val user = UserDBManager.query()
        // Signed with the same five fields, in the same order, as the verify request.
        map.put("token", user?.token ?: "")
        map.put("albumId", videoDetailInfo?.id.toString())
        map.put("platform", "mobile-android")
        map.put("channel", ToolUtils.getAppChannel(activity))
        map.put("language", ToolUtils.getAppLanguage(activity))
        map.put("sign", MD5.getMD5Str(
                map.get("token") + map.get("albumId") + map.get("platform") + map.get("channel") + map.get("language")))

        CancelFavoriteApi.doHttpCancelFavorite(map, object : CallBackListener<AddHistoryResponse> {
            override fun onSuccess(t: AddHistoryResponse) {
                if (activity.isFinishing)
                    return
                activity.hideLoading()

                // Only status "2" counts as success. videoUserInfo is created if missing so
                // isVideoFavorited can read the new state.
                if (t.status == "2") {
                    if (videoUserInfo == null) videoUserInfo = VideoVerifyResponse()
                    videoUserInfo?.isCollect = 0
                    activity.setFavoriteUI(isVideoFavorited())
                } else {
                    showErrorDialog(HTTP_ERROR_CANCEL_FAVORITE)
                }
            }

            override fun onFailed(e: Throwable?) {
                if (activity.isFinishing)
                    return
                activity.hideLoading()
                showErrorDialog(HTTP_ERROR_CANCEL_FAVORITE)
            }
        })
    }

    /**
     * 收藏视频
     */
    fun doHttpAddFavorite() {
        activity.showLoading()
        val map = HashMap<String, String>()
        val user = UserDBManager.query()
        map.put("token", user?.token ?: "")
        map.put("albumId", videoDetailInfo?.id.toString())
        map.put("albumTitle", videoDetailInfo?.name ?: "")
        map.put("albumImg", videoDetailInfo?.landscape_poster_s ?: "")
        // The sign for adding a favorite also covers albumTitle, albumImg and toPay, between
        // albumId and platform.
        map.put("toPay", videoDetailInfo?.pay.toString())
        map.put("platform", "mobile-android")
        map.put("channel", ToolUtils.getAppChannel(activity))
        map.put("language", ToolUtils.getAppLanguage(activity))
        map.put("sign", MD5.getMD5Str(
                map.get("token") + map.get("albumId")
                        + map.get("albumTitle") + map.get("albumImg")
                        + map.get("toPay") + map.get("platform") + map.get("channel") + map.get("language")
        ))

        AddFavoriteApi.doHttpAddFavorite(map, object : CallBackListener<AddHistoryResponse> {
            override fun onSuccess(t: AddHistoryResponse) {
                if (activity.isFinishing)
                    return
                activity.hideLoading()

                // Both status "3" and status "2" are treated as favorited.
                if (t.status == "3" || t.status == "2") {
                    if (videoUserInfo == null) videoUserInfo = VideoVerifyResponse()
                    videoUserInfo?.isCollect = 1
                    activity.setFavoriteUI(isVideoFavorited())
                } else {
                    showErrorDialog(HTTP_ERROR_ADD_FAVORITE)
                }
            }

            override fun onFailed(e: Throwable?) {
                if (activity.isFinishing)
                    return
                activity.hideLoading()
                showErrorDialog(HTTP_ERROR_ADD_FAVORITE)
            }
        })
    }

    /**
     * 跳转到登录界面
     */
    fun toLoginActivity() {
        // Shows a notice, then opens the login screen under request code 1000. The extras name the
        // login type and where to return afterwards.
        AlertUtils.alert(activity, activity.getString(R.string.play_login))
        val intent = Intent(activity, UserActivity::class.java)
        intent.putExtra(Constants.INTENT_KEY_TO_USER, Constants.USER_TPYE_LOGIN)
        intent.putExtra(Constants.INTENT_KEY_TO_AFTER_LOGIN, Constants.LOGIN_AFTER_TO_VIDEODETAIL)
        activity.startActivityForResult(intent, 1000)
    }


    /**
     * 联网失败的处理弹窗
     */
    private fun showErrorDialog(errorType: Int) {
        // A dialog is built for each error unless one is still showing, so retry re-runs the
        // request that failed.
        if (errorDialog?.isShowing != true) {
            // The retry shows loading, re-runs the request for errorType, and then dismisses the
            // dialog. An open dialog that is reshown keeps the errorType it was built with.
            errorDialog = DialogUtils.showErrorDialog(
                    activity, activity.getString(R.string.service_faild), activity.getString(R.string.btn_try),
                    ColorDialog.OnPositiveListener { dialog ->
                        activity.showLoading()
                        when (errorType) {
                            HTTP_ERROR_VIDEO_INFO -> doHttpGetVideoDetail()
                            HTTP_ERROR_VERIFY -> doHttpVerify()
                            HTTP_ERROR_MOVIE -> {
                                activity.showVideoLoading()
                                doHttpGetMovie()
                            }
                            HTTP_ERROR_ALBUME -> {
                                // A movie or album retry also shows the video loading state,
                                // because these requests feed the player.
                                activity.showVideoLoading()
                                doHttpGetAlbum()
                            }
                            HTTP_ERROR_CANCEL_FAVORITE -> doHttpCancelFavorite()
                            HTTP_ERROR_ADD_FAVORITE -> doHttpAddFavorite()
                            else -> {
                                // Codes not listed above re-run both the detail request and the
                                // verify request.
                                doHttpGetVideoDetail()
                                doHttpVerify()
                            }
                        }
                        dialog.dismiss()
                    },
                    activity.getString(R.string.btn_cancel),
                    ColorDialog.OnNegativeListener { dialog -> dialog.dismiss() }
            )
        } else {
            errorDialog?.show()
        }
    }

    /**
     * 区域限制的联网失败的处理弹窗
     */
    private fun showAreaLimitDialog() {
        // The only button finishes the screen, so a limited video cannot be played from here.
        DialogUtils.showWarnDialog(
                activity, activity.getString(R.string.play_limit_area), activity.getString(R.string.btn_back),
                ColorDialog.OnPositiveListener { dialog ->
                    activity.finish()
                    dialog.dismiss()
                }
        )
    }

    /**
     * 4G网络播放的警告框
     */
    private fun show4GDialog() {
        // Continue calls prepareVideoPlay(true). Cancel only closes the dialog, and nothing is
        // played.
        DialogUtils.showWarnDialog(
                activity,
                activity.getString(R.string.dialog_msg_4g_play),
                activity.getString(R.string.btn_continue_play),
                ColorDialog.OnPositiveListener { dialog ->
                    prepareVideoPlay(true)
                    dialog.dismiss()
                },
                //取消按钮的监听事件
                activity.getString(R.string.btn_cancel),
                ColorDialog.OnNegativeListener { dialog -> dialog.dismiss() }
        )
    }

    /**
     * Sort order sent with every episode page request.
     */
    companion object {
        private val TYPE_SORT_ALPHABETICAL = "alphabetical"
    }
}
