/*
 * Drives the in-app upgrade against the stub server, with Robolectric's shadow DownloadManager in
 * place of the system download. Each test builds a fresh SettingActivity, taps its upgrade row and
 * confirms the changelog dialog. The app's queued download id is then read back from default
 * shared preferences under "uu_download_apk". The first test plays the system's part: it fetches
 * the file into the requested destination and broadcasts completion, after which the app must
 * start a package install through its file provider. The second checks the latest-version toast
 * and the offline tap, and that a failed or removed download is queued anew rather than reused.
 */
package com.sollano.uu;

import static com.sollano.StubServerSupport.call;
import static com.sollano.StubServerSupport.waitFor;
import static com.sollano.uu.ScreenSupport.nextStarted;
import static com.sollano.uu.ScreenSupport.offline;
import static com.sollano.uu.ScreenSupport.online;
import static com.sollano.uu.ScreenSupport.tap;
import static com.sollano.uu.ScreenSupport.tapButton;
import static com.sollano.uu.ScreenSupport.text;
import static com.sollano.uu.ScreenSupport.toast;
import static com.sollano.uu.ScreenSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;

import com.sollano.StubServerSupport;
import com.sollano.retrofitutils.response.UpgradeResponse;
import com.sollano.uu.mvp.presenter.UpgradePresenter;
import com.sollano.uu.tools.Constants;
import com.sollano.uu.tools.SPHelper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The upgrade: checked at the app's start, offered in SettingActivity, fetched by the system, then installed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AppUpgradeTest {
    /** The stub's changelog, one item a line. */
    private static final String CHANGELOG = "Faster start；\nnew download list；\nfixed subtitles.";
    /**
     * The application returned by the stub setup, used for resources, preferences and broadcasts.
     */
    private Application app;
    /**
     * Shadow of the app's DownloadManager; it records each enqueued request so tests can count and
     * inspect them.
     */
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() {
        app = StubServerSupport.setUp();
        // Extracted once per test from the app's own download service, so it sees the same
        // requests the app enqueues.
        downloads = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private View settings() {
        // Each call builds a new activity, so a screen built after a server change shows the
        // newest stored state.
        return Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.settingFragmentLayout);
    }

    /** Taps the upgrade row, then the upgrade button of the changelog dialog; returns the queued download's id. */
    private long upgrade(View settings) {
        tap(settings, R.id.viewUpgrade);
        tapButton(waitForDialog(CHANGELOG), app.getString(R.string.btn_upgrade1));
        // Returns -1 when no download id was stored; two calls returning the same id show the app
        // reused its queued download.
        return PreferenceManager.getDefaultSharedPreferences(app).getLong("uu_download_apk", -1);
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        // Unwraps the request the shadow kept for the id, so its URI, title, destination and
        // status can be read and set.
        return Shadow.extract(downloads.getRequest(id));
    }

    private void downloadComplete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Broadcasts are delivered on the main looper, so idling it runs the app's completion
        // receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void upgradeFoundAtStartIsOfferedInSettingsQueuedOnceAndInstalledWhenDownloaded() throws Exception {
        AppStartTest.launch();
        // Waits until the start-up check has stored the stub's server version 200, which turns the
        // settings row to the upgrade-needed text.
        waitFor(() -> new SPHelper(app).getInt(Constants.INSTANCE.getSHARE_KEY_SERVER_VERSION()) == 200);
        View settings = settings();
        assertEquals(app.getString(R.string.setting_upgrade_need), text(settings, R.id.tvUpgrade));
        assertEquals(app.getString(R.string.setting_title_version), text(settings, R.id.tvVersion));

        long id = upgrade(settings);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = request(id);
        assertEquals("http://files.streaming.example/apk/uu-2.0.0.apk", request.getUri().toString());
        assertEquals(app.getString(R.string.upgradeing), request.getTitle().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        // A second upgrade while the first request is still pending must hand back the same id and
        // enqueue nothing new.
        assertEquals(id, upgrade(settings));
        assertEquals(1, downloads.getRequestCount());

        // the system fetches the file into the destination the app asked for, then reports it done
        File apk = new File(request.getDestination().getPath());
        // The shadow downloads nothing, so the test creates the destination folder and copies the
        // stub's file there itself.
        apk.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Sizes equal to the file's length and the success status are set before the broadcast, so
        // the download reads as finished and complete.
        request.setTotalSize(apk.length());
        request.setBytesSoFar(apk.length());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        downloadComplete(id);

        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is handed over as a content URI of the app's own file provider, with read
        // permission granted to the installer.
        assertEquals(app.getPackageName() + ".fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying that URI through the resolver checks that the provider serves the downloaded
        // file: its display name and a size equal to the copied file's length.
        try (Cursor served = app.getContentResolver().query(install.getData(), null, null, null, null)) {
            served.moveToFirst();
            assertEquals("UUVideo.apk", served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void upgradeRowSaysLatestUntilANewerVersionIsKnownAndQueuesAgainAfterAFailedOrCancelledDownload() {
        View settings = settings();
        tap(settings, R.id.viewUpgrade);
        // No upgrade check has run in this test yet, so the row has no newer version to offer and
        // only toasts.
        assertEquals(app.getString(R.string.http_last_app_version), toast());

        // Runs the upgrade request against the stub so the newer version becomes known; the
        // settings screen is then built again to read it.
        call(UpgradeResponse.class, l -> new UpgradePresenter(app).doHttpUpgrade(l));
        settings = settings();
        offline();
        tap(settings, R.id.viewUpgrade);
        // Tapping the row offline gives a second toast, still the latest-version text, rather than
        // opening the changelog dialog.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.http_last_app_version), toast());
        online();

        long failed = upgrade(settings);
        // Marking the first request failed makes the next tap enqueue a new request rather than
        // return the stored id.
        request(failed).setStatus(DownloadManager.STATUS_FAILED);
        long again = upgrade(settings);
        assertNotEquals(failed, again);
        assertEquals(2, downloads.getRequestCount());
        // A completion broadcast for the failed id must start no install.
        downloadComplete(failed);
        assertNull(nextStarted());

        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(again);
        long third = upgrade(settings);
        assertNotEquals(again, third);
        assertEquals("http://files.streaming.example/apk/uu-2.0.0.apk", request(third).getUri().toString());
    }
}
