/*
 * Wraps a texture-backed media player in a RelativeLayout with a play/pause button, seek bar, time
 * label, cover image, loading bar and controller strip, and can run a native ad before playback.
 * Callers start playback with startVideo, which either plays at once or goes through showAd first.
 * The OnVideoPlayingListener callbacks then carry playback forward: preparation leads to
 * onPrepare, which starts or seeks; onSeekFinish restarts playback; and onPlaying drives the
 * progress display and hides the controller automatically. The flags isPlayerPrepared, isSeekTo
 * and isClickAd, together with seekToPos, decide what the buttons and lifecycle methods do. Hosts
 * call suspend and resume around their own lifecycle.
 */
package com.sollano.uu.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.google.android.gms.ads.formats.NativeContentAd
import com.sollano.uu.R
import com.sollano.uu.admob.AdCallbackListener
import com.sollano.uu.admob.AdUtils
import com.sollano.uu.listener.OnVideoPlayingListener
import com.sollano.uu.tools.LogCat
import com.sollano.uu.tools.SPHelper
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.widget.colorDialog.ColorDialog

class VideoPlayerView : RelativeLayout, View.OnTouchListener, OnVideoPlayingListener {

    private lateinit var textBarView: TextBarView
    private lateinit var seekBar: SeekBar
    private lateinit var btnPlay: FrameLayout
    private lateinit var btnLarge: Button
    private lateinit var ivVideo: ImageView
    private lateinit var ivPlay: ImageView
    private lateinit var tvVideoTime: TextView
    private lateinit var videoView: TextureMediaPlayer
    private lateinit var videoController: LinearLayout
    private lateinit var container: RelativeLayout
    private var videoErrorDialog: ColorDialog? = null
    /**
     * Milliseconds to seek to at the next preparation; 0 means no pending seek, so a saved
     * position of exactly 0 starts from the beginning.
     */
    private var seekToPos: Int = 0
    /**
     * Counts onPlaying calls since the last touch release; reaching 5 hides the controller.
     */
    private var showTime: Int = 0
    private var videoUrl: String? = null
    private var adUtils: AdUtils? = null
    /**
     * Set when the ad is clicked. While it is true, stopPlayback and suspend return early, and
     * startVideo with ads plays directly. playVideo clears it.
     */
    private var isClickAd: Boolean = false
    /**
     * True from onPrepare until stopPlayback; the play button and seek bar ignore input while
     * false.
     */
    private var isPlayerPrepared: Boolean = false
    /**
     * True from a user seek until onSeekFinish; the play button is ignored meanwhile.
     */
    private var isSeekTo: Boolean = false
    private var isTouchPlayer: Boolean = false
    private var onScreenChangedListener: OnScreenChangedListener? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Inflates the layout into this view, so every lateinit view must be found here before
     * bindEvent wires the listeners.
     */
    private fun init() {
        View.inflate(context, R.layout.view_video_player, this)
        this.setOnTouchListener(this)
        this.textBarView = findViewById(R.id.textBarView)
        this.seekBar = findViewById(R.id.seekBar)
        this.btnPlay = findViewById(R.id.btnPlay)
        this.btnLarge = findViewById(R.id.btnLarge)
        this.ivVideo = findViewById(R.id.ivVideo)
        this.ivPlay = findViewById(R.id.ivPlay)
        this.tvVideoTime = findViewById(R.id.tvVideoTime)
        this.videoView = findViewById(R.id.videoView)
        this.videoController = findViewById(R.id.videoController)
        this.container = findViewById(R.id.container)
        this.textBarView.visibility = View.GONE
        bindEvent()
    }

