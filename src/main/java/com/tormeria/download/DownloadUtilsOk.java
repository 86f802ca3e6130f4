/*
 * Downloads queued DownloadInfo tasks one at a time over OkHttp. Each download resumes from a
 * stored byte offset and reports progress through EventBus and StoreManager records. enqueue
 * appends to taskList, and startNewTask moves the first eligible entry into runningTask. download
 * then builds an RxJava chain that probes the length, clamps the breakpoint to the file on disk
 * and streams the body in DownloadSubscribe on an io thread, with callbacks on the main thread.
 * pauseAndNext, resume and delete are synchronized; they dispose the current chain and move tasks
 * between runningTask and the tail of taskList, and the chain's completion and error callbacks
 * start the next task.
 */
package com.tormeria.download;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.tormeria.download.bean.DownloadInfo;
import com.tormeria.download.db.StoreManager;
import com.tormeria.download.tool.DlFileUtils;
import com.tormeria.download.tool.IOUtil;
import com.tormeria.download.tool.MD5Util;
import com.sollano.basetools.FilesUtils;
import com.sollano.basetools.MathUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

/**
 * Process-wide singleton reached only through getInstance, since the constructor is private.
 */
public class DownloadUtilsOk {
    private final String TAG = "dl";
    /**
     * One client shared by the length probe in getContentLength and the ranged requests in
     * DownloadSubscribe.
     */
    private OkHttpClient mClient;
    /**
     * Seconds; applied only to the connect timeout, so read and write timeouts keep OkHttp's
     * defaults.
     */
    private static final int DEFAULT_TIMEOUT = 30;
    /**
     * Tasks waiting to run; the task in runningTask is never in this list. Paused and failed tasks
     * are appended to the end, so list order is the order startNewTask considers them.
     */
    private final ArrayList<DownloadInfo> taskList;
    /**
     * Holds the singleton once the first compareAndSet in getInstance succeeds.
     */
    private static final AtomicReference<DownloadUtilsOk> INSTANCE = new AtomicReference<>();

    volatile boolean cancelled = false;
    /**
     * While true, startNewTask selects a task but does not download it, and a freshly subscribed
     * chain disposes itself in its onSubscribe callback.
     */
    volatile boolean paused = false;
    /**
     * Milliseconds between progress emissions and store updates in the streaming loop.
     */
    private final int UI_CALL_BACK_DURATION = 500;
    /**
     * Stored as totalLength when the server reports a content length of exactly 0.
     */
    private final int ERROR_FILE_LENGTH = -1;
    /**
     * Subscription of the most recent download chain; disposing it marks the emitter disposed, so
     * DownloadSubscribe skips its later onNext, onError and onComplete calls.
     */
    private volatile Disposable disposable;
    /**
     * The task being downloaded; null means startNewTask may pick another one.
     */
    private volatile DownloadInfo runningTask;

    /**
     * retryOnConnectionFailure lets OkHttp retry a failed connection on its own before the call
     * fails.
     */
    private DownloadUtilsOk() {
        mClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .build();
        taskList = new ArrayList<>();
    }

    /**
     * Lock-free lazy creation. If two threads race, both may construct an instance, but only the
     * compareAndSet winner is stored. The loser's CAS fails, it loops, and it then reads and
     * returns the winner's instance.
     */
    public static DownloadUtilsOk getInstance() {
        for (; ; ) {
            DownloadUtilsOk instance = INSTANCE.get();
            if (instance != null)
                return instance;
            instance = new DownloadUtilsOk();
            if (INSTANCE.compareAndSet(null, instance)) {
                return instance;
            }
        }
    }

