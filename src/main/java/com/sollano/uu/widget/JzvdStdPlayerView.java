/*
 * Wraps a JzvdStd player, an ad spinner and an ad container from one inflated layout, and sets
 * global Jzvd options on construction: the ExoPlayer media interface, the full-screen-only flag
 * off and a user-action callback that keeps isFullScreen in step. Once play or playList has a
 * source, it reaches jzPlay, which applies a start position, hides the spinner and starts
 * playback, returning to full screen when the flag is set. The nested ad callback ends each ad
 * outcome by passing its stored source to jzPlay.
 */
package com.sollano.uu.widget;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.jzvd.JZDataSource;
import cn.jzvd.JZExoPlayer;
import cn.jzvd.JZMediaManager;
import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.gson.internal.LinkedHashTreeMap;
import com.sollano.uu.R;
import com.sollano.uu.admob.AdCallbackListener;
import com.sollano.uu.admob.AdUtils;
import com.sollano.uu.bean.VideoPlayBean;
import com.sollano.uu.tools.LogCat;
import com.sollano.uu.tools.SPHelper;

import java.util.ArrayList;

public class JzvdStdPlayerView extends ConstraintLayout {

    public JzvdStd videoView;

    private RelativeLayout adRoot;
    private ProgressBar adLoading;
    private AdUtils adUtils;
    public boolean isFullScreen;
    public boolean isAdFinish;

    public JzvdStdPlayerView(Context context) {
        this(context, null);
    }

