/*
 * Plays a downloaded episode file fullscreen and saves how far playback got. onCreate checks the
 * task from the intent and the file on disk, then sets the player's static options and starts
 * fullscreen playback. Progress is saved by updateVideo, which runs on every pause and on user
 * event 6. It writes the position and duration to the download database and sends an offline-play
 * record. Because the player options are static, onPause, onDestroy and event 6 reset them.
 */
package com.sollano.uu

import android.os.Bundle
import android.text.TextUtils

import cn.jzvd.JZExoPlayer
import cn.jzvd.JZUserActionStd
import cn.jzvd.Jzvd
import cn.jzvd.JzvdMgr
import cn.jzvd.JzvdStd

import com.tormeria.download.bean.DownloadTask
import com.tormeria.download.db.DlDaoManager
import com.tormeria.download.tool.DLTools
import com.tormeria.download.tool.DlFileUtils
import com.sollano.basetools.AppInfoUtils
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.tools.LogCat
import com.calsario.StatisticUtils
import com.calsario.resquest.AlbumEpisodeRequest
import com.calsario.resquest.OfflineRequest

class DLPlayerActivity : BaseActivity() {
    override fun getLayoutResId(): Int {
        return R.layout.activity_dl_player
    }

    private lateinit var videoInfo: DownloadTask

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        videoInfo = intent.getParcelableExtra("data")
        if (videoInfo == null) {
            showVideoFileError()
            return
        }

        // Any of these checks failing shows an alert and finishes the activity before the player
        // is touched.
        if (TextUtils.isEmpty(videoInfo.vimeoId)) {
            showVideoFileError()
            return
        }

        //判断视频文件是否存在
        val vimeoId = videoInfo.vimeoId!!
        val file = DlFileUtils.isFileExist(vimeoId, videoInfo.episode)
        // A zero-length file is treated the same as a missing one.
        if (file == null || file.length() == 0L) {
            showVideoFileError()
            return
        }

        var videoTitle: String
        // The priority of -1 takes the movie branch, which uses the album title alone; otherwise
        // episode + 1 is shown, so stored episode 0 appears as 1.
        if (videoInfo.priority == -1)  //电影
        {
            videoTitle = videoInfo.albumTitle
        } else {
            videoTitle = String.format("%s 第%d集", videoInfo.albumTitle, videoInfo.episode + 1)
        }
        val url = file.absolutePath
        // These are static player settings, so they must be set before startFullscreen; they also
        // affect any other player until they are reset.
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true
        Jzvd.IS_ONLY_FULL_SCRENN = true
        Jzvd.setMediaInterface(JZExoPlayer())
        Jzvd.setJzUserAction(MyUserActionStd())
        JzvdStd.startFullscreen(this, JzvdStd::class.java, url, videoTitle)
    }

    private fun showVideoFileError() {
        AlertUtils.alert("下载文件出错，无法正常播放！")
        finish()
    }

    override fun onResume() {
        super.onResume()
        try {
            Jzvd.IS_ONLY_FULL_SCRENN = true
            // onPause cleared the fullscreen-only flag, so it is set again before playback
            // resumes.
            JzvdStd.goOnPlayOnResume()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onPause() {
        super.onPause()
        try {
            DLTools.log("DLPlayerActivity -> onPause")
            // Progress is saved before the player is paused or the flag is cleared.
            updateVideo()
            Jzvd.IS_ONLY_FULL_SCRENN = false
            JzvdStd.goOnPlayOnPause()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the position from the current player and the duration from the videoplayer view, then
     * stores both on videoInfo for the database update and the offline-play report. Exceptions are
     * caught, so a failed save never stops pause or close.
     */
    private fun updateVideo()
    {
        try {
            var player = JzvdMgr.getCurrentJzvd()
            videoInfo.currentProgress = player.currentPositionWhenPlaying
            val videoPlayer = findViewById<JzvdStd>(R.id.videoplayer)
            videoInfo.duration = videoPlayer.duration
            // The position is read a second time only for logging.
            player = JzvdMgr.getCurrentJzvd()
            val seek = player.currentPositionWhenPlaying
            DLTools.log("DLPlayerActivity -> onPause -> $seek")

            val daoManager = DlDaoManager.getInstance()
            daoManager.updateEpisode(videoInfo)


            val offReq = OfflineRequest()
            offReq.deviceId =  AppInfoUtils.getDeviceId()
            offReq.albumId = videoInfo.vimeoId
            offReq.albumName = videoInfo.albumTitle
            offReq.platform = "android"
            // Each report carries one entry, for this episode and its saved position.
            offReq.playDurations = ArrayList();
            val durationData = AlbumEpisodeRequest()
            durationData.episode = videoInfo.episode
            durationData.duration = videoInfo.currentProgress
            offReq.playDurations.add(durationData);

            StatisticUtils.doHttpOfflinePlay(offReq)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()


        // The user-action listener is static, and as an inner-class instance it holds this
        // activity, so it is cleared on destroy.
        Jzvd.setJzUserAction(null)
        Jzvd.IS_ONLY_FULL_SCRENN = false
        Jzvd.releaseAllVideos()
    }

    /**
     * Kept as an inner class so that event 6 can call updateVideo and finish on this activity.
     */
    inner class MyUserActionStd : JZUserActionStd {

        override fun onEvent(type: Int, url: Any?, screen: Int, vararg objects: Any) {
            LogCat.e("JZUserActionStd -> $type")
            when (type) {
                // 保存进度并关闭播放器
                6 -> {
                    updateVideo()

                    Jzvd.IS_ONLY_FULL_SCRENN = false
                    JzvdStd.releaseAllVideos()
                    finish()
                }
            }
        }
    }


}
