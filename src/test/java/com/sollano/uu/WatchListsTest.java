/*
 * Robolectric tests that drive the history and favourites screens against the stub server for a
 * user who is already signed in. setUp prepares the stub server, keeps the channel it yields, and
 * stores a fresh user, whose token signs every request. watch and favour seed entries through the
 * same add APIs the app calls, one album at a time. Each test then opens a screen, waits for its
 * rows, and compares the titles shown with the list the server returns through list(), so a delete
 * is checked on the screen and on the server. Rows come newest first: watching 102, 201, 104 shows
 * 104, 201, 102.
 */
package com.sollano.uu;

import static com.sollano.StubServerSupport.call;
import static com.sollano.StubServerSupport.waitFor;
import static com.sollano.StubServerSupport.signed;
import static com.sollano.uu.ScreenSupport.assertStarted;
import static com.sollano.uu.ScreenSupport.newUser;
import static com.sollano.uu.ScreenSupport.nextStarted;
import static com.sollano.uu.ScreenSupport.offline;
import static com.sollano.uu.ScreenSupport.online;
import static com.sollano.uu.ScreenSupport.tap;
import static com.sollano.uu.ScreenSupport.tapButton;
import static com.sollano.uu.ScreenSupport.texts;
import static com.sollano.uu.ScreenSupport.toast;
import static com.sollano.uu.ScreenSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sollano.StubServerSupport;
import com.sollano.basetools.AppInfoUtils;
import com.sollano.basetools.db.UserInfoResponse;
import com.sollano.retrofitutils.api.AddFavoriteApi;
import com.sollano.retrofitutils.api.AddHistoryApi;
import com.sollano.retrofitutils.api.FavoriteListApi;
import com.sollano.retrofitutils.api.HistoryListApi;
import com.sollano.retrofitutils.response.AddHistoryResponse;
import com.sollano.retrofitutils.response.FavoriteResponse;
import com.sollano.retrofitutils.response.HistoryListResponse;
import com.sollano.retrofitutils.response.HistoryResponse;
import com.sollano.uu.db.UserDBManager;
import com.sollano.uu.tools.Constants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** HistoryActivity and FavoriteActivity as the My tab opens them, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class WatchListsTest {
    /**
     * Channel sent with every signed request, so the seeding and list calls here match what the
     * screens send.
     */
    private String channel;
    /**
     * The user stored before each test; only its token is read below.
     */
    private UserInfoResponse user;

    @Before
    public void setUp() {
        // The stub server is prepared first, and its result gives the channel used by every
        // request below.
        channel = AppInfoUtils.getChannel(StubServerSupport.setUp());
        user = newUser("secret123");
        // With the user in the local store, the screens open in their signed-in state and load
        // this user's lists.
        UserDBManager.insert(user);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Signed parameters for the history and favourite list calls, with the same token as the
     * seeded entries, so the reply is the list the screens should show.
     */
    private Map<String, String> list() {
        return signed("token", user.token, "platform", "mobile-android", "channel", channel, "language", "en");
    }

    /** Watches the albums in this order, as the video screen reports them. */
    private void watch(int... albumIds) {
        // Each id is posted in turn, so the last id given becomes the newest entry and the first
        // row on screen.
        for (int id : albumIds) {
            Map<String, String> params = signed("token", user.token, "albumId", String.valueOf(id), "albumTitle", "Album " + id,
                    "albumImg", "", "episodes", "1", "playbackProgress", "30", "toPay", "false", "platform", "mobile-android",
                    "channel", channel, "language", "en");
            // Status "2" is taken as a successful add here, so a seeding failure stops the test at
            // this point instead of later as a missing row.
            assertEquals("2", call(AddHistoryResponse.class, l -> AddHistoryApi.INSTANCE.doHttpAddHistory(params, l)).getStatus());
        }
    }

    private void favour(int... albumIds) {
        for (int id : albumIds) {
            Map<String, String> params = signed("token", user.token, "albumId", String.valueOf(id), "albumTitle", "Album " + id,
                    "albumImg", "", "toPay", "false", "platform", "mobile-android", "channel", channel, "language", "en");
            // The favourite reply is read as an AddHistoryResponse, and only its status is
            // checked.
            assertEquals("2", call(AddHistoryResponse.class, l -> AddFavoriteApi.INSTANCE.doHttpAddFavorite(params, l)).getStatus());
        }
    }

    /**
     * Keeps the server's order, so the result can be compared directly with Arrays.asList of album
     * ids.
     */
    private static List<Integer> albums(List<HistoryListResponse> entries) {
        List<Integer> ids = new ArrayList<>();
        for (HistoryListResponse entry : entries) ids.add(entry.albumId);
        return ids;
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup runs the activity through create, start and resume; the list loads after that, so
        // callers wait for the rows.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static List<String> rows(Activity screen) {
        // Titles of the laid-out rows, in child order.
        return texts(screen.findViewById(R.id.recycler), R.id.tvHistoryName);
    }

    private static void tapRow(Activity screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Lets the main looper run for 100 ms so the rows are laid out;
        // findViewHolderForAdapterPosition returns null for a position that has no bound view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String menu(Activity screen) {
        return text(screen, R.id.tvMenu);
    }

    private static String text(Activity screen, int id) {
        return ScreenSupport.text(screen.getWindow().getDecorView(), id);
    }

    /**
     * The state after every row is deleted: the empty message in tv_error, the edit bar hidden,
     * and both the select-all button and the menu back at their idle labels.
     */
    private static void assertEmpty(Activity screen) {
        waitFor(() -> string(R.string.history_empty).equals(text(screen, R.id.tv_error)));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_edit).getVisibility());
        assertEquals(string(R.string.btn_all), text(screen, R.id.btnAll));
        assertEquals(string(R.string.menu_edit), menu(screen));
    }

    @Test
    public void historyOpensAVideoAndDeletesTheTickedRowsInAnyTapOrder() {
        // Seeded oldest to newest, so 104 is at position 0 and 102 at position 2.
        watch(102, 201, 104);
        HistoryActivity history = open(HistoryActivity.class);
        waitFor(() -> rows(history).size() == 3);
        assertEquals(Arrays.asList("Album 104", "Album 201", "Album 102"), rows(history));

        // Outside edit mode a tap opens the video detail, carrying the album id of that row (104)
        // as the extra.
        tapRow(history, 0);
        Intent video = nextStarted();
        assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(104, video.getSerializableExtra(Constants.INSTANCE.getINTENT_KEY_TO_VIDEODETAIL()));

        // The menu text switches the screen into edit mode: its label becomes cancel and the edit
        // bar appears.
        tap(history.getWindow().getDecorView(), R.id.tvMenu);
        assertEquals(string(R.string.btn_cancel), menu(history));
        assertEquals(View.VISIBLE, history.findViewById(R.id.layout_edit).getVisibility());
        // In edit mode a tap ticks a row instead of opening a video; ticking 102 and then 104, out
        // of list order, leaves only 201 after the delete.
        tapRow(history, 2);
        tapRow(history, 0);
        assertEquals(null, nextStarted());
        tap(history.findViewById(R.id.layout_edit), R.id.btnDelete);
        waitFor(() -> rows(history).size() == 1);
        assertEquals("删除成功！", toast());
        assertEquals(Arrays.asList("Album 201"), rows(history));
        // The server's list agrees with the screen, so the delete was sent for both ticked ids.
        assertEquals(Arrays.asList(201), albums(call(HistoryResponse.class, l -> HistoryListApi.INSTANCE.doHttpHistoryList(list(), l)).historyList));

        // Select all ticks every remaining row and relabels its button; the delete then empties
        // both the screen and the server list.
        tap(history.findViewById(R.id.layout_edit), R.id.btnAll);
        assertEquals(string(R.string.btn_all_cancel), text(history, R.id.btnAll));
        tap(history.findViewById(R.id.layout_edit), R.id.btnDelete);
        assertEmpty(history);
        assertEquals(0, call(HistoryResponse.class, l -> HistoryListApi.INSTANCE.doHttpHistoryList(list(), l)).historyList.size());
    }

    @Test
    public void historyShowsAnErrorWithRetryThenTheEmptyState() {
        // Offline before the screen opens, so its first load fails and shows the failure text with
        // a retry button.
        offline();
        HistoryActivity history = open(HistoryActivity.class);
        waitFor(() -> history.findViewById(R.id.btn_retry).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.service_faild), text(history, R.id.tv_error));
        online();
        // After going online, retry reloads; this user has no entries, so the empty message
        // appears.
        tap(history.getWindow().getDecorView(), R.id.btn_retry);
        waitFor(() -> string(R.string.history_empty).equals(text(history, R.id.tv_error)));
        // With nothing listed, tapping the menu leaves its label at menu_edit.
        tap(history.getWindow().getDecorView(), R.id.tvMenu);
        assertEquals(string(R.string.menu_edit), menu(history));
    }

    @Test
    public void favouritesOpenAVideoSelectAllAndDeleteTheTickedRowsAfterAFailedTry() {
        // Favourites are ordered newest first, the same way as the history.
        favour(102, 201, 104);
        FavoriteActivity favourites = open(FavoriteActivity.class);
        waitFor(() -> rows(favourites).size() == 3);
        assertEquals(Arrays.asList("Album 104", "Album 201", "Album 102"), rows(favourites));
        // Row 1 is album 201, the middle one of the three.
        tapRow(favourites, 1);
        assertEquals(201, nextStarted().getSerializableExtra(Constants.INSTANCE.getINTENT_KEY_TO_VIDEODETAIL()));

        View bar = favourites.findViewById(R.id.layout_edit);
        tap(favourites.getWindow().getDecorView(), R.id.tvMenu);
        // Select all ticks rows 0 to 2. Unticking row 1 turns the button back to btn_all, and
        // tapping row 0 twice unticks and reticks it, so rows 0 and 2 (104 and 102) stay ticked.
        tap(bar, R.id.btnAll);
        assertEquals(string(R.string.btn_all_cancel), text(favourites, R.id.btnAll));
        tapRow(favourites, 1);
        assertEquals(string(R.string.btn_all), text(favourites, R.id.btnAll));
        tapRow(favourites, 0);
        tapRow(favourites, 0);

        // The delete fails offline: a dialog shows and all three rows remain. Its retry button,
        // pressed once online, repeats the delete with the same ticks.
        offline();
        tap(bar, R.id.btnDelete);
        Dialog failed = waitForDialog(string(R.string.service_faild));
        assertEquals(3, rows(favourites).size());
        online();
        tapButton(failed, string(R.string.btn_try));
        waitFor(() -> rows(favourites).size() == 1);
        assertEquals(Arrays.asList("Album 201"), rows(favourites));
        assertEquals(Arrays.asList(201), albums(call(FavoriteResponse.class, l -> FavoriteListApi.INSTANCE.doHttpFavoriteList(list(), l)).collectionList));

        // Still in edit mode, so this tap ticks the last row, 201, and the delete empties the
        // list.
        tapRow(favourites, 0);
        tap(bar, R.id.btnDelete);
        assertEmpty(favourites);
    }
}
