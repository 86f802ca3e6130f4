/*
 * Stand-in for cn.jzvd.JzvdMgr of the app's customised video player: remembers the one player that
 * is playing (or was last started and not yet released).
 */
package cn.jzvd;

public class JzvdMgr {

    private static Jzvd currentJzvd;

    public static Jzvd getCurrentJzvd() {
        return currentJzvd;
    }

    static void setCurrentJzvd(Jzvd jzvd) {
        currentJzvd = jzvd;
    }
}
