/*
 * Downloads an album's first episode through the picker helpers of DownloadActivityTest, then
 * plays the stored task in DLPlayerActivity with an intent shaped as the finished list sends it.
 * Pausing must save the position and duration to the download database and send a report to the
 * stub's offline-playback endpoint. Playing to the end finishes the screen, and a deleted file
 * makes a new launch close at once with a toast.
 */
package com.sollano.uu;

import static com.sollano.StubServerSupport.recordedAll;
import static com.sollano.StubServerSupport.waitFor;
import static com.sollano.uu.DownloadActivityTest.picker;
import static com.sollano.uu.DownloadActivityTest.queue;
import static com.sollano.uu.DownloadActivityTest.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sollano.StubServerSupport;
import com.tormeria.download.DLStatus;
import com.tormeria.download.bean.DownloadTask;
import com.tormeria.download.db.DlDaoManager;
import com.tormeria.download.tool.DlFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Offline playback of a downloaded movie, opened with the task as the finished list opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DLPlayerActivityTest {

    @Test
    public void playsTheFileSavesWhereItStoppedReportsItAndRefusesAMissingFile() throws Exception {
        Application app = StubServerSupport.setUp();
        // 4L << 30 bytes of free space lets the picker accept the download.
        DownloadActivityTest.freeSpace(4L << 30);
        queue(picker(app, 202, "/8202.m3u8"), "8202", 0);
        waitFor(() -> task("8202", 0).status == DLStatus.FINISH);
        DownloadTask movie = DlDaoManager.getInstance().queryFinishTasks("8202").get(0);
        Intent play = new Intent(app, DLPlayerActivity.class).putExtra("data", movie);
        String report = "\"albumName\":\"Night Runner\"";
        // The count of matching reports recorded so far; a later count above it proves the pause
        // sent a new one.
        int reports = recordedAll("/service/offlineplayback", report, "\"duration\":900");

        ActivityController<DLPlayerActivity> player = Robolectric.buildActivity(DLPlayerActivity.class, play).setup();
        VideoDetailActivityTest.idle(90_300);
        player.pause();
        long position = DlDaoManager.getInstance().queryEpisode("8202", 0).currentProgress;
        // After about 90.3 seconds of idle playback the stored position must lie between 90,000
        // and 91,000 milliseconds.
        assertTrue(position >= 90_000 && position < 91_000);
        assertEquals(300_000, DlDaoManager.getInstance().queryEpisode("8202", 0).duration);
        waitFor(() -> recordedAll("/service/offlineplayback", report, "\"duration\":900") > reports);

        player.resume();
        // Five more minutes of idle time run past the end of the 300,000 millisecond file, which
        // finishes the screen and stores the full duration as the position.
        VideoDetailActivityTest.idle(5 * 60_000);
        assertTrue(player.get().isFinishing());
        assertEquals(300_000, DlDaoManager.getInstance().queryEpisode("8202", 0).currentProgress);

        // The file is deleted while its task record stays, so the next launch has a task whose
        // file is gone.
        assertTrue(DlFileUtils.getDownloadFile(movie).delete());
        assertTrue(Robolectric.buildActivity(DLPlayerActivity.class, play).setup().get().isFinishing());
        assertEquals("下载文件出错，无法正常播放！", ShadowToast.getTextOfLatestToast());
    }
}
