package com.tormeria.download.comparator;

import com.tormeria.download.DLStatus;
import com.tormeria.download.bean.DownloadTask;

import java.util.Comparator;

/**
 * Orders the queue by state: working, then ready, then waiting, then paused and failed.
 */
public class StatusComparator implements Comparator<DownloadTask> {
    @Override
    public int compare(DownloadTask o1, DownloadTask o2) {
        return rank(o1.status) - rank(o2.status);
    }

    private static int rank(DLStatus status) {
        if (status == DLStatus.WORKING) return 0;
        if (status == DLStatus.READY) return 1;
        if (status == DLStatus.IDLE || status == null) return 2;
        return 3;
    }
}
