/*
 * Tests of the search tab in MainActivity against the stub server. searchTab launches the app,
 * turns the pager to page 2 and returns the DiscoveryFragment's view. The tests cover hot titles
 * with their rank badges, the search-key history kept by HistorySearchKeyDBManager, search as you
 * type with a paged result list, and the empty and failed states. Each pick is read back from the
 * album-id extra of the next started activity.
 */
package com.sollano.uu.fragment;

import static com.sollano.StubServerSupport.waitFor;
import static com.sollano.uu.UiSupport.offline;
import static com.sollano.uu.UiSupport.row;
import static com.sollano.uu.UiSupport.texts;
import static com.sollano.uu.UiSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollano.uu.AppStartTest;
import com.sollano.uu.MainActivity;
import com.sollano.uu.R;
import com.sollano.uu.StubScreenTest;
import com.sollano.uu.db.HistorySearchKeyDBManager;
import com.sollano.uu.tools.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The search tab: hot titles, the search-key history, search as you type, and picking a hit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DiscoveryFragmentTest extends StubScreenTest {
    /**
     * Kept in fields so a test can turn the pager away and back to refresh the tab.
     */
    private MainActivity main;
    private ViewPager tabs;

    /** Starts the app and turns to the search tab, as the home page's search button does. */
    private View searchTab() {
        main = AppStartTest.launch();
        tabs = main.findViewById(R.id.viewPager);
        // The fragment is found only once the manager holds it, so the loop below is reached after
        // the wait.
        tabs.setCurrentItem(2);
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DiscoveryFragment));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiscoveryFragment) return f.getView();
        }
        // Reached only if the fragment is gone again between the wait and the loop.
        throw new AssertionError();
    }

    private static int pickedVideo() {
        // getNextStartedActivity takes the started intents in order, so each call reads one pick;
        // -1 means the extra is missing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getIntExtra(Constants.INSTANCE.getINTENT_KEY_TO_VIDEODETAIL(), -1);
    }

    private static List<String> historyKeys(View tab) {
        List<String> keys = new ArrayList<>();
        ViewGroup list = tab.findViewById(R.id.historyRecyclerView);
        // Button texts in child order, which is newest first; an absent list gives an empty
        // result.
        for (int i = 0; list != null && i < list.getChildCount(); i++) keys.add(((Button) list.getChildAt(i)).getText().toString());
        return keys;
    }

    private static void type(EditText field, String text) {
        // Appends one character at a time so the field's text listener sees each keystroke, unlike
        // the single setText used later.
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    @Test
    public void hotTitlesAndPickedKeysOpenTheVideoAndTheHistoryClearsAfterConfirming() {
        View tab = searchTab();
        // Four hot titles with ranks 1 to 4, and each rank's badge uses the colour at the same
        // index of badges.
        waitFor(() -> texts(tab, R.id.tv_hot_search).size() == 4);
        assertEquals(Arrays.asList("Long River", "Harbor Lights", "Iron Coast", "Lucky Day"), texts(tab, R.id.tv_hot_search));
        assertEquals(Arrays.asList("1", "2", "3", "4"), texts(tab, R.id.tv_hot_search_index));
        int[] badges = {R.color.cD0021B, R.color.cFF7800, R.color.cEECF37, R.color.cE0E0E0};
        RecyclerView hot = tab.findViewById(R.id.hotRecyclerView);
        for (int i = 0; i < 4; i++) {
            assertEquals(main.getResources().getColor(badges[i]),
                    ((ColorDrawable) hot.getChildAt(i).findViewById(R.id.tv_hot_search_index).getBackground()).getColor());
        }
        assertEquals(Arrays.asList(), historyKeys(tab));

        // Picking a hot title opens its video and saves the title as a search key.
        row(hot, R.id.tv_hot_search, "Iron Coast").performClick();
        assertEquals(201, pickedVideo());
        row(hot, R.id.tv_hot_search, "Long River").performClick();
        assertEquals(101, pickedVideo());
        // back on the tab, the picked titles are the history, newest first
        tabs.setCurrentItem(1);
        tabs.setCurrentItem(2);
        waitFor(() -> historyKeys(tab).size() == 2);
        assertEquals(Arrays.asList("Long River", "Iron Coast"), historyKeys(tab));
        withText(tab.findViewById(R.id.historyRecyclerView), "Iron Coast").performClick();
        assertEquals(201, pickedVideo());

        // Clearing asks first. Cancel keeps both keys; confirm empties the store and the history
        // layout.
        tab.findViewById(R.id.btn_history_clear).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(withText(ask.getWindow().getDecorView(), "您确定要删除历史记录吗？").isShown());
        withText(ask.getWindow().getDecorView(), main.getString(R.string.btn_cancel)).performClick();
        assertEquals(2, HistorySearchKeyDBManager.queryAll().size());
        tab.findViewById(R.id.btn_history_clear).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.btn_confirm)).performClick();
        assertTrue(HistorySearchKeyDBManager.queryAll().isEmpty());
        assertEquals(0, ((ViewGroup) tab.findViewById(R.id.layout_history_search)).getChildCount());
    }

    @Test
    public void typedKeySearchesAfterThePauseHighlightsMatchesPagesAndSavesThePickedHit() {
        View tab = searchTab();
        EditText field = tab.findViewById(R.id.etSearch);
        type(field, "Old Town");
        RecyclerView results = tab.findViewById(R.id.recyclerSearch);
        // Results appear only after the typing pauses: 20 rows plus one footer item.
        waitFor(() -> results.isShown() && results.getChildCount() > 0);
        assertTrue(tab.findViewById(R.id.layout_search_result).isShown());
        assertEquals(20 + 1, results.getAdapter().getItemCount());
        TextView film = (TextView) row(results, R.id.btn_search_result, "Old Town: The Film").findViewById(R.id.btn_search_result);
        Spanned name = (Spanned) film.getText();
        // The first colour span covers exactly the typed key inside the title and uses c0BBF06.
        ForegroundColorSpan mark = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        assertEquals("Old Town", name.subSequence(name.getSpanStart(mark), name.getSpanEnd(mark)).toString());
        assertEquals(main.getResources().getColor(R.color.c0BBF06), mark.getForegroundColor());

        LinearLayoutManager layout = (LinearLayoutManager) results.getLayoutManager();
        while (layout.findLastCompletelyVisibleItemPosition() < 20) results.scrollBy(0, 300);
        // the next page's rows take the footer's place without another scroll
        waitFor(() -> row(results, R.id.btn_search_result, "Old Town 21") != null);
        assertEquals(25, results.getAdapter().getItemCount());
        results.scrollBy(0, 300);
        // Picking a hit opens video 425 and saves its title as the newest key.
        row(results, R.id.btn_search_result, "Old Town 25").findViewById(R.id.btn_search_result).performClick();
        assertEquals(425, pickedVideo());
        assertEquals("Old Town 25", HistorySearchKeyDBManager.queryAll().get(0).title);

        // Cancel clears the field and hides the result layout.
        tab.findViewById(R.id.btn_cancel).performClick();
        assertEquals("", field.getText().toString());
        assertFalse(tab.findViewById(R.id.layout_search_result).isShown());
    }

    @Test
    public void keyWithoutHitsShowsTheEmptyStateAndAFailedSearchItsRetry() {
        View tab = searchTab();
        EditText field = tab.findViewById(R.id.etSearch);
        View state = tab.findViewById(R.id.loadingView);
        type(field, "no such title");
        // A key with no hits shows the empty message without a retry button.
        waitFor(() -> texts(state, R.id.tv_error).contains(main.getString(R.string.error_search_empty)));
        assertFalse(state.findViewById(R.id.btn_retry).isShown());

        // Offline, the new key fails and shows the failure message. Retry, pressed once back
        // online, reruns that search and lists the Quiz results.
        offline(true);
        field.setText("Quiz");
        waitFor(() -> texts(state, R.id.tv_error).contains(main.getString(R.string.error_search_failed)));
        offline(false);
        state.findViewById(R.id.btn_retry).performClick();
        RecyclerView results = tab.findViewById(R.id.recyclerSearch);
        waitFor(() -> results.isShown() && results.getChildCount() > 0);
        assertEquals(Arrays.asList("Quiz Night 01", "Quiz Night 02"), texts(results, R.id.btn_search_result).subList(0, 2));
    }
}
