package com.sollano.retrofitutils.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One file entry of a video ("files" or "download" of the video API).
 */
public class VideoFile implements Serializable {
    public Quality quality;
    public MimeType type;
    public int height;
    public String link;
    @SerializedName("link_secure")
    public String linkSecure;
    public long size;
    public String md5;

    public enum Quality {
        hls, hd, sd, mobile, source
    }

    public enum MimeType {
        @SerializedName("video/mp4")
        MP4
    }
}
