/*
 * Loads the playable sources for one video and hands the first of them to the IVideoPlayer view.
 * Movies (genre_id 3) need one request, whose single VideoResponse is wrapped in a VideoList.
 * Other genres fetch episode pages one after another, gathering them in albumVideoList until
 * episodeCount is used up. showAlbum then builds the play list and plays at once on WiFi, or asks
 * first on other networks. Empty results and failures open an error dialog whose retry starts
 * doGetVideoEpisode again, and the callbacks stop early once the activity is finishing.
 */
package com.sollano.uu.mvp.presenter

import android.app.Activity
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.retrofitutils.response.VideoList
import com.sollano.retrofitutils.response.VideoResponse
import com.sollano.uu.R
import com.sollano.uu.bean.VideoPlayBean
import com.sollano.uu.dialog.DialogUtils
import com.sollano.uu.mvp.view.IVideoPlayer
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.widget.colorDialog.ColorDialog

class AlbumPresenter(var iVideoPlayer: IVideoPlayer) {
    private var pageNum = 1
    /**
     * Episodes still to fetch; each finished page subtracts its page size, so the value goes to
     * zero or below on the last page.
     */
    var episodeCount = 0
    /**
     * Pages received before the final one; it stays null while only one page has come back.
     */
    private var albumVideoList: ArrayList<VideoResponse>? = null
    private var videoPlayList: ArrayList<VideoPlayBean>? = null

    fun doGetVideoEpisode(activity: Activity, videoInfo: VideoInfoResponse) {
        iVideoPlayer.showLoading()
        if (videoInfo.genre_id == 3) {//电影
            iVideoPlayer.hideEpisodeView()
            doHttpGetMovie(activity, videoInfo)
        } else {//电视剧
            iVideoPlayer.showEpisodeView()
            // Each load, a retry too, starts again from the first page.
            pageNum = 1
            albumVideoList = null
            if (videoInfo.eps != 0 && !"null".equals(videoInfo.eps)) {
                episodeCount = videoInfo.eps
            }
            // A count below 100 is raised to 100, so at least one full page is requested; for
            // example, eps 30 leads to one page of size 100.
            if (episodeCount < 100) {
                episodeCount = 100
            }
            doHttpGetAlbum(activity, videoInfo)
        }
    }

    /**
     * 电影网络请求
     *
     * @param videoInfo 视频信息
     */
    private fun doHttpGetMovie(activity: Activity, videoInfo: VideoInfoResponse) {
        val response = VideoResponse()
        response.doHttpMovie(videoInfo.vimeo_id, videoInfo.vimeo_token, object : CallBackListener<VideoResponse> {
            override fun onSuccess(t: VideoResponse) {
                if (activity.isFinishing) return
                iVideoPlayer.hideLoading()
                // Fails only when both the files and download lists are null or empty, so either
                // one alone is enough to play.
                if ((t.files?.size ?: 0) == 0 && (t.download?.size ?: 0) == 0) {
                    iVideoPlayer.hideVideoLoading()
                    showErrorDialog(activity, videoInfo)
                    return
                }
                val data = VideoList()
                data.data = ArrayList()
                //把VideoResponse添加进去VideoList
                data.data!!.add(t)
                showAlbum(activity, videoInfo, data)
            }

            override fun onFailed(e: Throwable?) {
                doGetVideoError(activity, videoInfo)
            }
        })
    }

