/*
 * Tests the category grid opened from a home section's "more", against the stub server with
 * connectivity switched through UiSupport.offline. The first test pages the grid until an offline
 * fetch leaves the footer in its failed state, then retries it and opens a video's detail. The
 * second covers the error view shown without a category id and after a failed first page.
 */
package com.sollano.uu;

import static com.sollano.StubServerSupport.waitFor;
import static com.sollano.uu.UiSupport.offline;
import static com.sollano.uu.UiSupport.row;
import static com.sollano.uu.UiSupport.texts;
import static com.sollano.uu.UiSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sollano.uu.tools.Constants;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A series section's "more": the section's videos in a two-column grid that pages with a footer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class CategoryActivityTest extends StubScreenTest {

    /** Opens the category as the home page's section "more" does. */
    private static CategoryActivity open(Integer id) {
        // Mirrors the extras the home page sends: a "title", and an "id" only when one is given,
        // so null exercises the missing-id path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class).putExtra("title", "Classics");
        if (id != null) intent.putExtra("id", id);
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    /** Every series card on screen shows its episode label, whatever card its view showed before. */
    private static void assertEpisodeLabels(RecyclerView grid) {
        // Only rows attached to the grid right now are checked, which after scrolling are recycled
        // views.
        for (int i = 0; i < grid.getChildCount(); i++) {
            String title = texts(grid.getChildAt(i), R.id.tvItemTitle).toString();
            // texts returns a list, so a single title renders as "[Old Town 7]"; replaceAll strips
            // the non-digits to 7, and that card must show exactly ["7 episodes"].
            if (title.matches("\\[Old Town \\d+]")) {
                assertEquals(title, Collections.singletonList(Integer.parseInt(title.replaceAll("\\D", "")) + " episodes"),
                        texts(grid.getChildAt(i), R.id.tv_episode));
            }
        }
    }

    @Test
    public void gridPagesWithTheFooterWhoseRetryFetchesAFailedPageAgain() {
        CategoryActivity activity = open(13);
        RecyclerView grid = activity.findViewById(R.id.recyclerCategory);
        waitFor(() -> grid.getChildCount() > 0);
        assertNotNull(withText(activity.findViewById(R.id.toolbar), "Classics"));
        // A full first page of 24 videos plus one footer row.
        assertEquals(24 + 1, grid.getAdapter().getItemCount());
        // a film without a score shows no label
        assertEquals(Collections.emptyList(), texts(row(grid, R.id.tvItemTitle, "Old Town: The Film"), R.id.tv_episode));

        offline(true);
        // Scrolls at most 40 times by 200 pixels while no footer text shows, checking labels after
        // each step so a reused card with a stale label is caught.
        for (int i = 0; i < 40 && texts(grid, R.id.tv_footer).isEmpty(); i++) {
            grid.scrollBy(0, 200);
            assertEpisodeLabels(grid);
            waitFor(() -> true);
        }
        assertEquals(Arrays.asList("加载失败，点击重试"), texts(grid, R.id.tv_footer));

        offline(false);
        withText(grid, "加载失败，点击重试").performClick();
        // After the retry the remaining video joins the 24 and the footer row goes, so the count
        // stays 25.
        waitFor(() -> grid.getAdapter().getItemCount() == 25 && row(grid, R.id.tvItemTitle, "Old Town 25") != null);
        assertEquals(Collections.emptyList(), texts(grid, R.id.tv_footer));
        assertEpisodeLabels(grid);
        row(grid, R.id.tvItemTitle, "Old Town 25").findViewById(R.id.homeCard).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // Tapping the card starts the detail screen with that video's id, 425 for "Old Town 25".
        assertEquals(425, detail.getIntExtra(Constants.INSTANCE.getINTENT_KEY_TO_VIDEODETAIL(), -1));
    }

    @Test
    public void missingIdAndFailedFirstPageShowErrorViews() {
        CategoryActivity noId = open(null);
        View loading = noId.findViewById(R.id.loadingView);
        assertEquals(Arrays.asList(noId.getString(R.string.error_category_failed)), texts(loading, R.id.tv_error));
        loading.findViewById(R.id.btn_retry).performClick();
        // Without an id the retry button closes the screen.
        assertTrue(noId.isFinishing());

        offline(true);
        CategoryActivity activity = open(11);
        View error = activity.findViewById(R.id.loadingView);
        waitFor(() -> texts(error, R.id.tv_error).contains(activity.getString(R.string.error_category_list_failed)));
        offline(false);
        error.findViewById(R.id.btn_retry).performClick();
        RecyclerView grid = activity.findViewById(R.id.recyclerCategory);
        // The stub returns two videos for this category, and an item count of 2 shows that no
        // footer row follows the short page.
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals(Arrays.asList("Long River", "Harbor Lights"), texts(grid, R.id.tvItemTitle));
        assertEquals(2, grid.getAdapter().getItemCount());
    }
}
