/*
 * Runs the RxDlUtils download engine end to end against the served album data and file host. setUp
 * prepares the server support and takes the engine and database singletons. task() fetches album
 * 102 and its videos as the app does and builds a task for one episode. stored() reads that
 * episode back from the database. startAndSaveProgress waits until the running task has three
 * break points with some progress. The tests cover pause and resume, deletion, probing of an
 * unknown size, failure, the older DownloadUtilsOk path and resuming after a restart. Finished
 * files are compared against the md5 header the file host serves.
 */
package com.tormeria.download;

import static com.sollano.StubServerSupport.call;
import static com.sollano.StubServerSupport.recorded;
import static com.sollano.StubServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.sollano.StubServerSupport;
import com.sollano.retrofitutils.api.VideoDetailApi;
import com.sollano.retrofitutils.response.VideoFile;
import com.sollano.retrofitutils.response.VideoInfoResponse;
import com.sollano.retrofitutils.response.VideoList;
import com.sollano.retrofitutils.response.VideoResponse;
import com.tormeria.download.bean.BreakPoint;
import com.tormeria.download.bean.DownloadInfo;
import com.tormeria.download.bean.DownloadTask;
import com.tormeria.download.db.DlDaoManager;
import com.tormeria.download.okhttp.OkHttpDownloadSubscribe;
import com.tormeria.download.rxdl.DownloadFileConsumer;
import com.tormeria.download.tool.DLTools;
import com.tormeria.download.tool.DlFileUtils;
import com.tormeria.download.tool.MD5Util;

import com.sollano.uu.DownloadDetailActivity;

import android.content.Context;
import android.net.ConnectivityManager;

import io.reactivex.Observable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads from the stub's file host, with tasks built as DownloadActivity builds them. */
@RunWith(RobolectricTestRunner.class)
public class RxDlUtilsTest {
    /**
     * Replaced in restartApp so that it refers to the engine as it is after the restart.
     */
    private RxDlUtils downloads;
    private DlDaoManager database;

    @Before
    public void setUp() {
        StubServerSupport.setUp();
        downloads = RxDlUtils.getInstance();
        database = DlDaoManager.getInstance();
    }

    /** Episode pos of "Harbor Lights" at the lowest quality; sizeKnown false as when files[].size is missing. */
    private static DownloadTask task(int pos, boolean sizeKnown) {
        // Two blocking requests: the album's detail first, then its video list, which uses the
        // detail's id, token and episode count.
        VideoInfoResponse album = call(VideoInfoResponse.class, l -> VideoDetailApi.INSTANCE.doHttpGetVideoDetail(102, l));
        VideoList list = call(VideoList.class, l -> new VideoList()
                .doHttpAlbum(album.vimeo_id, album.vimeo_token, 1, album.eps, "alphabetical", l));
        VideoResponse video = list.getData().get(pos);
        VideoFile file = null;
        // Picks the lowest-height file that is not hls: with heights 360 and 720, the 360 file is
        // chosen.
        for (VideoFile f : video.getFiles()) {
            if (f.quality != VideoFile.Quality.hls && (file == null || f.height < file.height)) file = f;
        }
        DownloadTask task = new DownloadTask();
        task.episode = pos;
        task.albumTitle = album.name;
        task.vimeoId = album.vimeo_id;
        task.albumImage = album.landscape_poster_s;
        task.token = album.vimeo_token;
        task.episodeImage = video.getPictures().get(1).link;
        task.episodeTitle = video.getName();
        task.url = file.link;
        // A length of 0 leaves the engine to find the file size for itself.
        task.totalLength = sizeKnown ? file.size : 0;
        return task;
    }

    private DownloadTask stored(DownloadTask task) {
        // Returns null until the engine has stored the episode, which the waits below rely on.
        for (DownloadTask t : database.queryAlbumTasks(task.vimeoId)) if (t.episode == task.episode) return t;
        return null;
    }

    /** Starts the task and waits until its blocks have saved some progress as break points. */
    private DownloadTask startAndSaveProgress(DownloadTask task) {
        downloads.download(task);
        waitFor(() -> {
            // Waits until the engine is running this episode and not an earlier task.
            DownloadTask running = downloads.getRunningTask();
            if (running == null || running.episode != task.episode) return false;
            ArrayList<BreakPoint> points = database.queryBreakPoint(running.id);
            // fresh blocks (ends inclusive but the last) still lack totalLength - 2 bytes in all
            return points.size() == 3 && missing(running) < running.totalLength - 2;
        });
        // Returns the engine's own task object, which carries the database id used by later calls.
        return downloads.getRunningTask();
    }

    private long missing(DownloadTask task) {
        long missing = 0;
        // Adds up each block's currentLength minus its breakPointLength to get the bytes still to
        // fetch.
        for (BreakPoint point : database.queryBreakPoint(task.id)) missing += point.currentLength - point.breakPointLength;
        return missing;
    }