    public JzvdStdPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JzvdStdPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_jzvd_player, this);
        videoView = findViewById(com.sollano.zwys.R.id.videoplayer);
        adLoading = findViewById(R.id.adLoading);
        adRoot = findViewById(R.id.adRoot);
        // Static settings, shared by every Jzvd player in the process, not only this one.
        Jzvd.IS_ONLY_FULL_SCRENN = false;
        Jzvd.setMediaInterface(new JZExoPlayer());
        videoView.thumbImageView.setBackgroundResource(R.drawable.bg_video_loading);
        videoView.currentScreen = JzvdStd.SCREEN_WINDOW_NORMAL;
        // Registered through a static setter; per its log lines, event 7 marks entering full
        // screen and 8 leaving it, and jzPlay reads the resulting flag.
        JzvdStd.setJzUserAction((eventType, data, objectCurrentState, objectNextState) -> {
            if (eventType == 7) {
                isFullScreen = true;
                LogCat.INSTANCE.e("-------------ON_ENTER_FULLSCREEN-----------");
            } else if (eventType == 8) {
                LogCat.INSTANCE.e("-------------ON_QUIT_FULLSCREEN-----------");
                isFullScreen = false;
            }

        });//设置一些全局事件监听
    }

    /**
     * Same as stop: calls the static releaseAllVideos, so it is not limited to this view's player;
     * exceptions are printed, not thrown.
     */
    public void stopPlayback() {
        try {
            Jzvd.releaseAllVideos();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            Jzvd.releaseAllVideos();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play(String url, Long videoCurrentPosition, boolean isLoadAd) {
        // A null or empty URL does nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        JZDataSource jzDataSource = new JZDataSource(url, "");
        // Either branch plays at once, as displayAd forwards straight to jzPlay.
        if (isLoadAd) {
            displayAd(jzDataSource, videoCurrentPosition);
        } else {
            jzPlay(jzDataSource, videoCurrentPosition);
        }

    }

    public boolean isPlaying() {
        try {
            // Asks the shared media manager; any exception yields false.
            return JZMediaManager.instance().jzMediaInterface.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void playList(VideoPlayBean videoPlayBean, Long videoCurrentPosition) {
        if (videoPlayBean != null && videoPlayBean.getFileUrls() != null) {
            // Insertion-ordered map from quality to URL; a later entry with the same quality
            // replaces the earlier URL.
            LinkedHashTreeMap map = new LinkedHashTreeMap<>();
            int size = videoPlayBean.getFileUrls().size();
            ArrayList<VideoPlayBean.VideoUrlInfo> urls = videoPlayBean.getFileUrls();
            for (int i = 0; i < size; i++) {
                VideoPlayBean.VideoUrlInfo info = urls.get(i);
                map.put(info.getQuality(), info.getUrl());
            }
            displayAd(new JZDataSource(map), videoCurrentPosition);
        }
    }

    public void seekTo(Long videoCurrentPosition) {
        // Only stores the position on the player; nothing seeks here.
        videoView.seekToInAdvance = videoCurrentPosition;
    }

    //关于播放视频
    private void jzPlay(JZDataSource dataSource, Long videoCurrentPosition) {
        // Zero leaves any earlier seekToInAdvance value in place instead of resetting it.
        if (videoCurrentPosition != 0) {
            videoView.seekToInAdvance = videoCurrentPosition;
        }
        hideAdLoading();
        videoView.setUp(dataSource, 0);
        videoView.startVideo();
        // isFullScreen comes from the global user-action callback, so a player that was full
        // screen goes back to it for the next source.
        if (isFullScreen){
            videoView.startWindowFullscreen();
        }

    }

    private void displayAd(JZDataSource dataSource, long videoCurrentPosition) {
        jzPlay(dataSource, videoCurrentPosition);
    }

    /**
     * 获取到当前正在播放的位置
     */
    public long getCurrentPosition() {
        return videoView.getCurrentPositionWhenPlaying();
    }

    public long getDuration() {
        return videoView.getDuration();
    }

    /**
     * Its seekTo, source and player fields must be set before any callback, since every path
     * dereferences playerView.
     */
    private class MyAdCallbackListener extends AdCallbackListener {
        private long seekTo;
        private JZDataSource jzDataSource;
        JzvdStdPlayerView playerView;

        /**
         * End, failure and close all do the same: spinner hidden, isAdFinish cleared, video
         * started.
         */
        @Override
        public void onVideoEnd() {
            playerView.hideAdLoading();
            playerView.isAdFinish = false;
            playVideoAfterAd();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            playerView.hideAdLoading();
            playerView.isAdFinish = false;
            playVideoAfterAd();
        }

        @Override
        public void onAdClosed() {
            playerView.hideAdLoading();
            playerView.isAdFinish = false;
            playVideoAfterAd();
            LogCat.INSTANCE.e("onAdClosed......");
        }

        @Override
        public void onAdClicked() {
            LogCat.INSTANCE.e("onAdClicked......");
            // A click only sets up the source and does not start it.
            playerView.isAdFinish = false;
            playerView.videoView.setUp(jzDataSource, 0);
            playerView.hideAdLoading();
        }

        @Override
        public void onAdLoaded(NativeContentAd ad) {
            playerView.hideAdLoading();
            // Without an ad, or after release has cleared adUtils, the video starts instead.
            if (ad == null || playerView.adUtils == null) {
                playVideoAfterAd();
                return;
            }
            playerView.adRoot.setVisibility(VISIBLE);

            // Ad display delay read from shared preferences under AdUtils.SP_AD_DURATION.
            int delaySecond = new SPHelper(playerView.getContext()).getInt(AdUtils.SP_AD_DURATION);
            playerView.adUtils.showAdView(playerView.adRoot, ad, AdUtils.AdType.Video, delaySecond);
            playerView.isAdFinish = true;
        }

        /**
         * Tears down any ad view before starting the video at seekTo.
         */
        private void playVideoAfterAd() {
            playerView.hideAdLoading();
            if (playerView.adUtils != null) {
                playerView.adUtils.destroy(playerView.adRoot);
            }
            playerView.jzPlay(jzDataSource, seekTo);
        }
    }


    /**
     * After this, onAdLoaded finds adUtils null and starts the video instead of showing an ad.
     */
    public void release() {
        if (adUtils != null) {
            adUtils.destroy(adRoot);
            adUtils = null;
        }
    }

    /**
     * Video loading reuses the ad spinner.
     */
    public void showVideoLoading() {
        showAdLoading();
    }

    private void hideAdLoading() {
        if (adLoading.getVisibility() != View.GONE) {
            adLoading.setVisibility(View.GONE);
        }
    }

    private void showAdLoading() {
        if (adLoading.getVisibility() != View.VISIBLE) {
            adLoading.setVisibility(View.VISIBLE);
        }
    }
}
