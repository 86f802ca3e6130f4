package com.tormeria.download.comparator;

import com.tormeria.download.bean.DownloadTask;

import java.util.Comparator;

/**
 * Orders tasks by episode number, first episode first.
 */
public class EpisodeComparator implements Comparator<DownloadTask> {
    @Override
    public int compare(DownloadTask o1, DownloadTask o2) {
        return o1.episode - o2.episode;
    }
}
