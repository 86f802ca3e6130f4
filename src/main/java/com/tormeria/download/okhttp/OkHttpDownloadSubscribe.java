/*
 * Downloads a task's remaining bytes with one ranged OkHttp request when subscribed. It writes
 * them into the task's file at the saved position and emits the same DownloadTask after every
 * buffer read. breakPointLength advances as bytes land, so each emission carries the current
 * position. After the body ends, a non-empty md5 on the task is compared with the file's MD5: a
 * match emits the task as FINISH with the position set to the total, and a mismatch marks it ERROR
 * and errors the stream. A reset stream with the PROTOCOL_ERROR message restarts the download, and
 * other failures mark the task ERROR and go to onError.
 */
package com.tormeria.download.okhttp;

import android.text.TextUtils;

import com.tormeria.download.DLStatus;
import com.tormeria.download.bean.DownloadTask;
import com.tormeria.download.tool.DLTools;
import com.tormeria.download.tool.DlFileUtils;
import com.tormeria.download.tool.IOUtil;
import com.tormeria.download.tool.MD5Util;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 真正的下载管理类，利用okhttp处理，继承于RxJava的Subscribe，方便发送下载进度消息
 */
public class OkHttpDownloadSubscribe implements ObservableOnSubscribe<DownloadTask> {
    /**
     * The same instance is changed in place and emitted on every progress step, so subscribers see
     * one object whose fields keep moving.
     */
    private DownloadTask downloadTask;
    private OkHttpClient httpClient;
    /**
     * Fixed at construction; later changes to downloadTask.id do not change it.
     */
    public int taskId;
    public boolean isCancel = false;

    public OkHttpDownloadSubscribe(OkHttpClient client, DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
        this.httpClient = client;
        taskId = downloadTask.id;
    }

    @Override
    public void subscribe(ObservableEmitter<DownloadTask> emitter) {
        DLTools.log("下载准备工作完成，开启下载任务 -> breakPointId=" + downloadTask.id + ", range -> "
                + downloadTask.breakPointLength + "-" + downloadTask.totalLength);
        startDownload(emitter);
    }

    private void startDownload(ObservableEmitter<DownloadTask> emitter) {
        Request request;
        InputStream inputStream = null;
        RandomAccessFile savedFile = null;
        try {
            // The range starts at the saved position, so a resumed download asks only for the
            // bytes it lacks; for example, position 500 of a 2000-byte task sends bytes=500-2000.
            request = new Request.Builder().addHeader("RANGE", "bytes=" + downloadTask.breakPointLength + "-" + downloadTask.totalLength)
                    .url(downloadTask.url)
                    .build();
            Response response = httpClient.newCall(request).execute();
            File file = DlFileUtils.getDownloadFile(downloadTask);
            // Mode rwd writes each chunk's content through to the device synchronously, and
            // seeking to the saved position keeps bytes written in earlier runs in place.
            savedFile = new RandomAccessFile(file, "rwd");
            savedFile.seek(downloadTask.breakPointLength);

            ResponseBody body = response.body();
            // A missing body errors the stream before any byte is written, though the finally
            // block still runs.
            if (body == null || body.byteStream() == null) {
                if(!emitter.isDisposed())
                    emitter.onError(new NullPointerException("ResponseBody is null"));
                return;
            }

            inputStream = body.byteStream();
            // Only a 206 body is this range (a 200 ignored it, another status failed). A 416 answers
            // a range that is already complete, so nothing is written.
            if (response.code() != 206 && response.code() != 416)
                throw new IOException("HTTP " + response.code() + " for " + downloadTask.url);

            // Each pass writes what one read returned, at most 8192 bytes, and then advances the
            // position by that count.
            byte[] buffer = new byte[8192];
            int total;
            while (response.code() == 206 && (total = inputStream.read(buffer)) != -1) {
                savedFile.write(buffer, 0, total);

                // speed holds only the byte count of the last read, not a rate over time.
                downloadTask.speed = total;
                downloadTask.breakPointLength += total;
                if(!emitter.isDisposed())
                    emitter.onNext(downloadTask);
            }
            // The MD5 covers the whole file, so it matches only once every byte is present; an
            // empty md5 skips the check and re-emits the last state.
            if(!TextUtils.isEmpty(downloadTask.md5)) {
                if(downloadTask.md5.equals(MD5Util.getFileMD5String(file))) {
                    DLTools.log("MD5验证正确，下载完成  -> " + downloadTask.breakPointLength + "-" + downloadTask.totalLength);
                    if(!emitter.isDisposed()) {
                        downloadTask.status = DLStatus.FINISH;
                        // Setting the position to the total lets observers see the task as
                        // complete.
                        downloadTask.breakPointLength = downloadTask.totalLength;
                        emitter.onNext(downloadTask);
                    }
                } else {
                    if(!emitter.isDisposed()) {
                        downloadTask.status = DLStatus.ERROR;
                        emitter.onError(new NullPointerException("md5 error"));
                    }
                }
            }
            else {
                if(!emitter.isDisposed())
                    emitter.onNext(downloadTask);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Only this exact message restarts the download; the retry resumes from
            // breakPointLength, which already counts the bytes written before the reset.
            if("stream was reset: PROTOCOL_ERROR".equals(e.getLocalizedMessage()) && downloadTask != null) {
                DLTools.log("stream was reset...");
                startDownload(emitter);
            } else {
                if(!emitter.isDisposed()) {
                    downloadTask.status = DLStatus.ERROR;
                    emitter.onError(e);
                }
            }
        } finally {
            // The stream and file go to closeAll on every path, including the early return for a
            // missing body.
            emitter.onComplete();
            IOUtil.closeAll(inputStream, savedFile);
            DLTools.log("************ finally ***********");
        }
    }
}
