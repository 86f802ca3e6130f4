/*
 * Drives the full start path under Robolectric on a fixed 360 by 800 dp screen. The stub server is
 * started once for the class, and launch walks the launcher through its delay into MainActivity.
 * The test then waits for the home fragment to fill its genre tabs and section headings from the
 * stub. texts and tabTitles read what is on screen so the test can print and check it.
 */
package com.sollano.uu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollano.StubServerSupport;
import com.sollano.uu.base.BaseApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start as its host runs it: LauncherActivity inside BaseApplication, the splash delay,
 * then MainActivity with the home tab loaded from the stub server. It prints what the main screen
 * shows; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AppStartTest {

    @BeforeClass
    public static void startStub() {
        // Started before any activity is built, because the home tab requests its data once
        // MainActivity is set up.
        StubServerSupport.start();
    }

    /** Starts the app from its launcher, as a user who grants the permissions asked for. */
    public static MainActivity launch() {
        // Granted up front so that no permission request interrupts the launcher.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE");
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launcherIntent).setup().get();
        // Advances the main looper by 2500 ms so the splash delay can elapse. If the launcher has
        // not started MainActivity by then, next is null and the following line fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // MainActivity is built from the launcher's own intent, so it receives whatever the
        // launcher put into it.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Depth-first walk that collects the text of every TextView with the given id, in layout
     * order. An id that matches nothing gives an empty list.
     */
    static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        if (view.getId() == id && view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    static List<String> tabTitles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a tab without text into "null" rather than failing.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    @Test
    public void startsFromLauncherToHomeLoadedFromStub() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        MainActivity main = launch();
        Fragment home = main.getSupportFragmentManager().getFragments().get(0);
        TabLayout genreTabs = home.getView().findViewById(R.id.tabLayout);
        // Home data arrives asynchronously from the stub, so the test polls until genre tabs and
        // at least one section heading exist.
        StubServerSupport.waitFor(() -> genreTabs.getTabCount() > 0
                && !texts(home.getView(), R.id.tvHomeCategory).isEmpty());

        List<String> bottomTabs = texts(main.findViewById(R.id.bottom_tab_layout), R.id.tab_content_text);
        List<String> genres = tabTitles(genreTabs);
        List<String> sections = texts(home.getView(), R.id.tvHomeCategory);
        System.out.println("Bottom tabs: " + bottomTabs);
        System.out.println("Genres: " + genres);
        System.out.println("First genre page sections: " + sections);
        System.out.println("Cards: " + texts(home.getView(), R.id.tvItemTitle));

        // Expects four bottom tabs with home first. "Popular series" is the first section the stub
        // serves for the first genre, the same one ContentApiTest checks.
        assertEquals(4, bottomTabs.size());
        assertEquals(main.getString(R.string.tab_home), bottomTabs.get(0));
        assertTrue(genres.size() > 1);
        assertEquals("Popular series", sections.get(0));
    }
}
