/*
 * Detail answer for one video: a message, a success flag and a nested item holding the video info,
 * subtitle strings and an area-limit flag.
 */
package com.sollano.retrofitutils.response;

import java.util.ArrayList;

/**
 * 描述:向服务器请求某个视频的详情
 */
public class VideoDetailResponse {

    public String msg;
    public boolean success;
    public VideoDetailItemResponse date;


    public static class VideoDetailItemResponse {

        public VideoInfoResponse videoInfo;
        public ArrayList<String> srt;
        public boolean isLimitedArea;

    }
}
