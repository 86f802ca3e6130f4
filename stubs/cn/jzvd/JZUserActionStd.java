/*
 * Stand-in for cn.jzvd.JZUserActionStd of the app's customised video player (not served by any
 * registry). The hook through which the player reports events: 6 playback completed, 7 full screen
 * entered, 8 full screen left.
 */
package cn.jzvd;

public interface JZUserActionStd {

    void onEvent(int type, Object url, int screen, Object... objects);
}
