/*
 * Filters out tasks that are already known, so only new ones pass. A task is rejected when the
 * running task or any listed task has the same vimeoId and episode. It is also rejected when the
 * database already holds an Episode for that pair.
 */
package com.tormeria.download.rxdl;

import com.tormeria.download.bean.DownloadTask;
import com.tormeria.download.bean.Episode;
import com.tormeria.download.db.DlDaoManager;
import com.tormeria.download.tool.DLTools;

import io.reactivex.functions.Predicate;

import java.util.ArrayList;

public class TaskPredicate implements Predicate<DownloadTask> {

    private DownloadTask runningTask;
    /**
     * Holds the list that was passed in rather than a copy, so each test sees its owner's later
     * changes.
     */
    private volatile ArrayList<DownloadTask> taskList;

    public TaskPredicate(DownloadTask runningTask, ArrayList<DownloadTask> taskList) {
        this.runningTask = runningTask;
        this.taskList = taskList;
    }

    @Override
    public boolean test(DownloadTask downloadTask) throws Exception {

        // The in-memory check runs first, so the database is queried only for tasks not found
        // there.
        if(queryCache(downloadTask)) {
            DLTools.log("task is added");
            return false;
        }

        Episode episodeTemp = DlDaoManager.getInstance().queryEpisode(downloadTask.vimeoId, downloadTask.episode);
        if(episodeTemp != null) {
            DLTools.log("task is added");
            return false;
        }

        return true;
    }

    private boolean queryCache(DownloadTask downloadTask) {
        // A match needs both the same vimeoId and the same episode; the same vimeoId with another
        // episode still passes.
        if(runningTask != null && runningTask.vimeoId.equals(downloadTask.vimeoId) && runningTask.episode == downloadTask.episode)
            return true;
        if(!taskList.isEmpty()) {
            for(DownloadTask task : taskList) {
                if(task.vimeoId.equals(downloadTask.vimeoId) && task.episode == downloadTask.episode)
                    return true;
            }
        }
        return false;
    }
}
