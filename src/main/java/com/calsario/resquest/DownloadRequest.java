/*
 * JSON body for an album download report: device, platform, album and per-episode outcomes.
 */
package com.calsario.resquest;

import java.util.ArrayList;

public class DownloadRequest {
    // 设备标识
    public String deviceId;
    // 平台
    public String platform;
    // 专辑编号
    public String albumId;
    // 专辑名称
    public String albumName;
    // 专辑下载分集信息列表
    public ArrayList<AlbumEpisodeRequest> albumEpisodes;
}