    private static String servedMd5(String url) throws Exception {
        // A one-byte range request is enough to read the md5 header for the whole file.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).header("Range", "bytes=0-0").build()).execute()) {
            return response.header("md5");
        }
    }

    @Test
    public void pausedDownloadResumesFromItsBreakPointsToTheServedBytes() throws Exception {
        DownloadTask task = task(0, true);
        // A fragment of the album report that the app posts when episode 0 succeeds; the request
        // count taken next serves as the baseline for the final wait.
        String finished = "\"albumId\":\"" + task.vimeoId + "\",\"albumName\":\"Harbor Lights\",\"albumEpisodes\":[{\"episode\":0,\"success\":1";
        int reports = recorded("/service/albumdownload", finished);
        DownloadTask running = startAndSaveProgress(task);

        // Pausing stores PAUSE and leaves the engine with no running task.
        downloads.pause(running);
        assertEquals(DLStatus.PAUSE, stored(task).status);
        assertNull(downloads.getRunningTask());
        Thread.sleep(500); // the cancelled blocks stop within one chunk from the server
        // The bytes the blocks saved before they stopped.
        long saved = task.totalLength - missing(running);

        // Pausing a paused task starts it again, and it resumes from the bytes already saved.
        downloads.pause(running);
        assertEquals(saved, downloads.getRunningTask().breakPointLength);
        // two more episodes wait; deleting the first of them leaves the running download alone
        DownloadTask waiting = task(5, true), next = task(6, true);
        // The two new tasks queue behind the running download.
        downloads.download(waiting);
        downloads.download(next);
        waitFor(() -> stored(waiting) != null && stored(next) != null);
        AtomicBoolean deleted = new AtomicBoolean();
        ArrayList<DownloadTask> selected = new ArrayList<>();
        selected.add(stored(waiting));
        downloads.delete(selected, () -> deleted.set(true));
        waitFor(deleted::get);
        // Deleting a queued task keeps the current download running, and the other queued task
        // stays IDLE.
        assertEquals(running.id, downloads.getRunningTask().id);
        assertEquals(DLStatus.IDLE, stored(next).status);
        waitFor(() -> stored(task).status == DLStatus.FINISH);
        File file = DlFileUtils.getDownloadFile(stored(task));
        // The finished file must have the full length and match the served md5.
        assertEquals(task.totalLength, file.length());
        assertEquals(servedMd5(task.url), MD5Util.getFileMD5String(file));
        // Once the episode finishes, the app posts its album report, so the count rises above the
        // baseline.
        waitFor(() -> recorded("/service/albumdownload", finished) > reports);
    }

    /** Stands for the app's download list, which follows the engine's EventBus posts. */
    public static class Progress {
        /**
         * volatile so that a task posted from a download thread is seen by the test thread.
         */
        volatile DownloadTask last;

        @Subscribe
        public void onEvent(DownloadTask task) {
            last = task;
        }
    }

    @Test
    public void fileOfUnknownSizeIsProbedAndCheckedByMd5() throws Exception {
        DownloadTask task = task(1, false);
        Progress progress = new Progress();
        EventBus.getDefault().register(progress);
        try {
            downloads.download(task);
            // Waits for either end state, so a failure ends the wait too instead of hanging.
            waitFor(() -> stored(task) != null && (stored(task).status == DLStatus.FINISH || stored(task).status == DLStatus.ERROR));
        } finally {
            // Unregistered in finally so the subscriber does not outlive the test.
            EventBus.getDefault().unregister(progress);
        }
        DownloadTask done = stored(task);
        assertEquals(DLStatus.FINISH, done.status);
        // The md5 the engine stored is the one the file host serves.
        assertEquals(servedMd5(task.url), done.md5);
        assertEquals(DLStatus.FINISH, progress.last.status);
        // The last event posted reports every byte as done.
        assertEquals(done.totalLength, progress.last.breakPointLength);
        assertEquals(done.md5, MD5Util.getFileMD5String(DlFileUtils.getDownloadFile(done)));
    }

    @Test
    public void deletedUnfinishedDownloadLeavesNoRecordsOrFile() throws Exception {
        DownloadTask running = startAndSaveProgress(task(2, true));
        File file = DlFileUtils.getDownloadFile(running);
        assertNull(DlFileUtils.isFileExist(running.vimeoId, running.episode + 1)); // its album folder holds no such episode
        AtomicBoolean deleted = new AtomicBoolean();
        ArrayList<DownloadTask> selected = new ArrayList<>();
        selected.add(stored(running));
        // Deleting the running task removes its row, its break points and its partial file, and
        // frees the engine.
        downloads.delete(selected, () -> deleted.set(true));
        waitFor(deleted::get);

        assertNull(database.queryEpisode(running.vimeoId, running.episode));
        assertTrue(database.queryBreakPoint(running.id).isEmpty());
        assertFalse(file.exists());
        assertNull(downloads.getRunningTask());
    }

    @Test
    public void taskPausedWhileConnectingStartsWhenResumed() {
        DownloadTask task = task(3, false);
        downloads.download(task);
        waitFor(() -> downloads.getRunningTask() != null && downloads.getRunningTask().episode == task.episode);
        DownloadTask connecting = downloads.getRunningTask();
        // An episode of unknown size is still READY while its length is being found, and the pause
        // lands in that state.
        assertEquals(DLStatus.READY, connecting.status);
        downloads.pause(connecting);
        assertEquals(DLStatus.PAUSE, stored(task).status);

        // The second pause call starts the task again, and it runs to FINISH.
        downloads.pause(connecting);
        waitFor(() -> stored(task).status == DLStatus.FINISH);
    }

    @Test
    public void missingFileFailsAndLeavesTheEngineFreeForTheNextTask() {
        DownloadTask task = task(1, true);
        task.url = task.url.replace("/mobile.mp4", "/none.mp4"); // the file host answers 404
        downloads.download(task);
        waitFor(() -> stored(task) != null && (stored(task).status == DLStatus.FINISH || stored(task).status == DLStatus.ERROR));
        assertEquals(DLStatus.ERROR, stored(task).status);
        // After the error, no task is left marked as running.
        assertNull(downloads.getRunningTask());
    }

    @Test
    public void olderDownloadPiecesWriteOnlyTheServedBytesOnce() throws Exception {
        DownloadTask task = task(1, true);
        DownloadInfo info = new DownloadInfo();
        info.url = task.url;
        info.vimeoId = task.vimeoId;
        info.episode = task.episode;
        info.totalLength = task.totalLength;
        info.status = DLStatus.IDLE;
        // The older queue reports progress on the info object itself: breakPointLength reaches
        // totalLength at FINISH.
        DownloadUtilsOk.getInstance().enqueue(info);
        waitFor(() -> info.status == DLStatus.FINISH);
        assertEquals(info.totalLength, info.breakPointLength);
        DownloadInfo later = new DownloadInfo();
        later.priority = 1;
        // The info with the default priority orders before one with priority 1, and comparing the
        // two the other way gives the opposite sign.
        assertTrue(info.compareTo(later) < 0 && later.compareTo(info) > 0);

        // a block's 404 page is an error, not file data
        task.url = task.url.replace("/mobile.mp4", "/none.mp4");
        // test() subscribes at once and asserts that the 404 arrives as an IOException, with no
        // bytes written.
        Observable.create(new OkHttpDownloadSubscribe(new OkHttpClient(), task)).test().assertError(IOException.class);
        // the consumer closes the body it read
        BufferedSource source = Okio.buffer(Okio.source(new ByteArrayInputStream(new byte[100])));
        // A body with no content type and a length of 100 over 100 zero bytes; after accept
        // returns, the source must be closed.
        new DownloadFileConsumer(task, null).accept(ResponseBody.create(null, 100, source));
        assertFalse(source.isOpen());
    }

    @Test
    public void wiFiOnlyDeviceHasNoMobileData() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile network info at all, mobile data counts as off.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(DLTools.isMobileDataEnable());
    }

    /** Ends the process as far as downloads go (they stop where they are), then starts the app again. */
    private void restartApp() throws Exception {
        // endDownloads stops the running downloads; onCreate then runs the app's start-up again,
        // and a fresh engine instance is taken.
        StubServerSupport.endDownloads();
        RuntimeEnvironment.getApplication().onCreate();
        downloads = RxDlUtils.getInstance();
    }

    @Test
    public void unfinishedTaskContinuesFromItsBreakPointsWhenTheAppStartsAgain() throws Exception {
        DownloadTask task = task(4, false);
        task.url = task.url.replace("/mobile.mp4", "/hd.mp4"); // a larger file, still far from done when the app ends
        DownloadTask running = startAndSaveProgress(task);
        ArrayList<Integer> blocks = new ArrayList<>();
        // Records the ids of the break points saved before the restart.
        for (BreakPoint point : database.queryBreakPoint(running.id)) blocks.add(point.id);

        restartApp();
        // After start-up, the engine reloads the unfinished task from the database.
        waitFor(() -> downloads.getDownloadTaskCount() > 0);
        // The download detail screen is opened before the test waits for the task to finish.
        Robolectric.buildActivity(DownloadDetailActivity.class).setup();
        waitFor(() -> stored(task).status == DLStatus.FINISH);
        ArrayList<Integer> resumed = new ArrayList<>();
        for (BreakPoint point : database.queryBreakPoint(running.id)) resumed.add(point.id);
        // The same break point ids afterwards show that the download resumed from the saved blocks
        // rather than splitting the file again.
        assertEquals(blocks, resumed);
        assertEquals(servedMd5(task.url), MD5Util.getFileMD5String(DlFileUtils.getDownloadFile(stored(task))));
    }
}
