package com.sollano.retrofitutils.response;

/**
 * 描述:视频校验
 */
public class VideoVerifyResponse {
    /**
     token	session字符串, 用于登录信息校验	String	如果返回失败可以没有数据返回	√ <br>
     playHistoryForAndroid	播放记录的对象	√ <br>
     isCollect	0收藏了，1没有收藏，-1出错		√ <br>
     isVip	是否是会员		√ <br>
     */
    public String token;
    public String status;
    public HistoryListResponse playHistoryForAndroid;
    public int isVip;
    /**
     * 0 means collected and 1 means not, so this can't be tested as a true/false flag.
     */
    public int isCollect;
}
