/*
 * Plain mutable holder for one episode row: ids, progress, size, duration, media links, checksum
 * and download status.
 */
package com.tormeria.download.bean;

import com.tormeria.download.DLStatus;

public class Episode {

    public int id;
    public int episode;

    public long currentProgress;
    public long size;
    public long duration;

    public String vimeoId;
    public String title;
    public String img;
    public String url;
    public String md5;

    public DLStatus status;
}