    private fun bindEvent() {
        videoView.setListener(this@VideoPlayerView)
        seekBar.setOnSeekBarChangeListener(SeekChangeListener())
        btnPlay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Toggling is refused before preparation and during a seek, because the player
                // cannot start or pause reliably then.
                if (!isPlayerPrepared || isSeekTo) return
                if (videoView.isPlaying) {
                    videoView.pause()
                    ivPlay.setBackgroundResource(R.drawable.ic_pause)
                } else {
                    videoView.start()
                    ivPlay.setBackgroundResource(R.drawable.ic_play)
                }
            }
        })
        btnLarge.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (onScreenChangedListener != null) {
                    onScreenChangedListener!!.onScreenChanged()
                }
                // The host switches screen mode first, then the texture is resized using the
                // player's current mVideoMode.
                videoView.updateTextureViewSize(videoView.mVideoMode)
            }
        })
    }

    override fun onPrepare() {
        prepareToPlay()
    }

    /**
     * The first call while the cover image is still shown hides it and sets the seek bar max to
     * the duration; later calls only update the label and progress. For example, position 65000 of
     * 180000 sets progress 65000 on a bar with max 180000.
     */
    override fun onPlaying(duration: Int, position: Int) {
        if (ivVideo.visibility != View.GONE) {
            hideVideoLoading()
            seekBar.max = duration
        }
        tvVideoTime.text = ToolUtils.getTimeLengthStrByMillis(position) + "/" + ToolUtils.getTimeLengthStrByMillis(duration)
        seekBar.progress = position
        // Auto-hide the controller after a few progress updates without touch
        if (!isTouchPlayer) {
            showTime++
            if (showTime >= 5)
                hideController()
        }
    }

    /**
     * Ends a seek started by prepareToPlay or the seek bar: it clears the pending position so a
     * later prepare starts fresh, then resumes playback and progress updates.
     */
    override fun onSeekFinish() {
        isSeekTo = false
        if (seekToPos != 0) {
            seekToPos = 0
        }
        videoView.start()
        videoView.startPlayingProgress()
    }

    override fun onBuffering(isLoading: Boolean) {
        if (isLoading) {
            showBufferLoading()
        } else {
            hideBufferLoading()
        }
    }

    override fun onBufferingUpdateListener(duration: Int) {
        seekBar.secondaryProgress = duration
    }

    override fun onError(what: Int, extra: Int) {
        // stopPlayback clears the url, which the error dialog's retry plays again.
        val url = videoUrl
        stopPlayback()
        videoUrl = url
        showVideoErrorDialog()
    }

    /**
     * Preparation starts once a surface exists; playVideo also requests it right after setting the
     * path.
     */
    override fun onTextureAvailable() {
        videoView.prepareAsync()
    }

    override fun onPlayingFinish() {
        LogCat.e("onPlayingFinish.....")
    }

    /**
     * An empty url is ignored. With isShowAd, the ad is shown unless one was already clicked, in
     * which case the video plays and the ad is destroyed; without isShowAd, the video plays
     * directly.
     */
    fun startVideo(url: String, isShowAd: Boolean) {
        if (TextUtils.isEmpty(url)) {
            LogCat.e("url == null.....")
            return
        }
        if (isShowAd) {
            if (!isClickAd)
                showAd(url)
            else {
                playVideo(url)
                if (adUtils != null)
                    adUtils!!.destroy(this@VideoPlayerView)
            }
        } else {
            playVideo(url)
            if (adUtils != null)
                adUtils!!.destroy(this@VideoPlayerView)
        }
    }

    private fun showAd(url: String) {
        // Only shows an ad when the SP_AD preference is true, and otherwise plays immediately. The
        // AdUtils instance is reused but re-initialised on each call.
        if (SPHelper(context).getBoolean(AdUtils.SP_AD)) {
            if (adUtils == null)
                adUtils = AdUtils()
            adUtils?.init(context)
            adUtils?.initAdOptions(context, object : AdCallbackListener() {
                override fun onAdClicked() {
                    isClickAd = true
                }

                override fun onVideoStart() {
                    LogCat.e("onVideoStart........")
                }

                override fun onVideoEnd() {
                    LogCat.e("onVideoEnd........")
                    playVideoAfterAd()
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    playVideoAfterAd()
                }

                override fun onAdClosed() {
                    LogCat.e("onAdClosed........")
                    // After a click only the url is stored; resume later plays it through
                    // startVideo.
                    if (isClickAd) {
                        videoUrl = url
                    } else {
                        playVideoAfterAd()
                    }
                }

                // A loaded ad is placed inside this view as a video ad; a null ad falls back to
                // playing the video.
                override fun onAdLoaded(contentAd: NativeContentAd?) {
                    if (contentAd != null && adUtils != null) {
                        adUtils?.showAdView(this@VideoPlayerView, contentAd, AdUtils.AdType.Video, 0)
                    } else {
                        playVideoAfterAd()
                    }
                }

                // Shared end point for video end, load failure, close without a click and a null
                // ad: it plays the url and removes the ad view.
                private fun playVideoAfterAd() {
                    this@VideoPlayerView.playVideo(url)
                    if (adUtils != null)
                        adUtils!!.destroy(this@VideoPlayerView)
                }
            })
        } else {
            playVideo(url)
        }
    }

    /**
     * Records the url for resume and retry, then sets the path and starts asynchronous
     * preparation, which leads to onPrepare.
     */
    private fun playVideo(url: String) {
        LogCat.e("playVideo....." + url)
        isClickAd = false
        videoUrl = url
        videoView.setVideoPath(url)
        videoView.prepareAsync()
    }

    /**
     * Only stores the target; prepareToPlay applies it at the next preparation.
     */
    fun seekTo(msec: Int) {
        this.seekToPos = msec
    }

    fun setSeekPosition() {
        this.seekToPos = videoView.currentPosition
    }

    fun showVideoLoading() {
        if (ivVideo.visibility != View.VISIBLE) {
            ivVideo.visibility = View.VISIBLE
        }
        showBufferLoading()
    }

    fun hideVideoLoading() {
        if (ivVideo.visibility != View.GONE) {
            ivVideo.visibility = View.GONE
        }
        hideBufferLoading()
    }

    /**
     * Does nothing while an ad click is pending. Otherwise it releases the player, resets the
     * progress display and destroys the ad view. It also forgets the url, so a later resume does
     * nothing.
     */
    fun stopPlayback() {
        if (isClickAd)
            return
        isPlayerPrepared = false
        videoView.stop()
        videoView.release()
        videoView.stopPlayingProgress()
        seekBar.progress = 0
        seekBar.secondaryProgress = 0
        tvVideoTime.text = "00:00/00:00"
        if (videoUrl != null) {
            videoUrl = null
        }
        if (adUtils != null)
            adUtils!!.destroy(this@VideoPlayerView)
    }

    fun getCurrentPosition(): Int {
        return videoView.currentPosition
    }

    /**
     * Restarts the ad, then replays a remembered url without an ad; a position saved by suspend is
     * applied in prepareToPlay.
     */
    fun resume() {
        if (adUtils != null)
            adUtils!!.startAd()
        if (TextUtils.isEmpty(videoUrl)) {
            return
        }
        LogCat.e("resume -> play...........")
        showVideoLoading()
        startVideo(videoUrl!!, false)
    }

    /**
     * Keeps videoUrl and saves the position, so resume replays from this point.
     */
    fun suspend() {
        if (isClickAd)
            return
        seekToPos = videoView.currentPosition
        videoView.stop()
        videoView.release()
        if (adUtils != null)
            adUtils!!.pauseAd()
    }

    fun hideBufferLoading() {
        // The loading bar stays visible while the cover image is shown, so buffering that ends
        // before the first playing update does not hide it.
        if (ivVideo.visibility == View.GONE) {
            if (textBarView.visibility != View.GONE) {
                textBarView.visibility = View.GONE
            }
            textBarView.stop()
        }
    }

    fun showBufferLoading() {
        if (textBarView.visibility != View.VISIBLE) {
            textBarView.visibility = View.VISIBLE
        }
        textBarView.start()
    }

    /**
     * Builds the dialog once and reuses it, showing it again only when it is hidden. Retry replays
     * the saved url with isShowAd true, so an ad may run again; cancel hides the loading state.
     */
    private fun showVideoErrorDialog() {
        if (context == null) {
            return
        }
        if (videoErrorDialog == null) {
            videoErrorDialog = ColorDialog(context)
            videoErrorDialog?.showTitle(false)
            videoErrorDialog?.setCanceledOnTouchOutside(false)
            videoErrorDialog?.setContentText("视频播放失败！")
            videoErrorDialog?.setPositiveListener("重试", object : ColorDialog.OnPositiveListener {
                override fun onClick(dialog: ColorDialog) {
                    if (!TextUtils.isEmpty(videoUrl)) {
                        startVideo(videoUrl!!, true)
                    }
                    dialog.dismiss()
                    showVideoLoading()
                }
            })
            videoErrorDialog?.setNegativeListener("取消", object : ColorDialog.OnNegativeListener {
                override fun onClick(dialog: ColorDialog) {
                    dialog.dismiss()
                    hideVideoLoading()
                }
            })?.show()
        } else if (!videoErrorDialog!!.isShowing) {
            videoErrorDialog?.show()
        }
    }

    /**
     * Holds the bar at 0 until the player is prepared. Dragging shows the controller and pauses
     * auto-hide. Release seeks the player and marks a seek in progress until onSeekFinish.
     */
    private inner class SeekChangeListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (!isPlayerPrepared) {
                seekBar?.progress = 0
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            isTouchPlayer = true
            showController()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            if (isPlayerPrepared) {
                val seekProgress = seekBar?.progress
                if (seekProgress!! >= 0) {
                    videoView.seekTo(seekBar?.progress!!)
                    isSeekTo = true
                }
            }
            isTouchPlayer = false
            showTime = 0
        }
    }

    /**
     * With a pending position it seeks and leaves starting to onSeekFinish; otherwise it starts at
     * once. For example, after suspend at 42000 ms, the next prepare seeks to 42000 and clears
     * seekToPos.
     */
    private fun prepareToPlay() {
        isPlayerPrepared = true
        if (seekToPos != 0) {
            videoView.seekTo(seekToPos)
            seekToPos = 0
        } else {
            videoView.start()
            videoView.startPlayingProgress()
        }
    }

    private fun showController() {
        if (videoController.visibility != View.VISIBLE)
            videoController.visibility = View.VISIBLE
    }

    private fun hideController() {
        if (videoController.visibility != View.GONE)
            videoController.visibility = View.GONE
    }

    /**
     * Consumes every touch, so the controller appears on press and auto-hide counting restarts
     * from zero on release or cancel.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            isTouchPlayer = true
            showController()
        }
        if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
            isTouchPlayer = false
            showTime = 0
        }
        return true
    }

    fun setOnScreenChangedListener(onScreenChangedListener: OnScreenChangedListener) {
        this.onScreenChangedListener = onScreenChangedListener
    }

    interface OnScreenChangedListener {
        fun onScreenChanged()
    }

}
