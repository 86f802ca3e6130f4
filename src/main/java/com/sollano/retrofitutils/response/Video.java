/*
 * Plain holder of one video's metadata as public fields. These cover identifiers and links, names
 * and description, size and duration, rating strings, creation, modification and release dates,
 * and two VideoFile lists for downloads and files. It has no behavior of its own.
 */
package com.sollano.retrofitutils.response;

import android.nfc.Tag;

import java.util.ArrayList;
import java.util.Date;

public class Video {
    public String uri;

    public String language;

    public String name;

    public ArrayList<VideoFile> download;

    public String reviewLink;

    public String link;

    public String password;

    public ArrayList<Tag> tags;

    public int episode;

    public int height;

    public String license;

    public ArrayList<String> contentRating;

    public Date createdTime;

    public Date modifiedTime;

    public String episodeName;

    public String description;

    public String resourceKey;

    public Date releaseTime;

    public ArrayList<VideoFile> files;

    public int duration;

    public int width;
}
