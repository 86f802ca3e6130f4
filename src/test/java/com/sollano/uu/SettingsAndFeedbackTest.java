/*
 * Robolectric tests of SettingActivity and FeedbackActivity against the stub server. The first
 * test taps each settings row, checks that the fragment it opens sits in the settings container
 * under the right toolbar title, and checks that both system back and the toolbar's back button
 * return to the settings page. It then checks that toolbar back finishes the activity and that
 * recreating either activity leaves exactly one fragment. The feedback tests type a unique
 * message, submit it and read the stub's records to prove it arrived exactly once, including after
 * a failed request was cancelled or retried. Timing comes from advancing the main looper and from
 * polling with waitFor.
 */
package com.sollano.uu;

import static com.sollano.StubServerSupport.recorded;
import static com.sollano.StubServerSupport.waitFor;
import static com.sollano.uu.ScreenSupport.offline;
import static com.sollano.uu.ScreenSupport.online;
import static com.sollano.uu.ScreenSupport.tap;
import static com.sollano.uu.ScreenSupport.tapButton;
import static com.sollano.uu.ScreenSupport.text;
import static com.sollano.uu.ScreenSupport.toast;
import static com.sollano.uu.ScreenSupport.type;
import static com.sollano.uu.ScreenSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.sollano.StubServerSupport;
import com.sollano.uu.fragment.AboutFragment;
import com.sollano.uu.fragment.SuggestFragment;
import com.sollano.uu.fragment.UserAgreementFragment;
import com.sollano.uu.widget.ToolbarView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SettingActivity's pages and the feedback form, in SettingActivity and in FeedbackActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SettingsAndFeedbackTest {

    @Before
    public void setUp() {
        StubServerSupport.setUp();
    }

    /**
     * Strings are resolved through the application, so the assertions follow whatever text the
     * current resources give.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Advances the main looper's clock by one second, running posted and delayed work due in that
     * span, such as fragment transitions.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String title(AppCompatActivity screen) {
        return ((ToolbarView) screen.findViewById(R.id.userToolbar)).getTitle();
    }

    /**
     * Returns whichever fragment is in the settings container right now; it changes with each
     * transaction, so callers look it up again instead of keeping it.
     */
    private static Fragment page(AppCompatActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.settingFragmentLayout);
    }

    /** The stub's feedback records that hold text. */
    private static List<String> feedback(String text) throws Exception {
        // Re-reads all of records.log on every call. Only lines that begin with the feedback path
        // followed by a tab are kept, and text may appear anywhere in the line, so "msg=" plus the
        // message matches that form field.
        return Files.readAllLines(new File(StubServerSupport.DIR, "records.log").toPath(), StandardCharsets.UTF_8).stream()
                .filter(line -> line.startsWith("/feedbacks\t") && line.contains(text)).collect(Collectors.toList());
    }

    @Test
    public void settingsPagesSlideInWithTheirTitlesAndBackRestoresTheSettingsTitle() {
        // setup() runs create, start and resume, so the first settings page is attached before it
        // is read.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(string(R.string.system_setting), title(settings));
        View first = page(settings).getView();
        assertEquals(BuildConfig.VERSION_NAME, text(first, R.id.tvAppVersion));
        // In the state StubServerSupport.setUp leaves, the logout button is expected to be hidden.
        assertEquals(View.GONE, first.findViewById(R.id.btnLogout).getVisibility());

        // The three arrays are parallel: tapping rows[i] must open pages[i] under titles[i].
        int[] rows = {R.id.viewUser, R.id.viewAbout, R.id.viewSuggest};
        int[] titles = {R.string.setting_title_user, R.string.setting_title_about, R.string.setting_title_suggest};
        Class<?>[] pages = {UserAgreementFragment.class, AboutFragment.class, SuggestFragment.class};
        for (int i = 0; i < rows.length; i++) {
            tap(page(settings).getView(), rows[i]);
            settle();
            assertEquals(string(titles[i]), title(settings));
            assertEquals(pages[i], page(settings).getClass());
            // The first page is closed with system back and the others with the toolbar's back
            // button, so both paths are covered. Either way the activity must stay open.
            if (i == 0) settings.onBackPressed();
            else tap(settings.findViewById(R.id.userToolbar), R.id.ib_back);
            settle();
            assertEquals(string(R.string.system_setting), title(settings));
            assertFalse(settings.isFinishing());
        }
        // a toolbar inflated with a themed context goes back the same way
        ToolbarView themed = new ToolbarView(new ContextThemeWrapper(settings, R.style.AppTheme), null);
        themed.setDisplayHomeAsUpEnabled(true);
        tap(themed, R.id.ib_back);
        assertTrue(settings.isFinishing());

        // recreated, the settings and feedback screens keep their one page
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().recreate().get();
        assertEquals(1, again.getSupportFragmentManager().getFragments().size());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().recreate().get();
        assertEquals(1, feedback.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void feedbackNeedsTextSendsItOnceWithTheAppDetailsAndCloses() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals(string(R.string.setting_title_suggest), title(feedback));
        View form = feedback.findViewById(R.id.feedback_root);
        // Sending with an empty field must show nothing: no toast and no dialog.
        tap(form, R.id.btnSuggest);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());

        // nanoTime keeps the message unique, so lines left in records.log by other runs cannot
        // match it.
        String message = "Playback stutters on episode 3, " + System.nanoTime();
        type(form, R.id.etSuggest, message);
        tap(form, R.id.btnSuggest);
        // The second tap comes while the first send is still pending; the later count of exactly
        // one record shows it did not send again.
        tap(form, R.id.btnSuggest);
        assertEquals(string(R.string.suggested), toast());
        waitFor(feedback::isFinishing);
        assertEquals(string(R.string.suggeste_success), toast());
        // This waits two seconds of wall-clock time before the toast count is checked, so a toast
        // shown late would be counted.
        long settled = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(2, ShadowToast.shownToastCount());
        List<String> sent = feedback("msg=" + message);
        assertEquals(1, sent.size());
        // version_number must carry VERSION_CODE and version_code must carry VERSION_NAME;
        // "channel=" and "id=" only check that those fields are present, whatever their values.
        for (String field : new String[]{"platform=mobile-android", "version_number=" + BuildConfig.VERSION_CODE,
                "version_code=" + BuildConfig.VERSION_NAME, "channel=", "id="}) {
            assertTrue(sent.get(0), sent.get(0).contains(field));
        }
    }

    @Test
    public void feedbackPageInSettingsSendsAgainOrRetriesWhenTheRequestFailsThenGoesBack() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        tap(page(settings).getView(), R.id.viewSuggest);
        settle();
        String message = "Subtitles are missing, " + System.nanoTime();
        type(page(settings).getView(), R.id.etSuggest, message);
        // The network is cut after typing and before the tap, so only the send fails.
        offline();
        tap(page(settings).getView(), R.id.btnSuggest);
        Dialog cancelled = waitForDialog(string(R.string.service_faild));
        // Cancel closes the failure dialog without sending; the next tap must then make a fresh
        // request, which fails again and shows a new dialog.
        tapButton(cancelled, string(R.string.btn_cancel));
        waitFor(() -> !cancelled.isShowing());
        // the text was not submitted, so sending it again makes a new request
        tap(page(settings).getView(), R.id.btnSuggest);
        Dialog failed = waitForDialog(string(R.string.service_faild));
        // No record for the message proves that neither failed attempt reached the stub.
        assertEquals(0, recorded("/feedbacks", message));
        // The server is started before Retry is tapped, so the retried request can succeed.
        online();
        tapButton(failed, string(R.string.btn_try));
        waitFor(() -> string(R.string.suggeste_success).equals(toast()));
        settle();
        // Exactly one record shows the retry sent the text once; after that the page has left
        // SuggestFragment and the settings title is back.
        assertEquals(1, recorded("/feedbacks", message));
        assertEquals(string(R.string.system_setting), title(settings));
        assertFalse(page(settings) instanceof SuggestFragment);
    }
}
