package com.sollano.retrofitutils.response;

/**
 * 描述:收藏/历史记录 <br>
 * albumTitle	专辑标题	String	可能会用作视频名称	√ <br>
 * albumImg	专辑封面	String	专辑LOGO	√ <br>
 * albumId	专辑ID，对应数据详情的ID	int		√ <br>
 * watchTime	上次播放时间	String	格式YYYY-MM-DD HH:MM:SS	√ <br>
 * playbackProgress	上次播放进度，单位秒	int		√ <br>
 */
public class HistoryListResponse {
    public String albumTitle;
    public String albumImg;
    public String watchTime;
    public boolean pay;
    public int id;//myhistory列表中的id
    public int albumId;
    /**
     * Seconds, so 125 means 2 min 5 s into the episode.
     */
    public int playbackProgress;
    public int episodes;
    public String attributes;
}
