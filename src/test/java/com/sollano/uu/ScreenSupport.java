/*
 * Static helpers that drive Robolectric-hosted screens in tests. They register users on the stub
 * server through the app's own register API, click tabs and views by id, type and read text, and
 * inspect the latest toast, dialog and started intent. The dialog helpers walk the dialog's decor
 * view recursively: allTexts collects every TextView's text, which is used for matching and for
 * failure messages, and find returns the first visible TextView whose text equals a label. offline
 * sets JVM-wide proxy properties, and online starts the stub server again.
 */
package com.sollano.uu;

import static com.sollano.StubServerSupport.call;
import static com.sollano.StubServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sollano.basetools.AppInfoUtils;
import com.sollano.basetools.db.UserInfoResponse;
import com.sollano.retrofitutils.api.RegisterApi;
import com.sollano.uu.fragment.MyFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app's screens in tests: taps, typing, dialogs, toasts, and a stub that cannot be reached. */
public final class ScreenSupport {
    private ScreenSupport() {
    }

    /** A new user registered on the stub (not stored in the app). */
    public static UserInfoResponse newUser(String password) {
        // nanoTime makes each name unique, so repeated registrations in one JVM do not collide on
        // the stub.
        String name = "u" + System.nanoTime() + "@mail.example";
        // The channel is read from the application the same way the app reads it when it
        // registers.
        String channel = AppInfoUtils.getChannel(RuntimeEnvironment.getApplication());
        // The response is returned without being stored, so a test that needs a signed-in app must
        // store the user itself.
        return call(UserInfoResponse.class, l -> RegisterApi.INSTANCE.doHttpRegister(name, password, channel, l));
    }

    /** Taps the My tab of the main screen and waits until it is shown. */
    public static MyFragment openMyTab(MainActivity main) {
        // getTabAt(3) is the fourth tab, so the layout must have at least four tabs and that tab a
        // custom view, or this throws a NullPointerException.
        TabLayout tabs = main.findViewById(R.id.bottom_tab_layout);
        ((View) tabs.getTabAt(3).getCustomView().getParent()).performClick();
        // Presence alone is not enough, so the wait also needs the fragment to be resumed and
        // user-visible; the lookup is repeated on every poll because the manager's fragment list
        // changes while it switches tabs.
        waitFor(() -> myFragment(main) != null && myFragment(main).isResumed() && myFragment(main).getUserVisibleHint());
        return myFragment(main);
    }

    /**
     * Scans the activity's fragments and returns the first MyFragment, or null while none is
     * attached.
     */
    private static MyFragment myFragment(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFragment) return (MyFragment) f;
        }
        return null;
    }

    /**
     * Throws a NullPointerException when no view under root has the id.
     */
    public static void tap(View root, int id) {
        root.findViewById(id).performClick();
    }

    /**
     * setText runs the EditText's text watchers, but no key events are sent.
     */
    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static List<String> texts(View view, int id) {
        return AppStartTest.texts(view, id);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity the app started. */
    public static Intent nextStarted() {
        // Robolectric removes the intent it returns from its queue, so each call consumes one
        // started activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void assertStarted(Class<?> activity) {
        Intent next = nextStarted();
        // When nothing was started the expected name is compared against null, so the test fails
        // with an assertion message rather than an exception.
        assertEquals(activity.getName(), next == null ? null : next.getComponent().getClassName());
    }

    /** Waits until the latest dialog shows message and returns it. */
    public static Dialog waitForDialog(String message) {
        // The latest dialog is read again on every poll, so a dialog replaced by a newer one only
        // matches if the newer one shows the message; contains compares whole TextView texts, not
        // substrings.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && allTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message));
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's button that reads label. */
    public static void tapButton(Dialog dialog, String label) {
        // Button extends TextView, so dialog buttons are found by their exact label.
        View button = find(dialog.getWindow().getDecorView(), label);
        // The error lists every text in the dialog, which shows the labels that do exist.
        if (button == null) throw new AssertionError("no button " + label + " in " + allTexts(dialog.getWindow().getDecorView()));
        button.performClick();
    }

    private static View find(View view, String label) {
        // Only the view's own visibility is checked, not its ancestors'. contentEquals compares
        // the characters of the CharSequence, so styled text still matches.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            // Depth-first in child index order, so when labels repeat the first one in that order
            // wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static List<String> allTexts(View view) {
        List<String> found = new ArrayList<>();
        // Unlike find, this includes views of any visibility.
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** Points the app's JVM at a port where nothing listens, so its requests fail; online() undoes it. */
    public static void offline() {
        // System properties are JVM-wide, so these values stay in effect for later code in the
        // same JVM until they are changed.
        System.setProperty("http.proxyPort", "1");
        System.setProperty("https.proxyPort", "1");
    }

    public static void online() {
        com.sollano.StubServerSupport.start();
    }
}
