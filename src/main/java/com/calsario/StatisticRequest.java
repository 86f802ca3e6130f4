package com.calsario;

/**
 * One element of EventRequest.pageEvents, serialized inside that JSON body.
 */
public class StatisticRequest {
    // 剧集
    public int episode;
    // 页面事件
    public String pageEvent;
    // 开始时间
    public long startTime;
    // 结束时间
    public long endTime;
    // 播放状态
    public int success;
    // 剧集顺序
    public int order;

}
