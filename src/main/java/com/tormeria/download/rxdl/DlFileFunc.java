/*
 * Prepares a task before the download starts. When the task has no length yet, a plain GET reads
 * the Content-Length and an md5 response header, and a task still without a positive length fails.
 * If the file on disk is shorter than the saved position, the position is pulled back to the
 * file's real size. The task is then passed to updateEpisode and returned for the next step.
 */
package com.tormeria.download.rxdl;

import com.tormeria.download.bean.DownloadTask;
import com.tormeria.download.db.DlDaoManager;
import com.tormeria.download.tool.DLTools;
import com.tormeria.download.tool.DlFileUtils;
import com.tormeria.download.tool.IOUtil;

import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 准备下载任务，更新数据库，初始化文件的相关信息，比如文件大小和MD5
 */
public class DlFileFunc implements Function<DownloadTask, DownloadTask> {
    @Override
    public DownloadTask apply(DownloadTask downloadTask) throws Exception {

        DLTools.log("准备文件的相关信息，比如文件大小和MD5 -> " + downloadTask.totalLength);

        if(downloadTask.totalLength == 0) {
            downloadTask = getContentLength(downloadTask);
        }
        // The blocks are cut from the length, so a task without one (a failed probe, or a reply
        // without Content-Length) fails here instead of asking for ranges that end in -1.
        if(downloadTask.totalLength <= 0) {
            throw new IOException("no content length for " + downloadTask.url);
        }

        File downloadFile = DlFileUtils.getDownloadFile(downloadTask);
        // A file shorter than the saved position would leave a gap; for example, 4000 bytes on
        // disk against a position of 5000 means resuming starts at 4000 instead.
        if(downloadFile.length() < downloadTask.breakPointLength) {
            DLTools.log("修正下载文件的断点位置" + downloadTask.breakPointLength);
            downloadTask.breakPointLength = downloadFile.length();
        }
        // Hands the length, md5 and corrected position to the database before the download begins.
        DlDaoManager.getInstance().updateEpisode(downloadTask);
        return downloadTask;
    }

    private DownloadTask getContentLength(DownloadTask downloadTask) throws IOException {
        Request request =  new Request.Builder()
                .url(downloadTask.url)
                .build();
        // A separate client with 30-second timeouts serves this one probe, so the settings of the
        // download client do not apply here.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true).connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS).build();
        Response response = okHttpClient.newCall(request).execute();
        long contentLength = 0;
        if(response != null && response.isSuccessful()) {
            ResponseBody body = response.body();
            if(body != null) {
                // contentLength is -1 when the server sends no length, and a length of 0 is also
                // turned into -1; both fail the check in apply.
                contentLength = body.contentLength();
                response.close();
                downloadTask.totalLength = contentLength == 0 ? -1 : contentLength; // 没有长度的任意设置一下
            }

            // The md5 header is read only from a successful reply; a missing header leaves md5
            // null, which skips the later MD5 checks.
            downloadTask.md5 = response.header("md5");
        }
        IOUtil.closeAll(response);

        return downloadTask;
    }
}
