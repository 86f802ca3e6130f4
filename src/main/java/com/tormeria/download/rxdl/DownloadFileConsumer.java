/*
 * Writes a ResponseBody into the task's file from the saved position, advancing the task's
 * position and reporting each chunk's byte count to the listener. After the body ends, the file
 * and body are handed to closeAll. A non-empty md5 on the task is then compared with the file's
 * MD5: a mismatch marks the task ERROR, and otherwise the position is set to the total.
 */
package com.tormeria.download.rxdl;

import android.text.TextUtils;

import com.tormeria.download.DLStatus;
import com.tormeria.download.bean.DownloadTask;
import com.tormeria.download.okhttp.DownloadListener;
import com.tormeria.download.tool.DLTools;
import com.tormeria.download.tool.DlFileUtils;
import com.tormeria.download.tool.IOUtil;
import com.tormeria.download.tool.MD5Util;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.RandomAccessFile;

import okhttp3.ResponseBody;

public class DownloadFileConsumer implements Consumer<ResponseBody> {

    private DownloadTask task;
    private DownloadListener listener;

    public DownloadFileConsumer(DownloadTask task, DownloadListener listener) {
        this.task = task;
        this.listener = listener;
    }

    @Override
    public void accept(ResponseBody responseBody) throws Exception {
        DLTools.log("doOnNext -> 下载文件");
        File downloadFile = DlFileUtils.getDownloadFile(task);
        RandomAccessFile savedFile = new RandomAccessFile(downloadFile, "rwd");
        try {
            savedFile.seek(task.breakPointLength); // 文件跳过一定的断点长度，重新开始下载后面的数据

            byte[] buffer = new byte[8192];
            int total;
            // The loop reads to end of stream with no range or status check, so the body must
            // already start at the saved position.
            while ((total = responseBody.byteStream().read(buffer)) != -1) {
                savedFile.write(buffer, 0, total);

                task.breakPointLength += total;
                task.speed = total;

                if (listener != null)
                    listener.onProgress(total);
            }
        } finally {
            IOUtil.closeAll(savedFile, responseBody);
        }
        // An empty or null md5 takes the else branch, so the task counts as complete without any
        // check.
        if (!TextUtils.isEmpty(task.md5) && !task.md5.equals(MD5Util.getFileMD5String(downloadFile))) {
            task.status = DLStatus.ERROR;
        } else {
            DLTools.log("MD5验证正确，下载完成  -> " + task.breakPointLength + "-" + task.totalLength);
            task.breakPointLength = task.totalLength;
        }
    }
}
