package com.tormeria.download.bean;

/**
 * An album whose downloads are complete.
 */
public class DownloadAlbum {
}
