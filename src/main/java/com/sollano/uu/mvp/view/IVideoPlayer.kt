/*
 * Declares the callbacks a video player screen implements: delayed playback from a VideoPlayBean,
 * page and video loading indicators, and showing or hiding the episode and info views.
 */
package com.sollano.uu.mvp.view

import com.sollano.uu.bean.VideoPlayBean

interface IVideoPlayer {
    fun playVideoByUrlDelay(videoPlayBean: VideoPlayBean)
    fun showLoading()
    fun hideLoading()
    fun showVideoLoading()
    fun hideVideoLoading()
    fun showEpisodeView()
    fun showVideoInfoView()
    fun hideEpisodeView()
}
