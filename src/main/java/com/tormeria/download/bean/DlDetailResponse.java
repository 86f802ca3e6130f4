package com.tormeria.download.bean;

import java.util.ArrayList;

/**
 * What the download overview shows: the unfinished tasks and the albums with finished episodes.
 */
public class DlDetailResponse {
    public ArrayList<DownloadTask> runningTasks;
    public ArrayList<Album> finishAlbums;
}
