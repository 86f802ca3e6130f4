/*
 * Stand-in for cn.jzvd.Jzvd, the base view of the app's customised video player (no served version
 * has the members the app calls). Playback is a device's work and is not done here: a started
 * player goes preparing -> playing, reports position and duration from the JZExoPlayer clock,
 * completes when the clock reaches the end and calls the app's listeners on the way.
 */
package cn.jzvd;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class Jzvd extends FrameLayout {

    public static final int SCREEN_WINDOW_NORMAL = 0;
    public static final int SCREEN_WINDOW_FULLSCREEN = 2;

    static final int STATE_NORMAL = 0;
    static final int STATE_PREPARING = 1;
    static final int STATE_PLAYING = 3;
    static final int STATE_PAUSE = 5;
    static final int STATE_AUTO_COMPLETE = 6;
    static final int STATE_ERROR = 7;

    private static final int EVENT_AUTO_COMPLETE = 6;
    private static final int EVENT_ENTER_FULLSCREEN = 7;
    private static final int EVENT_QUIT_FULLSCREEN = 8;

    private static final long PREPARE_TIME = 300;
    private static final long PROGRESS_TIME = 500;

    /** The player lives in full screen only: leaving full screen closes it. */
    public static boolean IS_ONLY_FULL_SCRENN = false;
    /** Set by the app; this stand-in never asks about mobile data. */
    public static boolean WIFI_TIP_DIALOG_SHOWED = false;

    private static JZUserActionStd jzUserAction;
    private static boolean pausedByActivity;

    public JZDataSource jzDataSource;
    public int currentScreen = SCREEN_WINDOW_NORMAL;
    /** Position (ms) to start from at the next start; used once. */
    public long seekToInAdvance;
    int currentState = STATE_NORMAL;

    private boolean prepared;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable onPrepared = this::onPrepared;
    private final Runnable onProgress = this::onProgress;

    public Jzvd(Context context) {
        this(context, null);
    }

    public Jzvd(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A tap starts the video, or pauses and resumes it.
        setOnClickListener(v -> {
            if (currentState == STATE_PLAYING || currentState == STATE_PREPARING) {
                pause();
            } else if (currentState == STATE_PAUSE) {
                resume();
            } else {
                startVideo();
            }
        });
    }

    /** An engine in use is kept until its player is released. */
    public static void setMediaInterface(JZExoPlayer mediaInterface) {
        if (JzvdMgr.getCurrentJzvd() == null) {
            JZMediaManager.instance().jzMediaInterface = mediaInterface;
        }
    }

    public static void setJzUserAction(JZUserActionStd action) {
        jzUserAction = action;
    }

    public static void releaseAllVideos() {
        Jzvd current = JzvdMgr.getCurrentJzvd();
        if (current != null) {
            current.reset();
        }
    }

    /** True when a player in full screen took the back press. */
    public static boolean backPress() {
        Jzvd current = JzvdMgr.getCurrentJzvd();
        if (current == null || current.currentScreen != SCREEN_WINDOW_FULLSCREEN) {
            return false;
        }
        current.currentScreen = SCREEN_WINDOW_NORMAL;
        onEvent(EVENT_QUIT_FULLSCREEN, current);
        if (IS_ONLY_FULL_SCRENN) {
            current.reset();
            if (current.getParent() instanceof ViewGroup) {
                ((ViewGroup) current.getParent()).removeView(current);
            }
        }
        return true;
    }

    public static void goOnPlayOnPause() {
        Jzvd current = JzvdMgr.getCurrentJzvd();
        pausedByActivity = current != null
                && (current.currentState == STATE_PLAYING || current.currentState == STATE_PREPARING);
        if (pausedByActivity) {
            current.pause();
        }
    }

    /** Resumes only what goOnPlayOnPause paused. */
    public static void goOnPlayOnResume() {
        Jzvd current = JzvdMgr.getCurrentJzvd();
        if (pausedByActivity && current != null && current.currentState == STATE_PAUSE) {
            current.resume();
        }
        pausedByActivity = false;
    }

    /** Opens a full-screen player of the given class over the activity's content and starts it. */
    public static void startFullscreen(Context context, Class<? extends Jzvd> cls, String url, String title) {
        Jzvd player;
        try {
            player = cls.getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        content.addView(player, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        player.setUp(url, title, SCREEN_WINDOW_NORMAL);
        player.startVideo();
        player.startWindowFullscreen();
    }

    public void setUp(String url, String title, int screen) {
        setUp(new JZDataSource(url, title), screen);
    }

    public void setUp(JZDataSource dataSource, int screen) {
        if (JzvdMgr.getCurrentJzvd() == this) {
            reset();
        }
        jzDataSource = dataSource;
        currentScreen = screen;
        setState(STATE_NORMAL);
    }

    /** Stops whichever player was playing and prepares this one. */
    public void startVideo() {
        Jzvd current = JzvdMgr.getCurrentJzvd();
        if (current != null) {
            current.reset();
        }
        JzvdMgr.setCurrentJzvd(this);
        prepared = false;
        setState(STATE_PREPARING);
        onInfo(1, 2);
        handler.postDelayed(onPrepared, PREPARE_TIME);
    }

    public void startWindowFullscreen() {
        currentScreen = SCREEN_WINDOW_FULLSCREEN;
        onEvent(EVENT_ENTER_FULLSCREEN, this);
    }

    /** Position (ms) while playing or paused, the end once completed, else 0. */
    public long getCurrentPositionWhenPlaying() {
        if (currentState != STATE_PLAYING && currentState != STATE_PAUSE && currentState != STATE_AUTO_COMPLETE) {
            return 0;
        }
        return engine().getCurrentPosition();
    }

    /** Duration (ms) of the open video, 0 when none is open. */
    public long getDuration() {
        return engine().getDuration();
    }

    // Hooks for the standard player.
    void onStateChanged() {
    }

    void onInfo(int what, int extra) {
    }

    void onError() {
    }

    void onComplete() {
    }

    private static JZExoPlayer engine() {
        return JZMediaManager.instance().jzMediaInterface;
    }

    private static void onEvent(int type, Jzvd player) {
        if (jzUserAction != null) {
            Object url = player.jzDataSource == null ? null : player.jzDataSource.getCurrentUrl();
            jzUserAction.onEvent(type, url, player.currentScreen);
        }
    }

    private void setState(int state) {
        currentState = state;
        onStateChanged();
    }

    private void onPrepared() {
        if (!engine().open(jzDataSource)) {
            setState(STATE_ERROR);
            onError();
            return;
        }
        prepared = true;
        engine().seekTo(seekToInAdvance);
        seekToInAdvance = 0;
        onInfo(0, 3);
        resume();
    }

    private void onProgress() {
        if (engine().getCurrentPosition() < engine().getDuration()) {
            handler.postDelayed(onProgress, PROGRESS_TIME);
            return;
        }
        engine().pause();
        setState(STATE_AUTO_COMPLETE);
        onComplete();
        onEvent(EVENT_AUTO_COMPLETE, this);
    }

    private void pause() {
        handler.removeCallbacks(onPrepared);
        handler.removeCallbacks(onProgress);
        engine().pause();
        setState(STATE_PAUSE);
    }

    private void resume() {
        if (!prepared) {
            startVideo();
            return;
        }
        engine().start();
        setState(STATE_PLAYING);
        handler.postDelayed(onProgress, PROGRESS_TIME);
    }

    private void reset() {
        handler.removeCallbacks(onPrepared);
        handler.removeCallbacks(onProgress);
        if (JzvdMgr.getCurrentJzvd() == this) {
            engine().release();
            JzvdMgr.setCurrentJzvd(null);
        }
        prepared = false;
        setState(STATE_NORMAL);
    }
}
