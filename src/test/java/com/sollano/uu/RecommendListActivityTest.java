/*
 * Tests the tabbed list opened from a home section's "more" outside the series genre, fed the
 * genre's sections fetched from the stub. The first test starts offline and sees the tapped
 * section's tab fail. It then retries, opens a video, pages the "全部" tab to its end, and checks
 * that both pages survive a recreate. The second opens the screen without sections and expects an
 * error dialog whose back button closes it.
 */
package com.sollano.uu;

import static com.sollano.StubServerSupport.call;
import static com.sollano.StubServerSupport.waitFor;
import static com.sollano.uu.UiSupport.offline;
import static com.sollano.uu.UiSupport.row;
import static com.sollano.uu.UiSupport.texts;
import static com.sollano.uu.UiSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sollano.retrofitutils.response.HomeItemResponse;
import com.sollano.uu.tools.Constants;

import java.io.Serializable;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A section's "more" outside the series genre: one tab per section after "全部", opened at the tapped one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RecommendListActivityTest extends StubScreenTest {

    /** The list the tab shows once its first page is drawn. */
    private static RecyclerView tab(RecommendListActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The page is taken from the pager's adapter by index; the helper then waits until its
        // view shows at least one title.
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
        waitFor(() -> page.getView() != null && !texts(page.getView(), R.id.tvItemTitle).isEmpty());
        return page.getView().findViewById(R.id.recycler);
    }

    @Test
    public void opensAtTheTappedSectionAfterARetryAndTheAllTabPages() {
        // Fetches the home data of the Variety genre, id 3, whose sections the intent carries as
        // "data".
        HomeItemResponse variety = call(HomeItemResponse.class, l -> new HomeItemResponse().doHttpGetHomeData(3, l));
        // as the home page's "more" on the second section of the Variety genre (id 3) starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendListActivity.class)
                .putExtra("title", "Variety").putExtra("data", (Serializable) variety.data).putExtra("pos", 1).putExtra("id", 3);
        offline(true);
        ActivityController<RecommendListActivity> controller = Robolectric.buildActivity(RecommendListActivity.class, intent).setup();
        RecommendListActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Tab 0 is "全部", followed by one tab per section in order.
        assertEquals("[全部, Shows, Quiz nights]",
                Arrays.asList(tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText()).toString());
        // "pos" 1 picks the second section, which sits at pager index 2 because "全部" comes first.
        waitFor(() -> pager.getCurrentItem() == 2);
        View quiz = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(2).getView();
        // Offline, that tab's first page fails and its error view shows the list-failed text.
        waitFor(() -> texts(quiz, R.id.tv_error).contains(activity.getString(R.string.error_category_list_failed)));

        offline(false);
        quiz.findViewById(R.id.btn_retry).performClick();
        RecyclerView quizList = tab(activity, 2);
        // A full page of 24 plus the footer row.
        assertEquals(24 + 1, quizList.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Quiz Night 01", "Quiz Night 02"), texts(quizList, R.id.tvItemTitle).subList(0, 2));
        row(quizList, R.id.tvItemTitle, "Quiz Night 02").findViewById(R.id.homeCard).performClick();
        // Tapping "Quiz Night 02" starts the detail screen with id 502.
        assertEquals(502, shadowOf(activity).getNextStartedActivity()
                .getIntExtra(Constants.INSTANCE.getINTENT_KEY_TO_VIDEODETAIL(), -1));

        // "全部" holds every section of the genre: 26 videos, 24 a page, then the footer
        tabs.getTabAt(0).select();
        RecyclerView all = tab(activity, 0);
        // 24 of the genre's 26 videos plus the footer row.
        waitFor(() -> all.getAdapter().getItemCount() == 24 + 1);
        assertEquals("Kitchen Stars", texts(all, R.id.tvItemTitle).get(0));
        LinearLayoutManager layout = (LinearLayoutManager) all.getLayoutManager();
        while (layout.findLastCompletelyVisibleItemPosition() < 24) all.scrollBy(0, 300);
        // the next page's rows take the footer's place without another scroll
        waitFor(() -> row(all, R.id.tvItemTitle, "Quiz Night 25") != null);
        assertEquals(Arrays.asList("Quiz Night 24", "Quiz Night 25"), texts(all, R.id.tvItemTitle).subList(
                texts(all, R.id.tvItemTitle).size() - 2, texts(all, R.id.tvItemTitle).size()));
        // With both pages loaded the count is 26: every video and no footer.
        assertEquals(26, all.getAdapter().getItemCount());

        // recreated, the "全部" tab shows both pages again and offers no page more
        controller.recreate();
        RecommendListActivity again = controller.get();
        // After recreation the pager opens at the tapped section again, so tab 0 is selected anew.
        waitFor(() -> ((ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem() == 2);
        ((TabLayout) again.findViewById(R.id.tabLayout)).getTabAt(0).select();
        // The pager may hold restored pages after recreation, so the list is looked up among the
        // fragment manager's visible fragments.
        waitFor(() -> shownList(again) != null);
        assertEquals(26, shownList(again).getAdapter().getItemCount());
    }

    /** The list of the tab on screen once its adapter is set; the pager may hold restored pages. */
    private static RecyclerView shownList(RecommendListActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A fragment counts only when it is the user-visible page and has a view; its recycler
            // may still be null.
            RecyclerView list = f.getUserVisibleHint() && f.getView() != null ? f.getView().findViewById(R.id.recycler) : null;
            // The adapter check skips a restored list that has not been given its adapter yet.
            if (list != null && list.getAdapter() != null) return list;
        }
        return null;
    }

    @Test
    public void withoutSectionsAnErrorDialogSendsBack() {
        // Only a title is sent; without "data" the screen has no sections to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendListActivity.class).putExtra("title", "Variety");
        RecommendListActivity activity = Robolectric.buildActivity(RecommendListActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(withText(dialog.getWindow().getDecorView(), "数据请求异常，请返回重试!"));
        // The dialog's back button finishes the activity.
        withText(dialog.getWindow().getDecorView(), activity.getString(R.string.btn_back)).performClick();
        assertTrue(activity.isFinishing());
    }
}