    /**
     * 电视剧网络请求
     *
     * @param videoInfo 视频信息
     */
    private fun doHttpGetAlbum(activity: Activity, videoInfo: VideoInfoResponse) {
        // Page size is capped at 100, and later pages keep 100 so that the page numbers count in
        // one page size. For example, 250 episodes are fetched as three pages of 100.
        val pagesize = if (episodeCount > 100 || pageNum > 1) {
            100
        } else {
            episodeCount
        }
        val videoList = VideoList()
        videoList.doHttpAlbum(videoInfo.vimeo_id, videoInfo.vimeo_token, pageNum, pagesize, "", object : CallBackListener<VideoList> {
            override fun onFailed(e: Throwable?) {
                doGetVideoError(activity, videoInfo)
            }

            override fun onSuccess(t: VideoList) {
                if (activity.isFinishing) return
                iVideoPlayer.hideLoading()
                val videoResponseList = t.data
                if (null == videoResponseList || videoResponseList.size == 0) {
                    iVideoPlayer.hideVideoLoading()
                    showErrorDialog(activity, videoInfo)
                    return
                }
                // With 250 episodes the count goes 150, then 50, then -50, and the third page ends
                // the loop.
                episodeCount -= pagesize
                if (episodeCount > 0) {
                    pageNum++
                    if (albumVideoList == null) {
                        // The first page's list object itself becomes the accumulator, and later
                        // pages are appended to it.
                        albumVideoList = videoResponseList
                    } else {
                        albumVideoList?.addAll(videoResponseList)
                    }
                    doHttpGetAlbum(activity, videoInfo)
                } else {
                    // The pages collected before are passed on to showAlbum with this last one.
                    albumVideoList?.addAll(videoResponseList)
                    // With a single page nothing was accumulated, so the response keeps its own
                    // list.
                    t.data = albumVideoList ?: videoResponseList
                    showAlbum(activity, videoInfo, t)
                }
            }
        })
    }


    private fun doGetVideoError(context: Activity, videoInfo: VideoInfoResponse) {
        if (context.isFinishing) return
        iVideoPlayer.hideLoading()
        iVideoPlayer.hideVideoLoading()
        showErrorDialog(context, videoInfo)
    }


    /**
     * 视频播放选集
     *
     * @param videoList 集合存放VideoResponse实体
     */
    private fun showAlbum(context: Activity, videoInfo: VideoInfoResponse, videoList: VideoList) {
        videoPlayList = ToolUtils.initVideoUrlList(videoInfo, videoList)
        // Takes the first entry, so initVideoUrlList has to return at least one item for any list
        // that reached here.
        val videoPlayBean = videoPlayList!![0]
        if (ToolUtils.getNetworkState(context) == ToolUtils.NETWORK_WIFI) {//网络是WiFi
            iVideoPlayer.playVideoByUrlDelay(videoPlayBean)
        } else {//非WiFi
            showWarningDialog(context, videoPlayBean)
        }
        // The info view is shown whether playback starts now or waits for the warning dialog.
        iVideoPlayer.showVideoInfoView()
    }

    /**
     * 加载失败时弹出Dialog
     */
    private fun showErrorDialog(activity: Activity, videoInfo: VideoInfoResponse) {
        // Retry shows the video loading state again and reruns the whole load; the other button
        // leaves the screen through onBackPressed.
        DialogUtils.showErrorDialog(activity, "视频信息获取失败，请重试！", "重试", ColorDialog.OnPositiveListener {
            iVideoPlayer.showVideoLoading()
            doGetVideoEpisode(activity, videoInfo)
            it.dismiss()
        }, "返回", ColorDialog.OnNegativeListener {
            it.dismiss()
            activity.onBackPressed()
        })
    }

    /**
     * 提示用户是否使用流量播放视频
     */
    private fun showWarningDialog(context: Activity, videoPlayBean: VideoPlayBean) {
        // The dialog can't be closed by a tap outside it, and cancelling only dismisses it, so
        // nothing plays until the user picks again.
        val dialog = ColorDialog(context)
        dialog.showTitle(false)
        dialog.setColor(context.resources.getColor(R.color.color_type_warning))
        dialog.setImageTitle(R.mipmap.icon_warning)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentText("您正在使用计费流量，确认要播放吗？")
        dialog.setPositiveListener("继续播放", ColorDialog.OnPositiveListener {
            iVideoPlayer.playVideoByUrlDelay(videoPlayBean)
            it.dismiss()
        })
                .setNegativeListener("取消", ColorDialog.OnNegativeListener {
                    it.dismiss()
                })
                .show()
    }


}
