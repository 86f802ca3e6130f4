/*
 * Splits a download task into block tasks whose ranges come from breakpoint rows stored in the
 * database under the task's id. With no stored rows, it cuts the remaining bytes into BLOCK_SIZE
 * ranges and inserts one row per range. With stored rows, it recomputes the task's overall
 * position from them. Either way, each row becomes a task whose breakPointLength, totalLength and
 * id are the row's start, end and id, so each block downloads and tracks only its own range.
 */
package com.tormeria.download.rxdl;

import com.tormeria.download.bean.BreakPoint;
import com.tormeria.download.bean.DownloadTask;
import com.tormeria.download.db.DlDaoManager;
import com.tormeria.download.tool.DLTools;
import com.sollano.basetools.MathUtils;

import io.reactivex.functions.Function;

import java.util.ArrayList;

/**
 * 将下载任务拆分为多个分块任务，分块的断点信息保存在数据库中
 */
public class BlockFunc implements Function<DownloadTask, DownloadTask[]> {
    /**
     * The number of blocks a new task is cut into, also used as the initial list capacity.
     */
    public static final int BLOCK_SIZE = 3;

    @Override
    public DownloadTask[] apply(DownloadTask downloadTask) throws Exception {

        ArrayList<BreakPoint> breakPoints = DlDaoManager.getInstance().queryBreakPoint(downloadTask.id);

        if (breakPoints == null || breakPoints.isEmpty()) {
            breakPoints = new ArrayList<>(BLOCK_SIZE);
            // Example: totalLength 3001 from position 0 gives blocks 0-999, 1000-1999 and
            // 2000-3001; integer division leaves the remainder to the last block. Only the bytes
            // after the position are split.
            long oneBlockSize = (downloadTask.totalLength - downloadTask.breakPointLength) / BLOCK_SIZE;

            for (int i = 0; i < BLOCK_SIZE; i++) {
                BreakPoint breakPoint = new BreakPoint();
                // Each block starts one block length after the previous block's start.
                breakPoint.breakPointLength = downloadTask.breakPointLength + i * oneBlockSize;
                if(i < (BLOCK_SIZE - 1))
                    breakPoint.currentLength = downloadTask.breakPointLength + (i + 1) * oneBlockSize - 1;
                else
                    breakPoint.currentLength = downloadTask.totalLength;
                breakPoint.episodeId = downloadTask.id;
                // The id returned by the insert later becomes this block task's id.
                breakPoint.id = DlDaoManager.getInstance().insertBreakPoint(breakPoint);
                DLTools.log("新插入 breakPoint -> id=" + breakPoint.id + ", episodeId=" + breakPoint.episodeId);
                breakPoints.add(breakPoint);
            }
        } else {
            // Each row still lacks currentLength - breakPointLength bytes, so the position is the
            // total minus their sum; for example, total 3001 with 400, 0 and 1 bytes left gives
            // 2600.
            long diff = 0;
            for (BreakPoint breakPoint : breakPoints) {
                diff += breakPoint.currentLength - breakPoint.breakPointLength;
            }
            downloadTask.breakPointLength = downloadTask.totalLength - diff;

            DLTools.log("breakPoint -> 当前已经下载 -> " + MathUtils.getPercentStr(downloadTask.breakPointLength, downloadTask.totalLength));
        }

        DownloadTask[] array = new DownloadTask[breakPoints.size()];
        int pos = 0;
        for (BreakPoint breakPoint : breakPoints) {
            // Each block gets its own DownloadTask from cloneDlInfo before its range and id are
            // overwritten.
            DownloadTask blockTask = DLTools.cloneDlInfo(downloadTask);
            blockTask.breakPointLength = breakPoint.breakPointLength;
            blockTask.totalLength = breakPoint.currentLength;
            blockTask.id = breakPoint.id;
            array[pos++] = blockTask;
        }

        return array;
    }
}
