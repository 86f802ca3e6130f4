/*
 * Runs a download queue that works on one task at a time. Queued tasks sit in taskList, and
 * onReady sorts them and moves one into runningTask. executeTask then splits that task into blocks
 * that download at the same time over a shared OkHttp client. Each block reports byte counts,
 * which are added into runningTask, and a one-second timer posts a copy of the task to EventBus
 * and the database. The finish, error, pause and reset callbacks either requeue the running task
 * or drop it, and most then call onReady again. Cancelling works through the cancel flag and by
 * disposing the execute, timer and per-block subscriptions.
 */
package com.tormeria.download;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tormeria.download.bean.Album;
import com.tormeria.download.bean.BreakPoint;
import com.tormeria.download.bean.DownloadTask;
import com.tormeria.download.bean.Episode;
import com.tormeria.download.comparator.StatusComparator;
import com.tormeria.download.db.DlDaoManager;
import com.tormeria.download.listener.IDownloadStatus;
import com.tormeria.download.listener.OnDeleteCallback;
import com.tormeria.download.rxdl.BlockFunc;
import com.tormeria.download.rxdl.DlFileFunc;
import com.tormeria.download.rxdl.DownloadSubscribe;
import com.tormeria.download.rxdl.TaskPredicate;
import com.tormeria.download.ssl.MyX509TrustManager;
import com.tormeria.download.ssl.RxHostnameVerifier;
import com.tormeria.download.ssl.SSLSocketFactoryCompat;
import com.tormeria.download.tool.DLTools;
import com.tormeria.download.tool.DlFileUtils;
import com.tormeria.download.tool.MD5Util;
import com.sollano.basetools.AppInfoUtils;
import com.sollano.basetools.FilesUtils;
import com.sollano.basetools.MathUtils;
import com.calsario.StatisticUtils;
import com.calsario.resquest.AlbumEpisodeRequest;
import com.calsario.resquest.DownloadRequest;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

/**
 * A single shared instance that implements the lifecycle callbacks of IDownloadStatus and also
 * calls them itself: block emissions lead to onWorking, failures to onError and completion of the
 * last block to onFinish. The fields below are shared by the main thread, the single scheduler and
 * the io threads that run blocks.
 */
public class RxDlUtils implements IDownloadStatus {
    public static final long DURATION_SQL_REFRESH = 1000;//每秒更新一次数据库

    /**
     * Given in seconds and used for the connect, read and write timeouts alike.
     */
    private static final int DEFAULT_TIMEOUT = 60;

    private OkHttpClient httpClient;//网络请求
    /**
     * Holds every task except runningTask. onReady removes a task from here when it promotes it,
     * and onPause, onError and onReset add the running task back.
     */
    private volatile ArrayList<DownloadTask> taskList;//下载 任务 列表（不包括已完成的）
    /**
     * Keyed by blockKey. Completion handlers and clearSparseDisposable read and change it only
     * under a lock on this map, and an empty map after a removal means the last block has
     * finished.
     */
    private volatile SparseArray<Disposable> sparseDisposable = new SparseArray<>();//存储正在下载的观察者，可"随时"中断网络IO
    /**
     * Only ever incremented, and never reset between tasks, so keys stay distinct for the life of
     * the singleton.
     */
    private int blockKey;//每个block一个不重复的key

    private volatile DownloadTask runningTask;//正在下载的任务
    /**
     * Set to true at the start of cancel() and set back to false at its end. cancelReady consumes
     * the flag whenever it sees it set.
     */
    private volatile boolean cancel;//是否取消正在下载和准备下载的内容
    private volatile Disposable executeDisposable, callBackDisposable;//下载、回调的观察者，可"随时"中断网络IO
    /**
     * The sum of bytes that blocks have reported since the last one-second tick. It is posted as
     * the task's speed and then zeroed.
     */
    private long speedTotal;//每秒下载流量

    /**
     * Makes sure several block failures of the same task reach onError only once. onReady resets
     * it to -1 so that the next task's first failure is handled.
     */
    private volatile int errorTaskId = -1;//记录错误的 taskId，只处理一次

    /**
     * 准备下载
     */
    private volatile boolean isToReady;
    /**
     * Compared by pause and delete while isToReady is set, so that a task that is still being
     * prepared can be targeted.
     */
    private volatile int readyId;//准备下载的id


