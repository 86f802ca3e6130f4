/*
 * JSON body for offline playback: device, platform, album and per-episode play durations.
 */
package com.calsario.resquest;

import java.util.ArrayList;

public class OfflineRequest {
    // 设备标识
    public String deviceId;
    // 平台
    public String platform;
    // 专辑编号
    public String albumId;
    // 专辑名称
    public String albumName;
    // 播放记录
    public ArrayList<AlbumEpisodeRequest> playDurations;
}
