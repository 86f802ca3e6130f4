/*
 * Tests the download picker reached from the detail screen's download button, and offers helpers
 * to the other download tests. The helpers fake free space, open the picker, queue a row and look
 * up stored tasks. Queued rows become DownloadTask records in the download engine's database,
 * which the helpers poll by album id and episode. network(app, -1) keeps queued tasks waiting, so
 * limits can be checked before downloads finish. The tests cover quality choice with the row icon
 * following the task to finished; refusals of a duplicate row, a twenty-first task and a full
 * device; and a movie whose info must be refetched and has no file.
 */
package com.sollano.uu;

import static com.sollano.StubServerSupport.call;
import static com.sollano.StubServerSupport.waitFor;
import static com.sollano.uu.VideoDetailActivityTest.network;
import static com.sollano.uu.VideoDetailActivityTest.tapButton;
import static com.sollano.uu.VideoDetailActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.jzvd.Jzvd;

import com.sollano.StubServerSupport;
import com.sollano.retrofitutils.api.VideoDetailApi;
import com.sollano.retrofitutils.response.VideoInfoResponse;
import com.sollano.uu.tools.Constants;
import com.tormeria.download.DLStatus;
import com.tormeria.download.RxDlUtils;
import com.tormeria.download.bean.DownloadTask;
import com.tormeria.download.db.DlDaoManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The episode picker of downloads, opened from the detail screen's download button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DownloadActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = StubServerSupport.setUp();
        // Every test starts with 4 GiB free, so storage checks pass unless a test shrinks it.
        freeSpace(4L << 30);
    }

    /** The device's free internal storage, as StatFs reports it. */
    static void freeSpace(long bytes) {
        // StatFs counts 4096-byte blocks, so 4L << 30 becomes 1,048,576 blocks and 1 << 20 becomes
        // 256; the same count is registered as total, free and available.
        int blocks = (int) (bytes / 4096);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    /** Opens the album's detail screen, waits for its first video and taps its download button. */
    static DownloadActivity picker(Application app, int albumId, String firstVideo) {
        // Releases any video player left by an earlier detail screen before a new one starts
        // playing.
        Jzvd.releaseAllVideos();
        Intent intent = new Intent(app, VideoDetailActivity.class).putExtra(Constants.INSTANCE.getINTENT_KEY_TO_VIDEODETAIL(), albumId);
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        // The detail screen is ready once its player plays the album's first video, whose path the
        // caller passes.
        waitFor(() -> VideoDetailActivityTest.playing().contains(firstVideo));
        detail.findViewById(R.id.btnDownload).performClick();
        // Robolectric only records the intent the detail screen starts, so the helper builds the
        // picker from that intent itself.
        return shown(shadowOf(detail).getNextStartedActivity());
    }

    static DownloadActivity shown(Intent intent) {
        DownloadActivity picker = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        RecyclerView episodes = picker.findViewById(R.id.recyclerEpisode);
        // Returns once the episode list has an adapter or, when loading failed, once a dialog is
        // shown.
        waitFor(() -> episodes.getAdapter() != null || ShadowDialog.getLatestDialog() != null);
        return picker;
    }

    /** Taps the row in the picker and waits until the engine has stored its task. */
    static DownloadTask queue(DownloadActivity picker, String vimeoId, int row) {
        tapRow(picker.findViewById(R.id.recyclerEpisode), row, R.id.tvEpisode);
        // Waits on the database rather than the screen, so the returned task is the stored record.
        waitFor(() -> task(vimeoId, row) != null);
        return task(vimeoId, row);
    }

    static void chooseQuality(DownloadActivity picker, String height) {
        picker.findViewById(R.id.tvVideoQuality).performClick();
        Dialog qualities = ShadowDialog.getLatestDialog();
        // Lets the dialog lay out before its options are searched.
        VideoDetailActivityTest.idle(50);
        for (View view : qualities.getWindow().getDecorView().getTouchables()) {
            // contentEquals compares the label's CharSequence with the height text, so only the
            // matching option is clicked.
            if (view instanceof TextView && height.contentEquals(((TextView) view).getText())) view.performClick();
        }
    }

    static DownloadTask task(String vimeoId, int episode) {
        // Returns the first task of the album with that episode index, or null when none is
        // stored.
        for (DownloadTask task : DlDaoManager.getInstance().queryAlbumTasks(vimeoId)) if (task.episode == episode) return task;
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int statusIcon(RecyclerView list, int row) {
        // Scrolls the row into view and lets layout run, so its view holder exists.
        list.scrollToPosition(row);
        VideoDetailActivityTest.idle(50);
        Drawable icon = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.downloadStatus).getBackground();
        // The resource id the background drawable was created from, or 0 when the status view has
        // no background.
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    static void delete(ArrayList<DownloadTask> tasks) {
        AtomicBoolean deleted = new AtomicBoolean();
        // Deletion reports through a callback, so the helper waits on a flag that callback sets.
        RxDlUtils.getInstance().delete(tasks, () -> deleted.set(true));
        waitFor(deleted::get);
    }

    @Test
    public void downloadButtonListsEveryAlbumPageAndQueuesTheChosenQualityWithLiveStatus() {
        DownloadActivity picker = picker(app, 101, "/7101001");
        RecyclerView list = picker.findViewById(R.id.recyclerEpisode);
        // All 120 episodes of the album are listed, across every page of the album.
        assertEquals(120, list.getAdapter().getItemCount());
        assertEquals("已缓存文件：0", text(picker, R.id.tvSelectCount));
        assertTrue(text(picker, R.id.tvRomSize).matches("剩余[0-9.]+GB空间可用"));
        // The picker starts at quality 360.
        assertEquals("360", text(picker, R.id.tvVideoQuality));

        chooseQuality(picker, "720");
        assertEquals("720", text(picker, R.id.tvVideoQuality));

        DownloadTask queued = queue(picker, "7101", 119);
        // Row 119 is episode 120, and at 720 the task's URL ends in the hd file of video 7101120.
        assertTrue(queued.url.endsWith("/video/7101120/hd.mp4"));
        assertEquals("已缓存文件：1", text(picker, R.id.tvSelectCount));
        // The row's icon changes to downloading and then to finished as the task runs, ending with
        // FINISH in the database.
        waitFor(() -> statusIcon(list, 119) == R.drawable.ic_downloading);
        waitFor(() -> statusIcon(list, 119) == R.drawable.ic_downloading_finish);
        assertEquals(DLStatus.FINISH, task("7101", 119).status);
    }

    @Test
    public void queueRefusesAQueuedEpisodeATwentyFirstTaskAndAFullDevice() {
        DownloadActivity picker = picker(app, 101, "/7101001");
        network(app, -1); // offline the queued tasks wait
        ArrayList<DownloadTask> queued = new ArrayList<>();
        // Fills the queue to twenty tasks, on rows 0 through 19.
        for (int row = 0; row < 20; row++) queued.add(queue(picker, "7101", row));
        tapRow(picker.findViewById(R.id.recyclerEpisode), 0, R.id.tvEpisode);
        assertEquals(picker.getString(R.string.tv_has_add_dl_list), ShadowToast.getTextOfLatestToast());
        // Row 20 would be the twenty-first task; it is refused and nothing is stored for it.
        tapRow(picker.findViewById(R.id.recyclerEpisode), queued.size(), R.id.tvEpisode);
        assertEquals(picker.getString(R.string.dl_list_max_number), ShadowToast.getTextOfLatestToast());
        assertNull(task("7101", queued.size()));
        // Removes the twenty tasks and restores Wi-Fi, so the full-device check that follows
        // starts from an empty queue.
        delete(queued);
        network(app, ConnectivityManager.TYPE_WIFI);

        // 1 << 20 bytes, 256 blocks, is too little free space, so queuing an episode is refused.
        freeSpace(1 << 20);
        DownloadActivity full = picker(app, 104, "/7104001");
        tapRow(full.findViewById(R.id.recyclerEpisode), 0, R.id.tvEpisode);
        assertEquals(full.getString(R.string.dl_left_no_store), ShadowToast.getTextOfLatestToast());
        assertNull(task("7104", 0));
    }

    @Test
    public void movieWithOnlyDownloadLinksLoadsOnRetryAfterAFailedRequestAndHasNoFileToQueue() {
        VideoInfoResponse movie = call(VideoInfoResponse.class, l -> VideoDetailApi.INSTANCE.doHttpGetVideoDetail(205, l));
        // Carries only the fetched movie's name, ids, token, genre and one episode, and the picker
        // receives it as its "videoDetailInfo" extra.
        VideoInfoResponse extra = new VideoInfoResponse();
        extra.name = movie.name;
        extra.vimeo_id = movie.vimeo_id;
        extra.vimeo_token = movie.vimeo_token;
        extra.eps = 1;
        extra.genre_id = movie.genre_id;
        // Opened offline, the picker's request fails and shows a dialog; back on Wi-Fi its try
        // button fetches again.
        network(app, -1);
        DownloadActivity picker = shown(new Intent(app, DownloadActivity.class).putExtra("videoDetailInfo", extra));
        network(app, ConnectivityManager.TYPE_WIFI);
        tapButton(ShadowDialog.getLatestDialog(), picker.getString(R.string.btn_try));
        RecyclerView list = picker.findViewById(R.id.recyclerEpisode);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());

        Dialog failed = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.tvVideoQuality).performClick();
        // Tapping the quality label opens no new dialog: the latest dialog is still the earlier
        // one.
        assertEquals(failed, ShadowDialog.getLatestDialog());
        tapRow(list, 0, R.id.tvEpisode);
        // The movie has no downloadable file, so tapping its only row gives the null-URL toast and
        // stores no task.
        assertEquals(picker.getString(R.string.dl_url_null), ShadowToast.getTextOfLatestToast());
        assertNull(task("8205", 0));
    }
}
