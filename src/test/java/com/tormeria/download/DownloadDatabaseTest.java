/*
 * Exercises the download database through the DlDaoManager singleton on Robolectric's SQLite.
 * task() builds an episode task whose titles and URL are derived from the album id and episode,
 * with a 3000-byte length. The single test inserts, updates, queries and deletes episodes and
 * break points. Its steps depend on one another: the ids returned by the inserts feed the later
 * updates, queries and comparisons. It ends by checking how BlockFunc splits a task that has
 * already reached a position.
 */
package com.tormeria.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tormeria.download.bean.BreakPoint;
import com.tormeria.download.bean.DownloadTask;
import com.tormeria.download.db.DlDBHelper;
import com.tormeria.download.db.DlDaoManager;
import com.tormeria.download.db.SqlConstants;
import com.tormeria.download.rxdl.BlockFunc;

import android.database.Cursor;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadDatabaseTest {

    private static DownloadTask task(String vimeoId, int episode) {
        DownloadTask task = new DownloadTask();
        task.vimeoId = vimeoId;
        task.episode = episode;
        task.albumTitle = "Album " + vimeoId;
        task.episodeTitle = "Episode " + episode;
        task.url = "http://files.example/" + vimeoId + "/" + episode;
        task.totalLength = 3000;
        return task;
    }

    @Test
    public void taskIsSavedUpdatedAndQueriedBackByAlbum() throws Exception {
        DlDaoManager manager = DlDaoManager.getInstance();

        DownloadTask first = task("501", 0);
        // insertEpisode returns the row id; it is kept on the task because the later checks
        // compare ids.
        first.id = manager.insertEpisode(first);
        DownloadTask second = task("501", 1);
        second.id = manager.insertEpisode(second);
        // A new task starts out IDLE.
        assertEquals(DLStatus.IDLE, first.status);

        first.status = DLStatus.FINISH;
        first.currentProgress = 1200;
        manager.updateEpisode(first);
        second.status = DLStatus.PAUSE;
        manager.updateEpisode(second);

        // Both episodes of album 501 come back in the order they were inserted, with the updated
        // status and progress.
        ArrayList<DownloadTask> album = manager.queryAlbumTasks("501");
        assertEquals(2, album.size());
        assertEquals("Album 501", album.get(0).albumTitle);
        assertEquals(DLStatus.FINISH, album.get(0).status);
        assertEquals(1200, album.get(0).currentProgress);
        assertEquals(DLStatus.PAUSE, album.get(1).status);

        // Only the paused episode counts as working; the finished one is left out.
        ArrayList<DownloadTask> unfinished = manager.queryAllWorkingTasks();
        assertEquals(1, unfinished.size());
        assertEquals(second.id, unfinished.get(0).id);
        assertEquals(1, manager.queryFinishTasks("501").size());

        // paused tasks of two albums each carry their own album; the unfinished ones join theirs
        DownloadTask other = task("502", 0);
        other.status = DLStatus.PAUSE;
        other.id = manager.insertEpisode(other);
        // The paused list holds 501's episode 1 first and 502's episode second, and each entry
        // carries its own album title.
        assertEquals("Album 502", manager.queryPauseTasks().get(1).albumTitle);
        assertEquals("Album 502", manager.queryWorkingOrReadyTasks().get(1).albumTitle);
        try (Cursor cursor = DlDBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery(SqlConstants.EpisodeTable.queryAllUnFinish, new String[]{String.valueOf(DLStatus.FINISH.status)})) {
            assertEquals(2, cursor.getCount());
        }

        // a block's resume point is saved and read back for its task
        BreakPoint point = new BreakPoint();
        point.episodeId = second.id;
        point.currentLength = 999;
        DownloadTask block = task("501", 1);
        // The break point's row id goes onto a task so that updateBreakPoint can write the reached
        // position, 400, to that row.
        block.id = manager.insertBreakPoint(point);
        block.breakPointLength = 400;
        block.totalLength = 999;
        manager.updateBreakPoint(block);
        ArrayList<BreakPoint> points = manager.queryBreakPoint(second.id);
        assertEquals(1, points.size());
        assertEquals(400, points.get(0).breakPointLength);

        manager.deleteBreakPoint(second.id);
        manager.deleteEpisode("501", 1);
        // Deleting by episode id removes every break point of that episode, and the episode row is
        // then gone as well.
        assertTrue(manager.queryBreakPoint(second.id).isEmpty());
        assertNull(manager.queryEpisode("501", 1));

        // a fresh split from a position already reached cuts only the bytes after it
        second.breakPointLength = 1500;
        DownloadTask[] blocks = new BlockFunc().apply(second);
        assertEquals(2500, blocks[2].breakPointLength);
        assertEquals(3000, blocks[2].totalLength);
    }
}
