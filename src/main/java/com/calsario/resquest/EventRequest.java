/*
 * JSON body for a page event report, carrying device, app and album details plus a list of
 * StatisticRequest entries with episode, timing and status.
 */
package com.calsario.resquest;

import com.calsario.StatisticRequest;

import java.util.ArrayList;

public class EventRequest {
    // 设备标识
    public String deviceId;
    // 页面名称
    public String pageName;
    // 平台
    public String platform;

    public String albumId;
    // 专辑名称
    public String albumName;
    //是否下载
    public int download;
    // 系统版本
    public int sysVersion;
    // 版本信息
    public String appVersion;
    // 应用名称
    public String appName;

    // 页面事件列表
    public ArrayList<StatisticRequest> pageEvents;
}
