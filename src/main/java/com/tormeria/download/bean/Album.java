/*
 * Plain mutable holder for one album's ids, token, size, episode count, title, image and selection
 * flag.
 */
package com.tormeria.download.bean;

public class Album {

    public int id;

    public String vimeoId;
    public String token;
    public long fileSize;
    public int count;

    public String title;
    public String albumImg;
    public boolean isSelected;
}