    /**
     * Silently ignores a task already queued. It persists the task, appends it and tries to start
     * it. An exception from the store is printed and swallowed before taskList.add, so a failed
     * insert leaves the task unqueued.
     */
    public synchronized void enqueue(DownloadInfo task) {
        try {
            if (isAddCache(task))
                return;
            // The id returned by the store is what delete and resume match on later.
            task.id = StoreManager.getInstance().insertOrReplace(task);
            taskList.add(task);
            startNewTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan of the waiting tasks; returns false at once for an empty queue.
     */
    private boolean isAddCache(DownloadInfo task) {
        if (!taskList.isEmpty()) {
            for (DownloadInfo item : taskList) {
                // Duplicates are detected by episode and vimeoId, not id. Only queued tasks are
                // compared; the running task is no longer in taskList.
                if (item.episode == task.episode && item.vimeoId.equals(task.vimeoId))
                    return true;
            }
        }
        return false;
    }

    /**
     * Does nothing if a task is running or the queue is empty. Otherwise it takes the first entry
     * whose status is READY, WORKING or IDLE; PAUSE and FINISH entries are skipped and stay
     * queued. For example, with [A:PAUSE, B:IDLE], B becomes runningTask and A remains.
     */
    private synchronized void startNewTask() {
        if (runningTask != null) {
            return;
        }
        int size = taskList.size();
        if (size == 0)
            return;
        Log.e(TAG, "************ startNewTask ->1 还有 " + taskList.size() + " 个任务未完成");
        // The loop breaks right after remove, so the shifted indexes and the size captured before
        // the loop are never used stale.
        for (int i = 0; i < size; i++) {
            DownloadInfo info = taskList.get(i);
            if (info.status == DLStatus.READY || info.status == DLStatus.WORKING || info.status == DLStatus.IDLE) {
                runningTask = info;
                taskList.remove(i);
                Log.e(TAG, "************ startNewTask -> " + info.albumTitle + ", " + info.status);
                break;
            }
        }
        Log.e(TAG, "************ startNewTask ->2 还有 " + taskList.size() + " 个任务未完成");
        // The selected task is already in runningTask and out of the queue, so it stays there
        // without downloading until something starts it.
        if (paused) { //在新任务启动的时候，当前是暂停状态不能去下载
            return;
        }
        // READY is posted and stored before download begins; DownloadSubscribe later changes it to
        // WORKING.
        if (runningTask != null) {
            runningTask.status = DLStatus.READY;
            EventBus.getDefault().post(runningTask);
            StoreManager.getInstance().update(runningTask);
            download(runningTask);
        }
    }

    /**
     * Reads the volatile field without taking the monitor, so callers see whichever task was last
     * assigned.
     */
    public DownloadInfo getRunningTask() {
        return runningTask;
    }

    /**
     * Matches tasks by id. If the running task is among those to delete, its chain is disposed and
     * it is pushed into taskList, so the queue removal below catches it together with queued
     * matches. Store rows and files are then removed for every requested task, whether or not it
     * was queued.
     */
    public synchronized void delete(List<DownloadInfo> deleteTasks) throws IOException {
        if (deleteTasks == null || deleteTasks.size() == 0)
            return;
        if (runningTask != null) {
            for (DownloadInfo delete : deleteTasks) {
                // runningTask is re-checked because the first match sets it to null, and later
                // iterations must not dereference it.
                if (runningTask != null && delete.id == runningTask.id) {
                    cancel();
                    if (runningTask != null)
                        taskList.add(runningTask);
                    runningTask = null;
                }
            }
        }
        // Matches are collected first and removed afterwards with removeAll, because removing
        // while iterating taskList would throw ConcurrentModificationException. The contains check
        // keeps a task listed once when deleteTasks repeats an id.
        List<DownloadInfo> list = new ArrayList<>();
        for (DownloadInfo task : taskList) {
            for (DownloadInfo delete : deleteTasks) {
                if (task.id == delete.id) {
                    if (!list.contains(task)) {
                        list.add(task);
                        Log.e(TAG, "************ delete ->  find delete task" + task.fileName);
                    }
                }
            }
        }
        if (taskList.removeAll(list)) {
            Log.e(TAG, "************ delete -> taskList removeAll deleteTasks");
        }
        for (DownloadInfo delete : deleteTasks) {
            // A return value other than -1 counts as a successful row deletion; files are deleted
            // either way.
            if (StoreManager.getInstance().delete(delete) != -1) { //数据库删除成功
                Log.e(TAG, "************ delete -> 任务sql数据删除成功");
            }
            // The file path uses episode + 1, the same path download writes to.
            FilesUtils.deleteFile(DlFileUtils.getDownloadFile(delete.vimeoId, delete.episode + 1));
            File albumFile = DlFileUtils.getAlbumFile(delete.vimeoId);
            if (albumFile != null) {
                // listFiles returns null for a path that is not a directory, so only an existing,
                // empty directory is removed.
                File[] files = albumFile.listFiles();
                if (files != null && files.length == 0 && albumFile.isDirectory()) { //专辑下没有录像了，这删除此文件夹
                    FilesUtils.deleteDir(albumFile);
                }
            }
        }
        // If the running task was deleted, runningTask is now null and the next eligible queued
        // task starts.
        if (runningTask == null) {
            startNewTask();
        }
    }

    /**
     * Pauses the running task, moves it to the end of the queue and starts the next eligible task.
     * Because startNewTask skips PAUSE entries, the paused task is not picked again. With nothing
     * running, every queued READY or WORKING entry is marked PAUSE instead, so only IDLE entries
     * remain eligible.
     */
    public synchronized void pauseAndNext() {
        Log.e(TAG, "************ pauseAndNext -> ");
        // Set before disposing, so a chain whose onSubscribe runs in this window disposes itself.
        paused = true;  //立即设置为暂停状态，防止在中途启动下一个任务
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            Log.e(TAG, "************ pauseAndNext -> 暂停当前的任务");
        }
        if (runningTask != null) {
            runningTask.status = DLStatus.PAUSE;
            StoreManager.getInstance().update(runningTask);
            EventBus.getDefault().post(runningTask);
            Log.e(TAG, "************ pauseAndNext -> 将当前任务放置最后一个，并开启下一个任务");
            // Inserting at index size is the same as appending.
            taskList.add(taskList.size(), runningTask);  //将当前这个任务放到最后一个
            runningTask = null;
        } else {
            for (DownloadInfo info : taskList) {
                if (info.status == DLStatus.READY || info.status == DLStatus.WORKING) {
                    info.status = DLStatus.PAUSE;
                    StoreManager.getInstance().update(info);
                    EventBus.getDefault().post(info);
                    Log.e(TAG, "************ pauseAndNext -> 将当前任务放置最后一个，并开启下一个任务");
                }
            }
        }
        // Cleared before startNewTask, so the next task actually downloads instead of only being
        // selected.
        paused = false; //重新启动并开启下一个任务
        startNewTask();
    }

    /**
     * -1 is treated as no task. The queue is searched from the end for the id; the running task is
     * not in the queue, so resuming it lands in the not-found branch.
     */
    public synchronized void resume(int taskId) {
        if (taskId == -1)
            return;
        Log.e(TAG, "************ resume -> 从暂停等其他状态恢复下载状态");
        paused = false;
        boolean isFind = false;
        // Every path that modifies taskList inside this loop ends with return or break, so
        // appending and removing during the backward walk never feeds a later iteration.
        for (int i = taskList.size() - 1; i >= 0; i--) {
            DownloadInfo resumeTask = taskList.get(i);
            if (resumeTask.id == taskId) { //找到目标task，结束循环
                isFind = true;
                // A queued task marked WORKING is left as it is, and nothing else changes.
                if (resumeTask.status == DLStatus.WORKING) {
                    Log.e(TAG, "************ resume -> 当前的任务已经是下载状态");
                    return;
                }
                // The old chain is disposed before runningTask is reassigned, so its callbacks no
                // longer reach the subscriber.
                cancel();
                if (runningTask != null) {   //将正在执行的任务设为暂停状态
                    Log.e(TAG, "************ resume -> 更新正在下载的任务的状态，设置为暂停");
                    runningTask.status = DLStatus.PAUSE;
                    StoreManager.getInstance().update(runningTask);
                    EventBus.getDefault().post(runningTask);
                    taskList.add(taskList.size(), runningTask);
                    runningTask = null;
                }
                // The target is still queued because it was found above, so remove succeeds and it
                // becomes runningTask ahead of any other queued task.
                if (taskList.remove(resumeTask)) {
                    runningTask = resumeTask;
                }
                if (runningTask != null) {  //开始恢复下载指定任务
                    Log.e(TAG, "************ resume -> 找到可以执行任务，发送任务状态");
                    // READY is posted but not stored here; DownloadSubscribe stores WORKING once
                    // the chain runs.
                    runningTask.status = DLStatus.READY;
                    EventBus.getDefault().post(runningTask);

                    Log.e(TAG, "************ resume -> 开始恢复下载指定任务");
                    download(runningTask);
                } else {
                    Log.e(TAG, "************ resume -> runningTask == null，当前任务无法恢复下载");
                }
                break;
            }
        }
        // When the id is unknown or belongs to the running task, this falls back to normal
        // scheduling, which does nothing while a task runs.
        if (!isFind) {
            Log.e(TAG, "************ resume -> 没找到要恢复的指定任务");
            startNewTask();
        }
    }


    /**
     * Disposes only the chain; status, runningTask and the queue are left to the caller.
     */
    private void cancel() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Builds and subscribes a new chain and overwrites disposable without disposing the previous
     * one. Because of subscribeOn(io), the maps, the length probe and the streaming run on an io
     * thread. The second map clamps the breakpoint down to the bytes actually on disk: a stored
     * 5000 with a 3000-byte file resumes at 3000. A breakpoint below the file length is kept, and
     * later writes overwrite from there.
     */
    public synchronized void download(final DownloadInfo dlInfo) {
        Log.e(TAG, "************ download -> ");
        disposable = Observable.just(dlInfo)
                .map(new Function<DownloadInfo, DownloadInfo>() {
                    @Override
                    public DownloadInfo apply(DownloadInfo info) throws Exception {
                        // The length is probed only while totalLength is 0; a probe that sets -1
                        // is not repeated on later attempts.
                        if (info.totalLength == 0L) {
                            getContentLength(info); // 准备文件的相关信息，比如文件大小和MD5
                        }
                        Log.e(TAG, "************ download -> 准备文件的相关信息，比如文件大小和MD5");
                        return info;
                    }
                })
                .map(new Function<DownloadInfo, DownloadInfo>() {
                    @Override
                    public DownloadInfo apply(DownloadInfo info) throws Exception {
                        File file = DlFileUtils.getDownloadFile(info.vimeoId, info.episode + 1);
                        if (file.length() < info.breakPointLength) {
                            info.breakPointLength = file.length();
                            Log.e(TAG, "************ download -> 修正下载文件的断点位置" + info.breakPointLength);
                        }
                        Log.e(TAG, "************ download -> 创建文件");
                        return info;
                    }
                })
                .flatMap(new Function<DownloadInfo, ObservableSource<DownloadInfo>>() {
                    @Override
                    public ObservableSource<DownloadInfo> apply(DownloadInfo info) throws Exception {
                        // Each subscription creates a new DownloadSubscribe, so each retry issues
                        // a fresh ranged request from the current breakpoint.
                        return Observable.create(new DownloadSubscribe(info));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<DownloadInfo>() {
                    @Override
                    public void accept(DownloadInfo info) throws Exception {
                        // Every emission is the same DownloadInfo instance the stream loop
                        // mutates, carrying the updated breakPointLength and speed.
                        runningTask = info;
                        EventBus.getDefault().post(info);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A stream reset with exactly this message restarts the same task from its
                        // breakpoint and does not requeue it. Any other error marks the task IDLE
                        // and appends it. startNewTask accepts IDLE, so with an empty queue the
                        // failed task is picked again immediately.
                        if ("stream was reset: PROTOCOL_ERROR".equals(throwable.getLocalizedMessage()) && runningTask != null) { //重试当前下载任务
                            download(runningTask);
                            Log.e(TAG, "stream was reset: PROTOCOL_ERROR");
                        } else {
                            Log.e(TAG, "************* error -> " + throwable.getLocalizedMessage());
                            //当前的任务可能失败，放到任务队列的末尾
                            if (runningTask != null) {
                                runningTask.status = DLStatus.IDLE;
                                EventBus.getDefault().post(runningTask);
                                StoreManager.getInstance().update(runningTask);
                                taskList.add(taskList.size(), runningTask);//放到最后一个
                                runningTask = null;
                            }
                            Log.e(TAG, "************* error -> 将当前的任务状态设置为IDLE，放到任务队列末尾");
                            Log.e(TAG, "************* error ->  启动下一个任务");
                            startNewTask(); //开初下一个任务
                        }
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // DownloadSubscribe has already stored FINISH; here it is posted and
                        // runningTask is cleared, so startNewTask can pick the next task.
                        if (runningTask != null) {
                            runningTask.status = DLStatus.FINISH;
                            EventBus.getDefault().post(runningTask);
                            runningTask = null;
                        }
                        if (taskList.isEmpty()) {
                            Log.e(TAG, "************* complete -> 下载队列已经全部完成！");
                        } else {
                            Log.e(TAG, "************* complete -> 还有未完成任务，继续下载其他文件！");
                            startNewTask();
                        }
                    }
                }, new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        // Runs when the chain is subscribed; if a pause is in effect then, the
                        // chain stops before any request is made.
                        if (paused) {  //在启动之前就是暂停状态
                            disposable.dispose();
                            Log.e(TAG, "************* accept -> 暂停！");
                        }
                    }
                });
    }


    /**
     * Streams one ranged response into the target file starting at breakPointLength and advances
     * that counter as bytes are written. It stores and emits progress at most about every
     * UI_CALL_BACK_DURATION ms, then checks the MD5 when one is known. It runs on whatever thread
     * subscribes to it.
     */
    private class DownloadSubscribe implements ObservableOnSubscribe<DownloadInfo> {
        private DownloadInfo downloadInfo;

        DownloadSubscribe(DownloadInfo downloadInfo) {
            this.downloadInfo = downloadInfo;
        }

        @Override
        public void subscribe(final ObservableEmitter<DownloadInfo> emitter) {
            InputStream is = null;
            RandomAccessFile saveFile = null;
            try {
                Log.e(TAG, "************DownloadSubscribe -> subscribe -> 下载准备工作完成，开启下载任务");

                if (downloadInfo.status != DLStatus.WORKING) {
                    downloadInfo.status = DLStatus.WORKING;
                }
                // WORKING is persisted before the request, so the stored record shows the task as
                // active while bytes arrive.
                StoreManager.getInstance().update(downloadInfo);

                // For example, breakpoint 0 and totalLength 1000 send "bytes=0-1000".
                Request request = new Request.Builder()
                        .addHeader("RANGE", "bytes=" + downloadInfo.breakPointLength + "-" + downloadInfo.totalLength)
                        .url(downloadInfo.url)
                        .build();
                Response response = mClient.newCall(request).execute();
                // A 200 ignored the range and brings the whole file, so it is written from the start.
                if (response.code() == 200) downloadInfo.breakPointLength = 0;

                File destFile = DlFileUtils.getDownloadFile(downloadInfo.vimeoId, downloadInfo.episode + 1);
                // "rwd" writes file content synchronously to the device and creates the file if
                // absent; seeking keeps the bytes already downloaded.
                saveFile = new RandomAccessFile(destFile, "rwd");
                saveFile.seek(downloadInfo.breakPointLength);//跳过已经下载的字节

                ResponseBody body = response.body();
                // Returning here still runs the finally block, which closes the file.
                if (body == null || body.byteStream() == null) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(new NullPointerException("ResponseBody is null"));
                    }
                    return;
                }

                is = body.byteStream();
                // Another failing status is an error; a 416 answers a file already complete, so
                // nothing is written.
                if (!response.isSuccessful() && response.code() != 416)
                    throw new IOException("HTTP " + response.code() + " for " + downloadInfo.url);
                // 1024 << 3 = 8192-byte read buffer.
                byte[] buffer = new byte[1024 << 3];
                int len;
                // 当前回调区间的起始时间
                long currentTime = 0;
                // 上次回调时已下载的字节数，用于计算速度
                long lastLength = downloadInfo.breakPointLength;
                // True means the next chunk starts a new reporting interval and resets
                // currentTime.
                boolean needUpdate = true;
                // For a 416 response isSuccessful is false, so the loop never runs and control
                // goes straight to the MD5 check and FINISH.
                while (response.isSuccessful() && (len = is.read(buffer)) != -1) {
                    if (needUpdate) {
                        currentTime = SystemClock.uptimeMillis();
                    }
                    // 写入文件
                    saveFile.write(buffer, 0, len);
                    // 记录读取的字节数
                    downloadInfo.breakPointLength += len;

                    // Chunks inside the interval only accumulate. For example, chunks arriving
                    // every 100 ms are written silently until one arrives 500 ms after the
                    // interval began; that one triggers a store update and an emission. Bytes
                    // after the last emission are stored only by the final update below.
                    if ((SystemClock.uptimeMillis() - currentTime) < UI_CALL_BACK_DURATION) {
                        needUpdate = false;
                        continue;
                    }
                    StoreManager.getInstance().update(downloadInfo);
                    // Bytes written since the previous emission, over an interval of at least
                    // UI_CALL_BACK_DURATION ms; it is not scaled to a per-second rate.
                    downloadInfo.speed = downloadInfo.breakPointLength - lastLength;

                    if (!emitter.isDisposed()) {
                        emitter.onNext(downloadInfo);
                    }
                    lastLength = downloadInfo.breakPointLength;
                    needUpdate = true;
                }
                // Checked only when the length probe received an md5 header; the comparison is an
                // exact, case-sensitive string match.
                if (!TextUtils.isEmpty(downloadInfo.md5)) { // 是否需要下载完成后校验MD5
                    String md5 = downloadInfo.md5;
                    String fileMd5 = MD5Util.getFileMD5String(destFile);
                    if (!md5.equals(fileMd5)) { // 文件校验不对
                        if (!emitter.isDisposed()) {
                            runningTask = downloadInfo;
                            // The reset breakpoint survives the clamp in download because that
                            // clamp only lowers the value, so the next attempt starts from byte 0.
                            runningTask.breakPointLength = 0;
                            emitter.onError(new IllegalAccessException("md5 验证不过，下载过程出错，需要重新下载！"));
                        }
                        return;
                    }
                }
                // FINISH is stored before onComplete, so the record is final even if the chain was
                // disposed and onComplete is skipped.
                downloadInfo.status = DLStatus.FINISH;
                StoreManager.getInstance().update(downloadInfo);
                Log.e(TAG, "************ DownloadSubscribe -> subscribe -> 下载完成");
                runningTask = downloadInfo;

                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            } finally {
                IOUtil.closeAll(is, saveFile);
                Log.e(TAG, "************finally************");
            }
        }
    }

    /**
     * Splits the remaining bytes into three ranges, each with its own cloned DownloadInfo and
     * DownloadSubscribe. The three requests run in parallel and write to the same file at their
     * own offsets through separate RandomAccessFile handles. Their progress is zipped into one
     * combined value. The chain is not stored in disposable, so cancel and pauseAndNext do not
     * stop it.
     */
    private synchronized void downloadInBlocks(final DownloadInfo dlInfo) {
        Log.e(TAG, "************downloadInBlocks -> ");
        Observable.just(dlInfo)
                .map(new Function<DownloadInfo, DownloadInfo>() {
                    @Override
                    public DownloadInfo apply(DownloadInfo info) throws Exception {
                        if (info.totalLength == 0L) {
                            getContentLength(info); // 准备文件的相关信息，比如文件大小和MD5
                        }
                        Log.e(TAG, "************ downloadInBlocks -> 准备文件的相关信息，比如文件大小和MD5");
                        return info;
                    }
                })
                .map(new Function<DownloadInfo, DownloadInfo>() {
                    @Override
                    public DownloadInfo apply(DownloadInfo info) throws Exception {
                        File file = DlFileUtils.getDownloadFile(info.vimeoId, info.episode + 1);
                        if (file.length() < info.breakPointLength) {
                            info.breakPointLength = file.length();
                            Log.e(TAG, "************ downloadInBlocks -> 修正下载文件的断点位置" + info.breakPointLength);
                        }
                        Log.e(TAG, "************ downloadInBlocks -> 创建文件");
                        return info;
                    }
                })
                .flatMap(new Function<DownloadInfo, ObservableSource<ArrayList<DownloadInfo>>>() {
                    @Override
                    public ObservableSource<ArrayList<DownloadInfo>> apply(DownloadInfo dlInfo) throws Exception {
                        int blockCount = 3;
                        final ArrayList<DownloadInfo> list = new ArrayList<>(blockCount);
                        // The remaining bytes are split into three ranges, and the integer
                        // remainder goes to the last one. E.g. total 1000 and breakpoint 100 give
                        // oneBlockSize = 300 and ranges 100–399, 400–699 and 700–1000. Each part's
                        // totalLength is its end offset, used as the Range end.
                        long oneBlockSize = (dlInfo.totalLength - dlInfo.breakPointLength) / blockCount;
                        for (int i = 0; i < blockCount; i++) {
                            DownloadInfo info = cloneDlInfo(dlInfo);
                            info.breakPointLength = dlInfo.breakPointLength + i * oneBlockSize;
                            if (i < blockCount - 1) {
                                info.totalLength = dlInfo.breakPointLength + (i + 1) * oneBlockSize - 1;
                            } else {
                                info.totalLength = dlInfo.totalLength;
                            }
                            list.add(info);
                        }

                        // Emits the part list once and never completes, so the downstream
                        // subscriber receives exactly one list.
                        Observable<ArrayList<DownloadInfo>> observable = Observable.create(new ObservableOnSubscribe<ArrayList<DownloadInfo>>() {
                            @Override
                            public void subscribe(ObservableEmitter<ArrayList<DownloadInfo>> e) throws Exception {
                                e.onNext(list);
                            }
                        });
                        return observable;
                    }
                })
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.computation())
                .subscribe(new Consumer<ArrayList<DownloadInfo>>() {
                    @Override
                    public void accept(ArrayList<DownloadInfo> dlList) throws Exception {
                        // Each part is subscribed on its own io thread, so the three ranged
                        // requests proceed concurrently.
                        ArrayList<Observable<DownloadInfo>> list = new ArrayList<>(3);
                        for (DownloadInfo info : dlList) {
                            Log.e(TAG, "----------- 当前下载进度: " + info.breakPointLength + " - " + info.totalLength);
                            Observable<DownloadInfo> observable = Observable
                                    .create(new DownloadSubscribe(info))
                                    .subscribeOn(Schedulers.io());
                            list.add(observable);
                        }
                        // zip combines the nth emission of every part into one value and emits
                        // only as often as the slowest part.
                        Observable<DownloadInfo> zipped = Observable
                                .zip(list
                                        , new Function<Object[], DownloadInfo>() {
                                            @Override
                                            public DownloadInfo apply(Object[] objects) {
                                                if (objects instanceof DownloadInfo[]) {
                                                    Log.e(TAG, "----------- objects instanceof DownloadInfo[] ");
                                                }
                                                DownloadInfo[] infoArr = (DownloadInfo[]) objects;
                                                // The clone carries the identity fields of the first
                                                // part; its lengths are set below from the
                                                // whole-file values.
                                                DownloadInfo info = cloneDlInfo((DownloadInfo) objects[0]);
                                                long remaining = 0;
                                                for (DownloadInfo temp : infoArr) {
                                                    Log.e(TAG, "----------- 当前下载进度: " + temp.breakPointLength + " - " + temp.totalLength);
                                                    remaining += temp.totalLength - temp.breakPointLength;
                                                }
                                                info.totalLength = dlInfo.totalLength;
                                                // Progress is the total minus the remaining bytes
                                                // minus the starting breakpoint. For example, total
                                                // 1000, start 100 and 200 bytes remaining give 1000
                                                // - 200 - 100 = 700.
                                                info.breakPointLength = info.totalLength - remaining - dlInfo.breakPointLength;
                                                return info;
                                            }
                                        });
                        zipped.observeOn(AndroidSchedulers.mainThread())
                                 .subscribe(new Consumer<DownloadInfo>() {
                                     @Override
                                     public void accept(DownloadInfo info) throws Exception {
                                         Log.e(TAG, "----------- accept ********" + MathUtils.getPercentStr(info.breakPointLength, info.totalLength) + ", " + MathUtils.getStoreSize(info.breakPointLength));
                                     }
                                 }, new Consumer<Throwable>() {
                                     @Override
                                     public void accept(Throwable throwable) throws Exception {
                                         Log.e(TAG, "----------- error ********" + throwable.getLocalizedMessage());
                                     }
                                 })
                                 .isDisposed();
                    }
                })
                .isDisposed();
    }

    /**
     * Copies identity and metadata fields only. totalLength, breakPointLength and speed are not
     * copied and keep whatever new DownloadInfo() gives them, so callers set the lengths
     * themselves.
     */
    private DownloadInfo cloneDlInfo(DownloadInfo ori) {
        DownloadInfo ret = new DownloadInfo();
        ret.id = ori.id;
        ret.priority = ori.priority;
        ret.fileName = ori.fileName;
        ret.albumTitle = ori.albumTitle;
        ret.url = ori.url;
        ret.md5 = ori.md5;
        ret.episodeImage = ori.episodeImage;
        ret.albumImage = ori.albumImage;
        ret.token = ori.token;
        ret.vimeoId = ori.vimeoId;
        ret.episode = ori.episode;
        ret.qualityIndex = ori.qualityIndex;
        ret.status = ori.status;
        return ret;
    }


    /**
     * Sends a plain GET without a Range header and reads only the headers.
     * ResponseBody.contentLength is -1 when the length is unknown, and that -1 is stored as it is.
     * md5 comes from the "md5" response header and is null when absent. On an unsuccessful
     * response nothing changes, so totalLength stays 0 and the Range header later ends in 0.
     */
    private void getContentLength(DownloadInfo downloadInfo) throws IOException {
        Request request = new Request.Builder().url(downloadInfo.url).build();
        Response response = mClient.newCall(request).execute();
        if (response != null && response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body != null) {
                long contentLength = body.contentLength();
                // The response is closed before the header is read; headers are already held in
                // memory, so reading md5 afterwards still works.
                response.close();
                downloadInfo.totalLength = contentLength == 0 ? ERROR_FILE_LENGTH : contentLength;
            }
            downloadInfo.md5 = response.header("md5");
        }
        IOUtil.closeAll(response);
    }
}
