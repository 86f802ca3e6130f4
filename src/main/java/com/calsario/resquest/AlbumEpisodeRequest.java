package com.calsario.resquest;

// 专辑剧集
public class AlbumEpisodeRequest {
    // 剧集
    public int episode;
    // 播放状态
    public int success;
    // 播放时长
    public long duration;
}
