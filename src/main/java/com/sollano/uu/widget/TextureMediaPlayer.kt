/*
 * A TextureView that hosts a MediaPlayer. onSurfaceTextureAvailable wraps the texture in a Surface
 * and tells the listener, and prepareAsync builds a player only once both the path from
 * setVideoPath and that surface exist. The player's prepared, completion, seek, buffering, info
 * and error callbacks go to the listener, while a task posted on the view reports duration and
 * position each second. The controls act on the current player and do nothing without one.
 * Destroying the texture releases the progress task, player and surface, so a new surface needs a
 * new prepareAsync call.
 */
package com.sollano.uu.widget

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import com.sollano.uu.listener.OnVideoPlayingListener

/**
 * A MediaPlayer drawing on a TextureView, reporting its events to an OnVideoPlayingListener.
 */
class TextureMediaPlayer(context: Context, attrs: AttributeSet?) : TextureView(context, attrs),
        TextureView.SurfaceTextureListener {

    /** 0 fits the video inside the view, 1 fills the view. */
    var mVideoMode = 0
    private var listener: OnVideoPlayingListener? = null
    private var player: MediaPlayer? = null
    private var path: String? = null
    private var surface: Surface? = null
    /**
     * Reports once, then re-posts itself 1 s later, until stopPlayingProgress or texture
     * destruction removes it; the report is skipped while no player exists.
     */
    private val progressTask = object : Runnable {
        override fun run() {
            player?.let { listener?.onPlaying(it.duration, it.currentPosition) }
            postDelayed(this, 1000)
        }
    }

    init {
        surfaceTextureListener = this
    }

    fun setListener(listener: OnVideoPlayingListener) {
        this.listener = listener
    }

    fun setVideoPath(path: String) {
        this.path = path
    }

    /**
     * Starts preparing once both the path and the surface exist; onPrepare follows.
     */
    fun prepareAsync() {
        val source = path ?: return
        val target = surface ?: return
        // A repeated call replaces the earlier player, releasing it first.
        release()
        player = MediaPlayer().apply {
            setSurface(target)
            setOnPreparedListener { listener?.onPrepare() }
            setOnCompletionListener { listener?.onPlayingFinish() }
            setOnSeekCompleteListener { listener?.onSeekFinish() }
            // percent (0..100) becomes buffered milliseconds, e.g. duration 200000 at 25 gives
            // 50000.
            setOnBufferingUpdateListener { mp, percent -> listener?.onBufferingUpdateListener(mp.duration * percent / 100) }
            setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> listener?.onBuffering(true)
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> listener?.onBuffering(false)
                }
                // false tells MediaPlayer the info was not handled here.
                false
            }
            setOnErrorListener { _, what, extra ->
                listener?.onError(what, extra)
                // true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            setDataSource(source)
            // Inside apply this is MediaPlayer.prepareAsync, not the view's; onPrepare arrives
            // later via the prepared listener.
            prepareAsync()
        }
    }

    fun start() {
        player?.start()
    }

    fun pause() {
        player?.pause()
    }

    fun stop() {
        player?.stop()
    }

    fun release() {
        player?.release()
        // With the field null, the controls and getters become no-ops until the next prepareAsync.
        player = null
    }

    val isPlaying: Boolean
        get() = player?.isPlaying == true

    val currentPosition: Int
        get() = player?.currentPosition ?: 0

    fun seekTo(position: Int) {
        player?.seekTo(position)
    }

    fun startPlayingProgress() {
        // Removing first keeps a second call from starting a second chain of reports.
        removeCallbacks(progressTask)
        post(progressTask)
    }

    fun stopPlayingProgress() {
        removeCallbacks(progressTask)
    }

    /**
     * Scales the texture for the mode, keeping the video's aspect ratio in mode 0.
     */
    fun updateTextureViewSize(mode: Int) {
        mVideoMode = mode
        val mp = player ?: return
        // The mode is stored before this check, so a later size change still applies it once sizes
        // are known.
        if (mp.videoWidth == 0 || mp.videoHeight == 0 || width == 0 || height == 0) return
        // View 1080x1920, video 1920x1080: mode 0 gives min(0.5625, 1.78) = 0.5625, a 1080x607
        // picture; mode 1 gives 1.78, filling the height and cropping the sides.
        val scale = if (mode == 0) Math.min(width.toFloat() / mp.videoWidth, height.toFloat() / mp.videoHeight)
        else Math.max(width.toFloat() / mp.videoWidth, height.toFloat() / mp.videoHeight)
        val matrix = android.graphics.Matrix()
        // The texture already stretches to the view, so each factor is wanted size over view size
        // (1.0 and 0.316 above), pivoting on the centre.
        matrix.setScale(mp.videoWidth * scale / width, mp.videoHeight * scale / height, width / 2f, height / 2f)
        setTransform(matrix)
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // Only stores the surface; playback still waits for prepareAsync.
        surface = Surface(texture)
        listener?.onTextureAvailable()
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        updateTextureViewSize(mVideoMode)
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        stopPlayingProgress()
        release()
        surface?.release()
        surface = null
        // true lets TextureView release the SurfaceTexture, since nothing here uses it afterwards.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
