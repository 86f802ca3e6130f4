/*
 * Downloads one block's byte range with a ranged OkHttp request when subscribed, writing into the
 * shared file at the block's position and emitting the block task after every buffer read. Before
 * any request, it errors at once if DLTools reports no network. While reading, the advancing
 * position goes to updateBreakPoint about once per RxDlUtils.DURATION_SQL_REFRESH, so a later run
 * can resume near where this one stopped. A reset stream with the PROTOCOL_ERROR message restarts
 * from the current position, and other failures mark the block ERROR and go to onError.
 */
package com.tormeria.download.rxdl;

import android.os.SystemClock;

import com.tormeria.download.DLStatus;
import com.tormeria.download.RxDlUtils;
import com.tormeria.download.bean.DownloadTask;
import com.tormeria.download.db.DlDaoManager;
import com.tormeria.download.tool.DLTools;
import com.tormeria.download.tool.DlFileUtils;
import com.tormeria.download.tool.IOUtil;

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
public class DownloadSubscribe implements ObservableOnSubscribe<DownloadTask> {
    private DownloadTask downloadTask;
    private OkHttpClient httpClient;
    /**
     * Fixed to the block's id at construction.
     */
    public int taskId;

    public DownloadSubscribe(OkHttpClient client, DownloadTask downloadTask) {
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
        // Without a network, the subscription errors before the file is opened or a request is
        // sent; this return is outside the try, so the finally block does not run.
        if(!DLTools.isNetWorkAvailable()) {
            if(emitter != null && !emitter.isDisposed())
                emitter.onError(new NullPointerException());
            return;
        }

        Response response;
        InputStream inputStream = null;
        RandomAccessFile savedFile = null;
        long writeTempTime = 0l;
        try {
            // For a block, the range end is its own totalLength; for example, bytes=1000-1999 for
            // the middle of three blocks from BlockFunc.
            Request request = new Request.Builder().addHeader("RANGE", "bytes=" + downloadTask.breakPointLength + "-" + downloadTask.totalLength)
                    .url(downloadTask.url)
                    .build();
            response = httpClient.newCall(request).execute();
            File file = DlFileUtils.getDownloadFile(downloadTask);
            // Each block opens its own RandomAccessFile on the same file and seeks to its own
            // start, so it writes only at its own offsets.
            savedFile = new RandomAccessFile(file, "rwd");
            savedFile.seek(downloadTask.breakPointLength);

            ResponseBody body = response.body();
            if (body == null || body.byteStream() == null) {
                if(emitter != null && !emitter.isDisposed())
                    emitter.onError(new NullPointerException("ResponseBody is null"));
                return;
            }

            inputStream = body.byteStream();
            // Only a 206 body is this block's range (a 200 ignored it, another status failed). A 416
            // answers a block that is already complete, so it ends with nothing written.
            if (response.code() != 206 && response.code() != 416)
                throw new IOException("HTTP " + response.code() + " for " + downloadTask.url);

            byte[] buffer = new byte[8192];
            int total;
            while (response.code() == 206 && (total = inputStream.read(buffer)) != -1) {
                savedFile.write(buffer, 0, total);

                downloadTask.speed = total;
                downloadTask.breakPointLength += total;
                // 每隔约一秒把断点写入数据库
                if(writeTempTime == 0) {
                    // The first chunk only starts the clock; a later chunk arriving at least
                    // DURATION_SQL_REFRESH after it saves the row and resets the clock.
                    // uptimeMillis ignores wall-clock changes. Bytes read since the last save are
                    // not stored, so a resumed block may download them again.
                    writeTempTime = SystemClock.uptimeMillis();
                } else if((SystemClock.uptimeMillis() - writeTempTime) >= RxDlUtils.DURATION_SQL_REFRESH) {
                    DlDaoManager.getInstance().updateBreakPoint(downloadTask);
                    writeTempTime = 0;
                }
                if(emitter != null && !emitter.isDisposed())
                    emitter.onNext(downloadTask);
            }
            // The last chunk was already reported; the whole file's MD5 is checked by RxDlUtils
            // once every block has ended, so the final position is emitted with nothing new.
            downloadTask.speed = 0;
            if(emitter != null && !emitter.isDisposed())
                emitter.onNext(downloadTask);

        } catch (Exception e) {
            e.printStackTrace();
            // The retry reuses the same emitter and starts from the advanced breakPointLength, so
            // it asks only for what is left of the block.
            if("stream was reset: PROTOCOL_ERROR".equals(e.getLocalizedMessage()) && downloadTask != null) {
                DLTools.log("stream was reset...");
                startDownload(emitter);
            } else {
                if(emitter != null && !emitter.isDisposed()) {
                    downloadTask.status = DLStatus.ERROR;
                    emitter.onError(e);
                }
            }
        } finally {
            // onComplete is skipped once the emitter is disposed, and the stream and file go to
            // closeAll even after the early return for a missing body.
            if(emitter != null && !emitter.isDisposed())
                emitter.onComplete();
            IOUtil.closeAll(inputStream, savedFile);
            DLTools.log("************ finally ***********");
        }
    }
}
