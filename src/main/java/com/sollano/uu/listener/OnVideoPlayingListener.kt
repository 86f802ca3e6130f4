/*
 * Lets a video player report its lifecycle to one listener, from surface readiness and buffering
 * through playback progress, completion and errors.
 */
package com.sollano.uu.listener

/**
 * description：视频播放的事件监听
 */
interface OnVideoPlayingListener {
    fun onTextureAvailable()

    fun onBufferingUpdateListener(duration: Int)

    fun onPrepare()

    fun onSeekFinish()

    fun onPlaying(duration: Int, position: Int)

    fun onPlayingFinish()

    fun onBuffering(isLoading: Boolean)

    fun onError(what: Int, extra: Int)
}
