/*
 * Tests the downloads overview over tasks queued through the picker helpers of
 * DownloadActivityTest, its lists swapped in and out of one fragment container. The overview's
 * album rows, the running list and an album's finished episode list are all read through shown(),
 * which looks at whatever fragment that container holds now. The tests cover deleting a finished
 * album; pausing, resuming and deleting running tasks across a recreate; and the watched share an
 * episode shows after the player has run it.
 */
package com.sollano.uu;

import static com.sollano.StubServerSupport.waitFor;
import static com.sollano.uu.DownloadActivityTest.picker;
import static com.sollano.uu.DownloadActivityTest.queue;
import static com.sollano.uu.DownloadActivityTest.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sollano.StubServerSupport;
import com.sollano.uu.fragment.DLFinishFragment;
import com.sollano.uu.fragment.DLRunningFragment;
import com.tormeria.download.DLStatus;
import com.tormeria.download.bean.DownloadTask;
import com.tormeria.download.tool.DlFileUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The downloads overview with its running and finished lists, over tasks queued in the picker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DownloadDetailActivityTest {
    private Application app;
    /**
     * Kept so tests can recreate, pause and resume the overview; overview must be read from it
     * again after a recreate.
     */
    private ActivityController<DownloadDetailActivity> controller;
    private DownloadDetailActivity overview;

    @Before
    public void setUp() {
        app = StubServerSupport.setUp();
        DownloadActivityTest.freeSpace(4L << 30);
    }

    private void openOverview() {
        controller = Robolectric.buildActivity(DownloadDetailActivity.class).setup();
        overview = controller.get();
    }

    private View shown() {
        Fragment fragment = overview.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        // The fragment the container holds at the moment of the call, so helpers follow the screen
        // as it moves between lists.
        return fragment.getView();
    }

    /** The row of the list whose name reads text, once the list shows it; null when it does not. */
    private View row(String text) {
        // Lets pending updates draw before the rows are searched.
        VideoDetailActivityTest.idle(50);
        // The overview and finished lists use recyclerDl and the running list uses
        // recyclerRunning; whichever is present is searched.
        RecyclerView list = shown().findViewById(R.id.recyclerDl) != null ? shown().findViewById(R.id.recyclerDl)
                : shown().findViewById(R.id.recyclerRunning);
        return UiSupport.row(list, R.id.tvDlName, text);
    }

    private String rowText(String name, int id) {
        return ((TextView) row(name).findViewById(id)).getText().toString();
    }

    /** The intent as the system hands it to the started activity: its extras are parcelled copies. */
    private static Intent delivered(Intent intent) {
        // Writing the intent to a parcel and reading it back gives extras that are not the objects
        // the test holds, as on a real start.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading must start again from position 0 after the write.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Edit mode through the toolbar menu, the named row selected, then delete. */
    private void deleteInEditMode(String name) {
        shown().findViewById(R.id.tvMenu).performClick();
        assertEquals(View.VISIBLE, shown().findViewById(R.id.layout_edit).getVisibility());
        (row(name).findViewById(R.id.btnClick) != null ? row(name).findViewById(R.id.btnClick) : row(name)).performClick();
        shown().findViewById(R.id.btnDelete).performClick();
        // The caller relies on the row being gone once this returns.
        waitFor(() -> row(name) == null);
    }

    @Test
    public void overviewShowsTheRunningTaskAndFinishedAlbumsAndDeletesAnAlbumInEditMode() throws Exception {
        DownloadActivity picker = picker(app, 104, "/7104001");
        DownloadActivityTest.chooseQuality(picker, "720");
        // Row 2 is episode 3, so the running summary names "Moon Garden 第3集".
        DownloadTask queued = queue(picker, "7104", 2);
        openOverview();
        assertEquals(View.VISIBLE, shown().findViewById(R.id.fragmentRunning).getVisibility());
        waitFor(() -> "Moon Garden 第3集".equals(((TextView) shown().findViewById(R.id.tvDlName)).getText().toString()));
        waitFor(() -> task("7104", 2).status == DLStatus.FINISH && row("Moon Garden") != null);
        // The album row's count text must start with a nonzero digit.
        assertTrue(rowText("Moon Garden", R.id.tvDlCount).matches("[1-9][0-9]*个视频"));

        // The file path is taken before the delete, since the task record is gone afterwards.
        File file = DlFileUtils.getDownloadFile(queued);
        deleteInEditMode("Moon Garden");
        assertNull(task("7104", 2));
        assertFalse(file.exists());
    }

    @Test
    public void runningListPausesAndResumesATaskByTapAndDeletesAnother() {
        DownloadActivity picker = picker(app, 301, "/7301001");
        DownloadActivityTest.chooseQuality(picker, "720");
        queue(picker, "7301", 3);
        queue(picker, "7301", 4);
        openOverview();
        // Waits for row 3, episode 4, to start before opening the running list.
        waitFor(() -> task("7301", 3).status == DLStatus.WORKING);
        shown().findViewById(R.id.fragmentRunning).performClick();
        waitFor(() -> overview.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof DLRunningFragment
                && row("Kitchen Stars 第4集") != null);
        // recreated, the screen shows the running list alone, and Back leaves its edit mode first
        controller.recreate();
        // controller.get() returns the recreated instance; the earlier reference is stale.
        overview = controller.get();
        waitFor(() -> row("Kitchen Stars 第4集") != null);
        shown().findViewById(R.id.tvMenu).performClick();
        assertEquals(View.VISIBLE, shown().findViewById(R.id.layout_edit).getVisibility());
        // Back in edit mode only leaves edit mode; the running list stays shown.
        overview.onBackPressed();
        assertTrue(overview.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof DLRunningFragment);
        assertEquals(View.GONE, shown().findViewById(R.id.layout_edit).getVisibility());

        // The first tap pauses the task and its speed text shows the paused string; the second
        // resumes it until it finishes and leaves the running list.
        row("Kitchen Stars 第4集").performClick();
        assertEquals(DLStatus.PAUSE, task("7301", 3).status);
        assertEquals(overview.getString(R.string.dl_pause), rowText("Kitchen Stars 第4集", R.id.tvDlSpeed));
        row("Kitchen Stars 第4集").performClick();
        waitFor(() -> task("7301", 3).status == DLStatus.FINISH && row("Kitchen Stars 第4集") == null);

        // Row 4, episode 5, is still in the running list, and deleting it removes its task.
        deleteInEditMode("Kitchen Stars 第5集");
        assertNull(task("7301", 4));
    }

    @Test
    public void finishedAlbumListsEpisodesWithTheWatchedShareOpensThemAndDeletes() {
        DownloadActivity picker = picker(app, 301, "/7301001");
        VideoDetailActivityTest.network(app, -1); // queued offline, they download once the overview starts the queue
        queue(picker, "7301", 0);
        queue(picker, "7301", 1);
        VideoDetailActivityTest.network(app, ConnectivityManager.TYPE_WIFI);
        openOverview();
        waitFor(() -> task("7301", 0).status == DLStatus.FINISH && task("7301", 1).status == DLStatus.FINISH);
        waitFor(() -> row("Kitchen Stars") != null);
        // The album row's btnClick opens its finished episode list.
        row("Kitchen Stars").findViewById(R.id.btnClick).performClick();
        waitFor(() -> overview.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof DLFinishFragment
                && row("第1集") != null);
        assertEquals("未观看", rowText("第1集", R.id.tvDlCount));

        row("第1集").findViewById(R.id.btnClick).performClick();
        Intent play = shadowOf(overview).getNextStartedActivity();
        assertEquals(DLPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The overview is paused while the player runs and resumed after it, so the row is checked
        // once the overview is back in front.
        controller.pause();
        // The player receives a parcelled copy of the intent, so saved progress cannot reach the
        // overview through a shared object.
        ActivityController<DLPlayerActivity> player = Robolectric.buildActivity(DLPlayerActivity.class, delivered(play)).setup();
        VideoDetailActivityTest.idle(60_300);
        player.pause().stop().destroy();
        controller.resume();
        // About 60.3 seconds of play shows as 20.0%, a fifth of the episode.
        assertEquals("已观看至20.0%", rowText("第1集", R.id.tvDlCount));

        // Deleting episode 2 leaves episode 1's finished task in place.
        deleteInEditMode("第2集");
        assertNull(task("7301", 1));
        assertEquals(DLStatus.FINISH, task("7301", 0).status);
    }
}
