/*
 * A Robolectric test that sends each StatisticUtils report once through the stub server, then
 * polls the stub's record log until every report is seen. A fresh nanoTime-based mark goes into
 * each report, so only this run's requests match. The device report is matched on the device id
 * only, so it is checked by its count rising above a count read beforehand.
 */
package com.calsario;

import static com.sollano.StubServerSupport.recorded;
import static com.sollano.StubServerSupport.waitFor;

import android.app.Application;
import android.os.Build;

import com.calsario.resquest.AlbumEpisodeRequest;
import com.calsario.resquest.DownloadRequest;
import com.calsario.resquest.EventRequest;
import com.calsario.resquest.OfflineRequest;
import com.sollano.StubServerSupport;
import com.sollano.basetools.AppInfoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticUtilsTest {

    @Test
    public void everyReportReachesTheStatisticsService() {
        Application app = StubServerSupport.setUp();
        String deviceId = AppInfoUtils.getDeviceId();
        // Unique per run, so each == 1 check below counts only this run's request.
        String mark = "Album " + System.nanoTime();
        // The stub may already hold device reports with this id from earlier runs, so this is the
        // baseline instead of expecting one.
        int devices = recorded("/service/device", "deviceId=" + deviceId);

        StatisticUtils.doHttpDevices(app);
        StatisticUtils.doHttpPage(app, "home", mark, 1000L, 2000L);
        Map<String, Object> play = new HashMap<>();
        play.put("startTime", 1000L);
        play.put("albumId", 102);
        play.put("albumTitle", mark);
        play.put("albumCategory", 11);
        play.put("episodes", 3);
        play.put("deviceId", deviceId);
        play.put("endTime", 61000L);
        StatisticUtils.doHttpVideo(play);

        EventRequest event = new EventRequest();
        event.deviceId = deviceId;
        event.pageName = StatisticUtils.PAGE_VIDEO_DETAIL;
        event.platform = StatisticUtils.STATISTIC_PLATFORM;
        event.albumId = "7102";
        event.albumName = mark;
        event.sysVersion = Build.VERSION.SDK_INT;
        event.appVersion = AppInfoUtils.getVersionName(app);
        event.appName = AppInfoUtils.getAppName(app);
        StatisticRequest start = new StatisticRequest();
        start.pageEvent = StatisticUtils.EVENT_VIDEO_START;
        start.startTime = 1000L;
        start.endTime = 1800L;
        start.success = 1;
        event.pageEvents = new ArrayList<>();
        event.pageEvents.add(start);
        StatisticUtils.doHttpVideoDuration(event);

        AlbumEpisodeRequest episode = new AlbumEpisodeRequest();
        episode.episode = 2;
        episode.success = 1;
        episode.duration = 30000L;
        DownloadRequest download = new DownloadRequest();
        download.deviceId = deviceId;
        download.platform = StatisticUtils.STATISTIC_PLATFORM;
        download.albumId = "7102";
        download.albumName = mark;
        download.albumEpisodes = new ArrayList<>();
        download.albumEpisodes.add(episode);
        StatisticUtils.doHttpAlbumDownload(download);
        OfflineRequest offline = new OfflineRequest();
        offline.deviceId = deviceId;
        offline.platform = StatisticUtils.STATISTIC_PLATFORM;
        offline.albumId = "7102";
        offline.albumName = mark;
        // The offline report reuses the download's episode list, so its playDurations holds the
        // episode 2 entry.
        offline.playDurations = download.albumEpisodes;
        StatisticUtils.doHttpOfflinePlay(offline);

        // Polls for up to a minute, rereading records.log each time. The albumdownload and
        // offlineplayback checks match exact JSON fragments, so albumName must be serialised right
        // before the episode list.
        waitFor(() -> recorded("/service/device", "deviceId=" + deviceId) > devices
                && recorded("/service/pageaccessduration", "pageEvent=" + mark) == 1
                && recorded("/service/playrecord", "albumTitle=" + mark) == 1
                && recorded("/service/pageeventduration", "\"albumName\":\"" + mark) == 1
                && recorded("/service/albumdownload", "\"albumName\":\"" + mark + "\",\"albumEpisodes\":[{\"episode\":2") == 1
                && recorded("/service/offlineplayback", "\"albumName\":\"" + mark + "\",\"playDurations\":[{") == 1);
    }
}
