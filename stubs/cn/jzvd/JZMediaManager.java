/*
 * Stand-in for cn.jzvd.JZMediaManager of the app's customised video player: holds the media engine
 * all players share (only one video plays at a time).
 */
package cn.jzvd;

public class JZMediaManager {

    private static final JZMediaManager INSTANCE = new JZMediaManager();

    public JZExoPlayer jzMediaInterface = new JZExoPlayer();

    public static JZMediaManager instance() {
        return INSTANCE;
    }

    /** The URL the engine has open, or null when nothing is open. */
    public static Object getCurrentUrl() {
        JZDataSource source = INSTANCE.jzMediaInterface.jzDataSource;
        return source == null ? null : source.getCurrentUrl();
    }
}
