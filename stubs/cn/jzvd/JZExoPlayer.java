/*
 * Stand-in for cn.jzvd.JZExoPlayer, the app's ExoPlayer-backed media engine for its customised
 * video player (not served by any registry). Decoding is a device's work and is not done here: the
 * engine checks that the source can be opened and runs a clock for the position over a nominal
 * duration.
 */
package cn.jzvd;

import android.os.SystemClock;

import java.io.File;

public class JZExoPlayer {

    /** Length given to every video, as no stream is read to learn the real one. */
    static final long NOMINAL_DURATION = 5 * 60 * 1000L;

    JZDataSource jzDataSource;
    private long duration;
    private long position;
    private long startedAt = -1;   // clock time of the last start while playing, else -1

    /** False when there is no URL or a local file is missing. */
    boolean open(JZDataSource source) {
        release();
        Object url = source == null ? null : source.getCurrentUrl();
        String path = url == null ? "" : url.toString();
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        } else if (path.contains("://")) {
            path = null;
        }
        if (path != null && (path.isEmpty() || !new File(path).isFile())) {
            return false;
        }
        jzDataSource = source;
        duration = NOMINAL_DURATION;
        return true;
    }

    void start() {
        if (startedAt < 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    void pause() {
        position = getCurrentPosition();
        startedAt = -1;
    }

    public boolean isPlaying() {
        return startedAt >= 0;
    }

    void seekTo(long time) {
        position = Math.max(0, Math.min(time, duration));
        if (startedAt >= 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    long getCurrentPosition() {
        long played = startedAt < 0 ? 0 : SystemClock.uptimeMillis() - startedAt;
        return Math.min(duration, position + played);
    }

    long getDuration() {
        return duration;
    }

    void release() {
        jzDataSource = null;
        duration = 0;
        position = 0;
        startedAt = -1;
    }
}