    /**
     * 创建网络请求
     */
    private RxDlUtils() {
        // Builds the HTTP client and the empty queue. The saved queue is loaded separately by
        // resumeTaskQueue.
        init();
    }

    /**
     * The holder class is initialised on the first call to getInstance, and JVM class
     * initialisation makes that creation happen only once.
     */
    private static class Singleton {
        private static RxDlUtils instance = new RxDlUtils();
    }

    /**
     * 获取RxDlUtil实例
     *
     * @return
     */
    public static RxDlUtils getInstance() {
        return Singleton.instance;
    }


    /**
     * 初始化
     */
    private void init() {
        DLTools.log("RxDlUtil -> init");
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)//失败重试
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        // At API 19 (KITKAT) and below, the client uses this package's own hostname verifier,
        // socket factory and trust manager. Newer versions keep OkHttp's defaults.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {//Android 4.4需要特别处理
            builder.hostnameVerifier(new RxHostnameVerifier())
                    .sslSocketFactory(new SSLSocketFactoryCompat(), new MyX509TrustManager());
        }
        httpClient = builder.build();
        taskList = new ArrayList<>();
    }

    /**
     * Starts the next task, but only when the network is up, no cancel is pending and nothing is
     * running yet. It picks the first task, after sorting with StatusComparator, whose status is
     * neither PAUSE nor ERROR. Tasks with IDLE, READY or WORKING status are all eligible.
     */
    @Override
    public void onReady() {
        DLTools.log("onReady -> ");
        if (!DLTools.isNetWorkAvailable()) {
            DLTools.log("onReady -> no wifi");
            return;
        }
        // A cancel that is pending is consumed here, and nothing is started.
        if (cancelReady()) return;

        errorTaskId = -1;//下载失败的任务恢复创建
        if (taskList.isEmpty()) {
            DLTools.log("onReady -> all tasks is complete");
            cancelReady();
            return;
        }

        // Marks the preparing phase so that pause and delete can recognise a task that has no
        // runningTask yet.
        isToReady = true;//准备下载开始
        if (runningTask == null) {
            Collections.sort(taskList, new StatusComparator());//排序
            for (DownloadTask task : taskList) {
                if (task.status == DLStatus.PAUSE || task.status == DLStatus.ERROR) {//找到新任务
                    continue;
                }
                // Removing the task while iterating over the list works only because break follows
                // at once.
                taskList.remove(task);//删除要下载的任务
                runningTask = task;
                break;
            }
            if (runningTask != null) {
                speedTotal = 0;//重置平均速度
                isToReady = false;//准备下载结束
                readyId = runningTask.id;//准备下载的id
                // Checks for a cancel a second time, after a task was chosen. If cancelReady fires
                // here, it clears runningTask and the chosen task is not requeued.
                if (cancelReady()) return;
                // READY is posted and saved before any network work, so the interface shows the
                // task as starting.
                updateAndPost(DLStatus.READY);
                executeTask();//执行任务
            } else {
                isToReady = false;
                DLTools.log("not found the working task in queue");
            }
        } else {
            isToReady = false;
            DLTools.log("has the running task");
        }
    }

    /**
     * Called on every block emission. It starts one one-second interval only when none is active,
     * so repeated calls do not stack timers. The interval keeps ticking until cancel() disposes
     * callBackDisposable.
     */
    @Override
    public void onWorking() {
        if (callBackDisposable == null || callBackDisposable.isDisposed()) {
            /**
             * 每1秒更新一次数据库
             */
            Observable.interval(1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.single())
                    .observeOn(Schedulers.single())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            /**
                             * 步骤一：更新数据库断点续传进度
                             * 步骤二：通知界面进度
                             */
                            updateAndPost(DLStatus.WORKING);
                            // Zeroed after posting so that each tick reports one second of
                            // traffic. For example, blocks that report 200 and 300 bytes within
                            // that second give a posted speed of 500, and then the count goes back
                            // to 0.
                            speedTotal = 0;
                            if (runningTask != null) {
                                DLTools.logProgress("next -> taskId = " + runningTask.id + "    " + MathUtils.getPercentStr(runningTask.breakPointLength, runningTask.totalLength));
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                        }
                    }, new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            // Captured at subscribe time so that cancel() can stop the ticking
                            // later.
                            callBackDisposable = disposable;
                        }
                    }).isDisposed();
        }
    }

    /**
     * Stops all block traffic first, then posts PAUSE with the progress gathered so far and puts
     * the task back in the queue. onReady skips the task until pause() sets its status to WORKING
     * again.
     */
    @Override
    public void onPause() {
        cancel();
        updateAndPost(DLStatus.PAUSE);
        if (runningTask != null) {
            taskList.add(runningTask);
        }
        runningTask = null;
    }

    /**
     * Cancels every subscription. Without a network the task is paused rather than marked as
     * failed, and with a network it is marked ERROR. The id is only logged.
     */
    @Override
    public void onError(int id, Throwable e) {
        DLTools.log("************ onError *********** id -> " + id);
        cancel();

        if (!DLTools.isNetWorkAvailable()) {
            DLTools.log("onError -> no wifi");
            // PAUSE is posted and the task requeued only when the task was not already paused.
            // runningTask is cleared in either case.
            if (runningTask != null && runningTask.status != DLStatus.PAUSE) {
                updateAndPost(DLStatus.PAUSE);
                if (runningTask != null) {
                    taskList.add(runningTask);
                }
                DLTools.log("onError -> 此时可能没有网络，设置暂停状态");
            }
            runningTask = null;
            return;
        }
        updateAndPost(DLStatus.ERROR);
        // The failed task is requeued with ERROR status, which onReady skips. A retry therefore
        // moves on to another queued task, not the one that failed; the last one is only requeued.
        if (!taskList.isEmpty()) {//还有队列
            if (runningTask != null) {
                taskList.add(runningTask);
                runningTask = null;
            }
            // Calls onReady again straight away. onReady returns early if the network dropped or a
            // cancel is pending.
            onReady();//再一次调用自己 重试
        } else {
            DLTools.log("error -> 最后一个不再重试了");
            if (runningTask != null) {
                taskList.add(runningTask);
            }
            runningTask = null;
        }
    }

    /**
     * Reports a successful download to statistics and posts FINISH, which also saves it to the
     * database. The task is not requeued, and the next task is started.
     */
    @Override
    public void onFinish() {
        DLTools.log("************ finally ***********");
        if (runningTask != null) {
            statisticDl(runningTask, 1);
        }
        updateAndPost(DLStatus.FINISH);
        DLTools.log("开始下一个");
        runningTask = null;
        onReady();
    }

    @Override
    public void onCancel() {
        DLTools.log("onCancel -> ");
    }

    /**
     * Works the same way as onPause, except that the status becomes IDLE. onReady does not skip
     * IDLE tasks, so the reset task can be picked again.
     */
    @Override
    public void onReset() {
        cancel();
        updateAndPost(DLStatus.IDLE);
        if (runningTask != null) {
            taskList.add(runningTask);
        }
        runningTask = null;
    }


    /**
     * 恢复下载任务列表
     */
    public void resumeTaskQueue() {
        // Reads the saved unfinished tasks on an io thread and appends them to the queue on the
        // main thread. Nothing is started here, and the tasks wait for a later onReady.
        Observable.create(new ObservableOnSubscribe<ArrayList<DownloadTask>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<DownloadTask>> e) throws Exception {
                e.onNext(DlDaoManager.getInstance().queryAllWorkingTasks());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<DownloadTask>>() {
                    @Override
                    public void accept(ArrayList<DownloadTask> tasks) throws Exception {
                        DLTools.log("resumeTaskQueue -> ");
                        if (tasks != null && !tasks.isEmpty()) {
                            taskList.addAll(tasks);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        DLTools.log("error：" + throwable.getLocalizedMessage());
                    }
                })
                .isDisposed();
    }

    /**
     * 下载
     * @param task
     */
    public synchronized void download(DownloadTask task) {
        if (task == null) {
            DLTools.log("task is null");
            return;
        }
        // A clone is queued, so the caller's object is never the one that gets changed. If
        // TaskPredicate, given the current running task and queue, rejects the clone, nothing is
        // inserted and onReady is not called.
        Observable.just(DLTools.cloneDlInfo(task))
                .filter(new TaskPredicate(runningTask, taskList))
                .doOnNext(new Consumer<DownloadTask>() {
                    @Override
                    public void accept(DownloadTask task) throws Exception {
                        isToReady = true;//准备下载开始
                        //使用自增id来作为从属id
                        task.id = DlDaoManager.getInstance().insertEpisode(task);
                        readyId = task.id;//准备下载的id
                        DLTools.log("downloadId -> " + task.id);
                        taskList.add(task);//添加到队列
                        // Reports the start of the download with success 0. onFinish reports it
                        // again later with 1.
                        statisticDl(task, 0);
                    }
                })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DownloadTask>() {
                    @Override
                    public void accept(DownloadTask task) throws Exception {
                        // Runs on the main thread once the task has been queued. onReady does
                        // nothing if a task is already running.
                        onReady();//添加成功，准备下一个
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        DLTools.log("downloadId -> 添加失败");
                    }
                })
                .isDisposed();
    }

    /**
     * 暂停
     * @param task
     */
    public synchronized void pause(DownloadTask task) {
        // Acts as a toggle. If the task is the running or preparing one, it is paused and the next
        // one starts. Any other task is treated as a locally paused task to resume.
        if (task == null) {
            return;
        }
        //任务正好是下载中或者准备下载的
        if ((runningTask != null && task.id == runningTask.id) ||
                (isToReady && readyId == task.id)) {
            onPause();
            onReady();
        } else {//任务是本地暂停的
            //首先判断是否有正在下载或者准备下载的
            if (isToReady || runningTask != null) {
                // Stops whatever is running or preparing and requeues it as IDLE, which makes room
                // for the task being resumed.
                onReset();//重置
            }
            if (!DLTools.isNetWorkAvailable()) {
                DLTools.log("pause -> 无网络，不在启动下载");
                return;
            }
            if (!taskList.isEmpty()) {//开始下载
                boolean hasRunning = false;
                // Looks for a queued task that is already WORKING or READY. If one is found,
                // nothing is started.
                for (DownloadTask queued : taskList) {
                    if (queued.status == DLStatus.WORKING || queued.status == DLStatus.READY) {
                        hasRunning = true;
                        break;
                    }
                }
                DLTools.log("pause -> 经过确认，是否还有正在下载或准备的状态 = " + hasRunning);
                if (!hasRunning) {//没有正在下载或者正在准备的任务，则启动
                    for (DownloadTask queued : taskList) {//将正在下载的任务取消本地暂停状态
                        if (queued.id == task.id) {//找到选中的任务
                            long remaining = 0;
                            // Breakpoints record the progress of each block. They are used to
                            // rebuild breakPointLength before the task is marked eligible again.
                            ArrayList<BreakPoint> breakPoints = DlDaoManager.getInstance().queryBreakPoint(task.id);
                            if (breakPoints != null && !breakPoints.isEmpty()) {
                                for (BreakPoint breakPoint : breakPoints) {
                                    // The progress made past each breakpoint is summed. For
                                    // example, total 1000 with breakpoints (current 500,
                                    // breakpoint 300) and (current 1000, breakpoint 800) gives
                                    // remaining 400 and a resumed breakPointLength of 600.
                                    remaining += (breakPoint.currentLength - breakPoint.breakPointLength);//补偿回退到断点的初始长度
                                }
                                queued.breakPointLength = (queued.totalLength - remaining);
                            }
                            // A task paused while still connecting has no breakpoints yet and
                            // starts from the beginning.
                            queued.status = DLStatus.WORKING;
                            DLTools.log("pause -> 找到要启动的task -> " + queued.albumTitle + " 第" + (queued.episode + 1) + "集");
                            break;
                        }
                    }
                    // Any of several tasks may now be eligible, such as this one and an IDLE task
                    // left by onReset. The sort in onReady decides which one runs first.
                    onReady();
                }
            }
        }
    }

    /**
     * 删除
     * @param tasks
     * @param callback
     */
    public synchronized void delete(final ArrayList<DownloadTask> tasks, final OnDeleteCallback callback) {
        // A null or empty list returns at once, and the callback is not invoked.
        if (tasks == null || tasks.isEmpty()) return;
        Observable.just(tasks)
                .map(new Function<ArrayList<DownloadTask>, Boolean>() {
                    @Override
                    public Boolean apply(ArrayList<DownloadTask> tasks) throws Exception {
                        // The active task's record and files are deleted only after the loop. By
                        // then cancel() has disposed its block downloads, while the other tasks
                        // are deleted as the loop meets them.
                        DownloadTask activeTask = null;
                        for (DownloadTask task : tasks) {
                            if ((runningTask != null && runningTask.id == task.id) ||
                                    (isToReady && readyId == task.id)) {
                                DLTools.log("delete -> 有正在下载或准备下载的任务");
                                cancel();
                                activeTask = task;
                            } else {
                                DLTools.log("delete -> 删除非正在下载的任务");
                                deleteRecordAndFile(task);
                            }
                        }
                        if (activeTask != null) {
                            DLTools.log("delete -> 删除正在下载或准备下载的任务");
                            deleteRecordAndFile(activeTask);
                            // Only when the active task was deleted is runningTask cleared, and
                            // onReady then picks the next task. This runs on the computation
                            // scheduler, before the callback reaches the main thread.
                            runningTask = null;
                            onReady();
                        }
                        // Always true. The callback runs on the main thread after every listed
                        // task has been removed.
                        return true;
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (callback != null) {
                            callback.onDelete();
                        }
                    }
                })
                .isDisposed();
    }


    /**
     * 获取当前正在下载的任务
     * @return
     */
    public synchronized DownloadTask getRunningTask() {
        return runningTask;
    }

    /**
     * 获取当前下载的数量
     * @return
     */
    public synchronized int getDownloadTaskCount() {
        // Counts only the queue, so the running task is not included.
        return taskList.size();
    }

    /**
     * 处理取消准备下载
     *
     * @return
     */
    private boolean cancelReady() {
        // Consumes a pending cancel. It clears the preparing state, drops runningTask without
        // requeueing it, and disposes the block and execute subscriptions.
        if (cancel) {   //取消了不再往下执行
            cancel = false;
            isToReady = false;//已经取消，清除准备下载的标志
            readyId = 0;//已经取消，准备下载的id置0
            runningTask = null;
            clearSparseDisposable();
            if (executeDisposable != null && !executeDisposable.isDisposed()) {
                executeDisposable.dispose();
            }
            return true;
        }
        return false;
    }

    /**
     * 更新并通知状态
     *
     * @param status
     */
    private synchronized void updateAndPost(DLStatus status) {
        // Does nothing when no task is running. Otherwise it writes speed and status onto the live
        // task, then posts and saves a copy, so that subscribers never hold the object the blocks
        // keep changing.
        if (runningTask != null) {
            runningTask.speed = speedTotal;
            runningTask.status = status;
            DownloadTask task = cloneDlTask(runningTask);
            EventBus.getDefault().post(task);
            DlDaoManager.getInstance().updateEpisode(task);
        }
    }

    /**
     * Logs the id and title of every album row and every episode row.
     */
    private void showDbLog() {
        DLTools.log("当前数据库的状态 -> ");
        ArrayList<Album> albums = DlDaoManager.getInstance().queryAlbums();
        DLTools.log("  专辑表 -> \n");
        for (Album album : albums) {
            DLTools.log("       ->" + album.id + ", " + album.title);
        }

        ArrayList<Episode> episodes = DlDaoManager.getInstance().queryEpisodes();
        DLTools.log("  剧集表 -> \n");
        for (Episode episode : episodes) {
            DLTools.log("       ->" + episode.id + ", " + episode.title);
        }
    }

    /**
     * 删除记录文件
     *
     * @param task
     */
    private synchronized void deleteRecordAndFile(DownloadTask task) {
        // Removes the task from the queue if it is there, then deletes its breakpoints by id and
        // its episode row by vimeoId and episode number, then its file.
        if (task == null) return;
        //从任务队列可能存在也可能不存在
        for (DownloadTask queued : taskList) {
            if (queued != null && queued.id == task.id) {
                taskList.remove(queued);
                break;
            }
        }
        DlDaoManager manager = DlDaoManager.getInstance();
        //存在与数据库
        if (task != null) {
            manager.deleteBreakPoint(task.id);
        }
        if (task != null) {
            manager.deleteEpisode(task.vimeoId, task.episode);
        }
        //清除文件
        if (task != null) {
            // Returns null when no file exists, and in that case nothing is deleted.
            File file = DlFileUtils.isFileExist(task.vimeoId, task.episode);
            if (file != null) {
                FilesUtils.deleteFile(file);
            }
            //剧集表里没有该专辑的记录时，清除专辑及其文件夹
            ArrayList<Episode> episodes = manager.queryEpisode(task.vimeoId);
            if (episodes == null || episodes.isEmpty()) {
                manager.deleteAlbum(task.vimeoId);
                File albumDir = DlFileUtils.isFileDirExist(task.vimeoId);
                FilesUtils.deleteDir(albumDir);//递归清除
            }
        }
    }

    /**
     * 具体执行网络下载
     */
    @SuppressLint("CheckResult")
    private synchronized void executeTask() {
        // Builds the download pipeline for runningTask. If there is no network, the stream
        // completes empty: no block starts and runningTask stays set.
        Observable.just(runningTask).filter(new Predicate<DownloadTask>() {
            @Override
            public boolean test(DownloadTask task) throws Exception {
                return DLTools.isNetWorkAvailable();
            }
        })
                .subscribeOn(Schedulers.io())
                .map(new DlFileFunc())//创建本地文件，返回下载任务对象
                .observeOn(Schedulers.single())
                .map(new BlockFunc())//计算Block长度，返回下载任务集合
                .flatMap(new Function<DownloadTask[], Observable<Observable<DownloadTask>>>() {
                    @Override
                    public Observable<Observable<DownloadTask>> apply(DownloadTask[] fileBlocks) throws Exception {
                        //并发开始下载
                        Observable<DownloadTask>[] observableArr = new Observable[fileBlocks.length];
                        for (int i = 0; i < fileBlocks.length; i++) {
                            DownloadTask fileBlock = fileBlocks[i];
                            // Observable.create is lazy, so a block does not start downloading
                            // until it is subscribed in the consumer below.
                            Observable<DownloadTask> observable = Observable.create(new DownloadSubscribe(httpClient, fileBlock));
                            observableArr[i] = observable;
                        }
                        //Observable.fromArray -> 非阻塞的
                        return Observable.fromArray(observableArr);
                    }
                })
                .subscribe(new Consumer<Observable<DownloadTask>>() {
                    @Override
                    public void accept(Observable<DownloadTask> observable) throws Exception {
                        // Each block gets its own key when it is subscribed. The map empties only
                        // once every block has completed or been cleared, and that empty map is
                        // what triggers onFinish below.
                        final int key = blockKey++;//对观察者进行保存
                        observable.subscribeOn(Schedulers.io())
                                .subscribe(new Consumer<DownloadTask>() {
                                    @Override
                                    public void accept(DownloadTask task) throws Exception {
                                        // The running task may already have been cleared by a
                                        // pause or an error, and in that case late block progress
                                        // is dropped.
                                        if (runningTask != null) {
                                            addProgress(task);
                                        }
                                        onWorking();
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        throwable.printStackTrace();
                                        if (runningTask != null) {
                                            if (errorTaskId != runningTask.id) {
                                                errorTaskId = runningTask.id;
                                                onError(errorTaskId, throwable);
                                            } else {
                                                DLTools.log("************ onError *********** -> 当前错误已处理，忽略");
                                            }
                                        }
                                    }
                                }, new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        boolean last;
                                        // Removes the key and checks the size under one lock, so
                                        // that another block's completion cannot run between the
                                        // two steps.
                                        synchronized (sparseDisposable) {
                                            sparseDisposable.remove(key);
                                            last = sparseDisposable.size() == 0;
                                        }
                                        if (last) {
                                            DLTools.log("dl -> 所有block下载完成 -> onFinish ");
                                            // Once all blocks are done, a checksum mismatch turns
                                            // the finish into an error. With no running task left,
                                            // onFinish is called directly.
                                            if (runningTask == null || isMd5Valid(runningTask)) {
                                                onFinish();
                                            } else {
                                                onError(runningTask.id, new NullPointerException("md5 error"));
                                            }
                                        }
                                    }
                                }, new Consumer<Disposable>() {
                                    @Override
                                    public void accept(Disposable disposable) throws Exception {
                                        synchronized (sparseDisposable) {
                                            sparseDisposable.append(key, disposable);
                                        }
                                    }
                                })
                                .isDisposed();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // Errors from file preparation or block splitting reach onError with a
                        // fixed id of 1, which is only logged.
                        onError(1, e);
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                    }
                }, new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        // Kept so that cancel() and cancelReady can dispose the outer pipeline.
                        executeDisposable = disposable;
                    }
                });
    }

    /**
     * Adds what a block reports; the blocks report from their own threads at the same moments.
     */
    private synchronized void addProgress(DownloadTask task) {
        // A block's speed field holds the bytes it reports in one emission. The same amount is
        // added to both the overall progress and the per-second count. The method is synchronized
        // because blocks report from several io threads.
        if (runningTask != null) {
            runningTask.breakPointLength += task.speed;//保存下载进度
            speedTotal += task.speed;
        }
    }

    /**
     * Whether the whole downloaded file matches the MD5 the server gave; true when it gave none.
     */
    private boolean isMd5Valid(DownloadTask task) {
        try {
            // An empty or null md5 counts as valid. An exception while hashing the file counts as
            // a mismatch, which leads to onError.
            return TextUtils.isEmpty(task.md5) || task.md5.equals(MD5Util.getFileMD5String(DlFileUtils.getDownloadFile(task)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 取消正在下载的任务、取消正在启动下载
     */
    private void cancel() {
        // Disposes the outer pipeline first, then the one-second ticker, then every block. After
        // that it clears the flag and the speed count, so a later tick starts from zero.
        cancel = true;//根据回调再停止
        if (executeDisposable != null && !executeDisposable.isDisposed()) {
            executeDisposable.dispose();
        }
        if (callBackDisposable != null && !callBackDisposable.isDisposed()) {
            callBackDisposable.dispose();
        }
        clearSparseDisposable();

        //取消了进状态通知队列已更新，这里直接清除状态
        cancel = false;
        speedTotal = 0;
    }

    /**
     * Walks the indexes from the end, so that removeAt does not shift the entries that have not
     * been visited yet.
     */
    private void clearSparseDisposable() {
        synchronized (sparseDisposable) {
            int sparseCount = sparseDisposable.size();
            if (sparseCount != 0) {
                //暂停时，预先取消没有结束的网络请求（可能block全部完成，但时没来得及回调）
                for (int i = sparseCount - 1; i >= 0; i--) {
                    Disposable disposable = sparseDisposable.valueAt(i);
                    if (disposable != null) {
                        DLTools.log("cancel -> index = " + i);
                        disposable.dispose();//清除正在进行的block下载
                        sparseDisposable.removeAt(i);
                    }
                }
            }
        }
    }

    /**
     * 准备发给通知界面的DownloadTask对象
     *
     * @param task
     * @return
     */
    private DownloadTask cloneDlTask(DownloadTask task) {
        // Only the fields copied here reach EventBus subscribers and updateEpisode.
        DownloadTask target = new DownloadTask();
        target.id = task.id;
        target.priority = task.priority;
        target.episodeTitle = task.episodeTitle;
        target.albumTitle = task.albumTitle;
        target.url = task.url;
        target.md5 = task.md5;
        target.episodeImage = task.episodeImage;
        target.albumImage = task.albumImage;
        target.token = task.token;
        target.vimeoId = task.vimeoId;
        target.episode = task.episode;
        target.qualityIndex = task.qualityIndex;
        target.status = task.status;
        target.totalLength = task.totalLength;
        target.breakPointLength = task.breakPointLength;
        target.speed = task.speed;
        target.duration = task.duration;
        target.currentProgress = task.currentProgress;
        return target;
    }

    /**
     * 下载统计（开始下载与下载完成时）
     *
     * @param task
     */
    private void statisticDl(DownloadTask task, int isSuccess) {
        // Sends one episode entry per request. isSuccess is 0 when the download is queued and 1
        // when it finishes.
        DownloadRequest requestBean = new DownloadRequest();
        requestBean.deviceId = AppInfoUtils.getDeviceId();
        requestBean.albumId = task.vimeoId;
        requestBean.albumName = task.albumTitle;
        requestBean.platform = "android";
        requestBean.albumEpisodes = new ArrayList<>();
        AlbumEpisodeRequest episodeRequestBean = new AlbumEpisodeRequest();
        episodeRequestBean.episode = task.episode;
        episodeRequestBean.success = isSuccess;
        requestBean.albumEpisodes.add(episodeRequestBean);
        StatisticUtils.doHttpAlbumDownload(requestBean);
    }

}
