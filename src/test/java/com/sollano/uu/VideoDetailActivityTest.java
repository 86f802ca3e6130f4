/*
 * Robolectric tests of VideoDetailActivity, opened with an album id extra and run against the stub
 * server's album data. open builds the activity through resume and polls until the player's
 * current URL contains the expected stream path, so each test starts once playback has begun; idle
 * advances the main looper to stand in for watching time. Users are registered and signed in
 * through the app's own APIs, and userState asks the stub for per-album favourite and history, so
 * the assertions check the server and not only the screen. Network state is switched by replacing
 * ConnectivityManager's active NetworkInfo. Record counts are taken before an action and compared
 * after it, so only records added by the test itself count.
 */
package com.sollano.uu;

import static com.sollano.StubServerSupport.call;
import static com.sollano.StubServerSupport.recorded;
import static com.sollano.StubServerSupport.recordedAll;
import static com.sollano.StubServerSupport.signed;
import static com.sollano.StubServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jzvd.JZMediaManager;
import cn.jzvd.Jzvd;

import com.facebook.FacebookActivity;
import com.sollano.StubServerSupport;
import com.sollano.basetools.AppInfoUtils;
import com.sollano.basetools.db.UserInfoResponse;
import com.sollano.retrofitutils.api.LoginApi;
import com.sollano.retrofitutils.api.LogoutApi;
import com.sollano.retrofitutils.api.RegisterApi;
import com.sollano.retrofitutils.api.VideoVerifyUserApi;
import com.sollano.retrofitutils.response.LogoutResponse;
import com.sollano.retrofitutils.response.VideoVerifyResponse;
import com.sollano.uu.adapter.EpisodeAdapter;
import com.sollano.uu.db.UserDBManager;
import com.sollano.uu.tools.Constants;
import com.sollano.uu.tools.SPHelper;
import com.sollano.uu.tools.ToolUtils;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The video detail screen, opened as the app's cards open it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class VideoDetailActivityTest {
    /**
     * Set by each setUp; the controller and screen are set by open and replaced each time it runs,
     * which lets a test drive the lifecycle and reopen the screen.
     */
    private Application app;
    private ActivityController<VideoDetailActivity> controller;
    private VideoDetailActivity detail;

    @Before
    public void setUp() {
        app = StubServerSupport.setUp();
        Jzvd.releaseAllVideos(); // the player's engine is shared and outlives an earlier test's screen
    }

    private VideoDetailActivity open(int albumId, String firstVideo) {
        // The album id goes in as an int extra under the key from Constants.
        Intent intent = new Intent(app, VideoDetailActivity.class).putExtra(Constants.INSTANCE.getINTENT_KEY_TO_VIDEODETAIL(), albumId);
        controller = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
        detail = controller.get();
        // Success is judged by the playing URL, not by screen text, so the call returns only once
        // the first stream has started.
        waitFor(() -> playing().contains(firstVideo));
        return detail;
    }

    static String playing() {
        // String.valueOf turns a null URL into "null", so contains checks work before anything
        // plays.
        return String.valueOf(JZMediaManager.getCurrentUrl());
    }

    static void idle(long millis) {
        // Advances the main looper's clock and runs every task due within that span; this is how
        // playback time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A negative type removes the active network entirely. Any other value installs a connected
     * NetworkInfo of that type, for example ConnectivityManager.TYPE_WIFI, with subtype 0.
     */
    static void network(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Scrolls the list to the row and taps the row's view with that id (the row itself for 0). */
    static void tapRow(RecyclerView list, int position, int id) {
        // Scrolling and then idling 100 ms lets the list lay out the row, so its view holder can
        // be found; if the row is still not laid out, the next line throws a NullPointerException.
        list.scrollToPosition(position);
        idle(100);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (id == 0 ? row : row.findViewById(id)).performClick();
    }

    static void tapButton(Dialog dialog, String text) {
        // Only touchable Buttons are checked. Every button whose text matches is clicked, and
        // nothing happens when none match.
        for (View view : dialog.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) view.performClick();
        }
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private int favouriteIcon() {
        // Reads the resource id the background drawable was created from, so the icon state can be
        // compared with R.drawable ids.
        return shadowOf(detail.findViewById(R.id.btnFavorite).getBackground()).getCreatedFromResId();
    }

    private int episodeCount() {
        RecyclerView episodes = detail.findViewById(R.id.recyclerEpisode);
        // The adapter is null until the episodes load, and the count is 0 then.
        return episodes.getAdapter() == null ? 0 : episodes.getAdapter().getItemCount();
    }

    private String register() {
        // The fixed password here must match the one signIn uses.
        String name = "viewer" + System.nanoTime() + "@mail.example";
        call(UserInfoResponse.class, l -> RegisterApi.INSTANCE.doHttpRegister(name, "secret123", AppInfoUtils.getChannel(app), l));
        return name;
    }

    /** Signs in as LoginFragment does: the login answer is stored as the user. */
    private String signIn(String name) {
        // Storing the login response in UserDBManager is what makes the app treat the user as
        // signed in; the token is returned for userState.
        UserInfoResponse user = call(UserInfoResponse.class, l -> LoginApi.INSTANCE.doHttpLogin(name, "secret123", l));
        UserDBManager.insert(user);
        return user.token;
    }

    /** The stub's per-album state for the user: favourite and watch history. */
    private VideoVerifyResponse userState(String token, int albumId) {
        // The query carries the same platform, channel and language values that the app sends,
        // read through ToolUtils.
        Map<String, String> params = signed("token", token, "albumId", String.valueOf(albumId), "platform", "mobile-android",
                "channel", ToolUtils.INSTANCE.getAppChannel(app), "language", ToolUtils.INSTANCE.getAppLanguage(app));
        return call(VideoVerifyResponse.class, l -> VideoVerifyUserApi.INSTANCE.doHttpVerify(params, l));
    }

    @Test
    public void seriesOfTwoAlbumPagesShowsInfoEveryEpisodeAndRecommendations() {
        // Unlike the movie test, no WiFi network is installed first, and the screen is expected to
        // show the warn_4g_play toast.
        open(101, "/7101001");
        assertEquals("Long River", text(R.id.tvVideoName));
        assertEquals("导演：Lin Hai", text(R.id.tvDirector));
        assertEquals("主演：Zhou Mei / Wang Tao / Li Na", text(R.id.tvHost));
        ViewGroup synopsis = detail.findViewById(R.id.tvDes);
        assertEquals("简介：A family follows the river through four generations.",
                ((TextView) synopsis.getChildAt(0)).getText().toString());
        assertEquals(detail.getString(R.string.video_info_episode, 120), text(R.id.tvEpisodeCount));
        assertEquals(120, episodeCount());
        RecyclerView recommended = detail.findViewById(R.id.recyclerRecommend);
        assertEquals(6, recommended.getAdapter().getItemCount());
        assertEquals(detail.getString(R.string.warn_4g_play), ShadowToast.getTextOfLatestToast());

        // Row 119 is the last of 120 episodes and its stream ends in 7101120: adapter positions
        // start at 0 and stream numbers at 1.
        tapRow(detail.findViewById(R.id.recyclerEpisode), 119, R.id.tvEpisode);
        waitFor(() -> playing().contains("/7101120"));
        assertEquals(119, ((EpisodeAdapter) ((RecyclerView) detail.findViewById(R.id.recyclerEpisode)).getAdapter()).getEpisodePos());
        // Switching episodes must not bring up any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void movieHasNoEpisodeStripAndPlaysItsStreamOrItsLowestDownloadLink() {
        // With WiFi active, no mobile-data toast is expected, which the toast count of 0 checks.
        network(app, ConnectivityManager.TYPE_WIFI);
        open(201, "/8201.m3u8");
        assertEquals("Iron Coast", text(R.id.tvVideoName));
        assertEquals(View.GONE, detail.findViewById(R.id.recyclerEpisode).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tvEpisodeCount).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        // The first screen is destroyed before the next is opened; open then replaces controller
        // and detail.
        controller.pause().stop().destroy();
        // Album 205 is expected to play a download path rather than an m3u8 stream.
        open(205, "/video/8205/mobile.mp4");
        assertEquals("Ferry Song", text(R.id.tvVideoName));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void completedEpisodeIsReportedAndTheNextOnePlays() {
        // The filters match the report for the first episode, index 0, so later reports for other
        // episodes are not counted.
        int records = recordedAll("/service/playrecord", "albumTitle=Harbor Lights&", "&episodes=0");
        open(102, "/7102001");
        // Five minutes of looper time lets the first episode run to its end; the adapter position
        // then moves to 1 and the second stream plays.
        idle(5 * 60 * 1000);
        waitFor(() -> playing().contains("/7102002"));
        assertEquals(1, ((EpisodeAdapter) ((RecyclerView) detail.findViewById(R.id.recyclerEpisode)).getAdapter()).getEpisodePos());
        // The report is sent asynchronously, so the test polls until the count rises above the one
        // taken before.
        waitFor(() -> recordedAll("/service/playrecord", "albumTitle=Harbor Lights&", "&episodes=0") > records);
    }

    @Test
    public void recommendationOpensThatVideoOnTheSameScreen() {
        open(102, "/7102001");
        // Id 0 taps the row itself. The intent it starts is handed to the same controller with
        // newIntent, so the same screen instance must load the new album, which has 16 episodes.
        tapRow(detail.findViewById(R.id.recyclerRecommend), 1, 0);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), next.getComponent().getClassName());
        controller.newIntent(next);
        waitFor(() -> playing().contains("/7104001"));
        assertEquals("Moon Garden", text(R.id.tvVideoName));
        assertEquals(16, episodeCount());
    }

    @Test
    public void favouriteSignedOutGoesThroughLoginAndBackThenToggles() {
        open(104, "/7104001");
        // When signed out, the favourite button starts UserActivity for a result instead of
        // toggling.
        detail.findViewById(R.id.btnFavorite).performClick();
        ShadowActivity.IntentForResult login = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(UserActivity.class.getName(), login.intent.getComponent().getClassName());

        String name = register();
        UserActivity user = Robolectric.buildActivity(UserActivity.class, login.intent).setup().get();
        ((EditText) user.findViewById(R.id.etUserName)).setText(name);
        ((EditText) user.findViewById(R.id.etPwd)).setText("secret123");
        user.findViewById(R.id.btnLogin).performClick();
        waitFor(user::isFinishing);
        // The result comes back as RESULT_CANCELED with no data, yet the screen is still expected
        // to favourite the album once the user is stored.
        shadowOf(detail).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> favouriteIcon() == R.drawable.ic_favorited);
        // The token is read from the user that login stored, and the server is then asked
        // directly.
        String token = UserDBManager.query().token;
        assertEquals(1, userState(token, 104).isCollect);

        // A second tap while signed in must remove the favourite, both on the icon and on the
        // server.
        detail.findViewById(R.id.btnFavorite).performClick();
        waitFor(() -> favouriteIcon() == R.drawable.ic_favorite);
        assertEquals(0, userState(token, 104).isCollect);
    }

    @Test
    public void historyKeepsTheChosenEpisodeAndResumesWhereItPaused() {
        // The user is signed in before opening, so the screen saves history for that user.
        String token = signIn(register());
        open(104, "/7104001");
        // After 20 seconds on the first episode, index 2 (stream 7104003) is chosen; history must
        // record episode 2 with progress 0, so choosing an episode starts its progress from zero.
        idle(20_000);
        tapRow(detail.findViewById(R.id.recyclerEpisode), 2, R.id.tvEpisode);
        waitFor(() -> playing().contains("/7104003") && userState(token, 104).playHistoryForAndroid != null);
        assertEquals(2, userState(token, 104).playHistoryForAndroid.episodes);
        assertEquals(0, userState(token, 104).playHistoryForAndroid.playbackProgress);

        // After 30 more seconds and a pause, the saved progress must be between 30000 and 31000
        // ms; the extra second allows for time that passed before the pause.
        idle(30_000);
        controller.pause();
        waitFor(() -> userState(token, 104).playHistoryForAndroid.playbackProgress > 0);
        int position = userState(token, 104).playHistoryForAndroid.playbackProgress;
        assertTrue(position >= 30_000 && position < 31_000);
        assertEquals(2, userState(token, 104).playHistoryForAndroid.episodes);

        // reopened, the episode goes on from where it paused
        controller.stop().destroy();
        // The player engine is released before reopening, as in setUp, so the new screen starts
        // from a fresh player.
        Jzvd.releaseAllVideos();
        // The reopened screen must start at the saved episode, stream 7104003, not at the first.
        open(104, "/7104003");
        idle(5_000);
        controller.pause();
        // After five more seconds, progress must be at least the saved position plus 5000 ms,
        // which shows playback went on from the saved point and not from zero.
        waitFor(() -> userState(token, 104).playHistoryForAndroid.playbackProgress != position);
        assertTrue(userState(token, 104).playHistoryForAndroid.playbackProgress >= position + 5_000);
    }

    @Test
    public void shareOffersTheLinkToFacebookAndTheClipboard() {
        // The Facebook path is checked only through the FacebookActivity intent it starts and the
        // link in its METHOD_ARGS bundle.
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        open(102, "/7102001");
        // index=0 is the first episode; after row 2 is chosen, the copied link must carry index=2.
        String link = "http://videos.example/#/?id=102&index=0";
        detail.findViewById(R.id.btnShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_facebook).performClick();
        Intent facebook = shadowOf(detail).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        Bundle args = facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals(link, args.getBundle("params").getString("link"));

        detail.findViewById(R.id.btnShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到粘贴板！", ShadowToast.getTextOfLatestToast());

        // after another episode is chosen, the same dialog shares that episode's link
        tapRow(detail.findViewById(R.id.recyclerEpisode), 2, R.id.tvEpisode);
        waitFor(() -> playing().contains("/7102003"));
        detail.findViewById(R.id.btnShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_copy).performClick();
        assertEquals("http://videos.example/#/?id=102&index=2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void screenStatisticsReachTheStatisticsService() {
        String album = "\"albumName\":\"Kitchen Stars\"";
        String[] events = {"\"1000106002\"", "\"1000106005\"", "\"1000106006\"", "\"1000106001\""};
        int[] before = new int[events.length];
        // Each event's count is taken before opening; after the pause, every one must rise above
        // it.
        for (int i = 0; i < events.length; i++) before[i] = recordedAll("/service/pageeventduration", album, events[i]);
        int plays = recorded("/service/playrecord", "albumTitle=Kitchen Stars&");
        open(301, "/7301001");
        controller.pause();
        for (int i = 0; i < events.length; i++) {
            // The loop index is copied into a local that does not change, because a lambda can
            // only capture effectively final variables.
            int event = i;
            waitFor(() -> recordedAll("/service/pageeventduration", album, events[event]) > before[event]);
        }
        waitFor(() -> recorded("/service/playrecord", "albumTitle=Kitchen Stars&") > plays);
    }

    @Test
    public void screenGoesOnWhenNoBannerAdIsServed() {
        // Ads are switched on, but the stub serves no banner, so the banner must stay empty while
        // the title shows and playback goes on.
        new SPHelper(app).setBoolean("isShowAd", true);
        open(102, "/7102001");
        idle(2_000);
        assertEquals("Harbor Lights", text(R.id.tvVideoName));
        assertEquals(0, ((ViewGroup) detail.findViewById(R.id.adBanner)).getChildCount());
        assertTrue(playing().contains("/7102001"));
    }

    @Test
    public void failedRequestsOfferRetryOfTheirOwnRequest() {
        Intent noVideo = new Intent(app, VideoDetailActivity.class);
        // Without the album extra the screen finishes at once and shows an error toast.
        assertTrue(Robolectric.buildActivity(VideoDetailActivity.class, noVideo).setup().get().isFinishing());
        assertEquals("视频ID获取失败，请重试！", ShadowToast.getTextOfLatestToast());

        String name = register();
        String token = signIn(name);
        // Opening with no active network makes the first load fail and show a dialog; WiFi is
        // restored before Retry is tapped, so the retried load plays the first episode.
        network(app, -1);
        controller = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent(app, VideoDetailActivity.class).putExtra(Constants.INSTANCE.getINTENT_KEY_TO_VIDEODETAIL(), 102)).setup();
        detail = controller.get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        network(app, ConnectivityManager.TYPE_WIFI);
        tapButton(ShadowDialog.getLatestDialog(), detail.getString(R.string.btn_try));
        waitFor(() -> playing().contains("/7102001"));
        assertEquals("Harbor Lights", text(R.id.tvVideoName));

        // The token is logged out on the stub while the app still holds that user, so the
        // favourite request brings up a dialog and the icon stays unfavourited.
        call(LogoutResponse.class, l -> LogoutApi.INSTANCE.doHttpLogout(token, l));
        detail.findViewById(R.id.btnFavorite).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(R.drawable.ic_favorite, favouriteIcon());
        // Signing in again stores a new token. Retry must then succeed, and the server must show
        // the favourite under that new token.
        String again = signIn(name);
        tapButton(ShadowDialog.getLatestDialog(), detail.getString(R.string.btn_try));
        waitFor(() -> favouriteIcon() == R.drawable.ic_favorited);
        assertEquals(1, userState(again, 102).isCollect);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
