/*
 * Drives the home tab of the main screen through Robolectric against served home data, and checks
 * what the user sees and where each click leads. Each test first launches the app and stores the
 * activity in main. home() and every helper after it read that activity, so none of them can run
 * before the launch. genrePage selects a genre tab and waits until that pager page has drawn card
 * titles. started() and videoId read the next activity the app launched and check that it is the
 * video detail screen. The one test that switches the network off switches it back on before it
 * goes on.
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

import android.content.Intent;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sollano.basetools.db.UserInfoResponse;
import com.sollano.retrofitutils.response.HomeDataList;
import com.sollano.uu.AppStartTest;
import com.sollano.uu.CategoryActivity;
import com.sollano.uu.HistoryActivity;
import com.sollano.uu.MainActivity;
import com.sollano.uu.R;
import com.sollano.uu.RecommendListActivity;
import com.sollano.uu.StubScreenTest;
import com.sollano.uu.UserActivity;
import com.sollano.uu.VideoDetailActivity;
import com.sollano.uu.db.UserDBManager;
import com.sollano.uu.tools.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The home tab: genre tabs from the home data, genre pages, their banner and cards, "more" and the buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class HomeFragment1Test extends StubScreenTest {
    /**
     * Assigned by each test from AppStartTest.launch(); stays null until then, and every helper
     * dereferences it.
     */
    private MainActivity main;

    /**
     * Takes the first fragment in the manager's list as the home fragment and looks its view up
     * again on each call rather than caching it.
     */
    private View home() {
        return main.getSupportFragmentManager().getFragments().get(0).getView();
    }

    /** Selects the genre tab and returns its page's list once its cards are drawn. */
    private RecyclerView genrePage(int tab) {
        TabLayout tabs = home().findViewById(R.id.tabLayout);
        // Tabs appear only after the home data has loaded asynchronously, so the wait must come
        // first: selecting earlier would find no tab at this index.
        waitFor(() -> tabs.getTabCount() > tab);
        tabs.getTabAt(tab).select();
        // The view wait below can only end if getItem hands back the page the pager actually
        // shows, because a fragment that was never attached never gets a view.
        Fragment page = ((FragmentStatePagerAdapter) ((ViewPager) home().findViewById(R.id.viewpager)).getAdapter()).getItem(tab);
        // The page loads its sections after it is created, so the test waits for both the view and
        // at least one card title.
        waitFor(() -> page.getView() != null && !texts(page.getView(), R.id.tvItemTitle).isEmpty());
        return page.getView().findViewById(R.id.recycler);
    }

    /**
     * The shadow removes each started intent from its queue, so successive calls return successive
     * launches, and null once none are left.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Fails unless the intent targets VideoDetailActivity; -1 is what comes back when the id extra
     * is missing.
     */
    private static int videoId(Intent intent) {
        assertEquals(VideoDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra(Constants.INSTANCE.getINTENT_KEY_TO_VIDEODETAIL(), -1);
    }

    @Test
    public void homeBuildsGenreTabsAndStoresAdSettingsAfterARetryWhenTheNetworkWasDown() {
        // Going offline before the launch makes the first home request fail, so the loading view
        // ends on its error text and retry button.
        offline(true);
        main = AppStartTest.launch();
        View loading = home().findViewById(R.id.loadingView);
        waitFor(() -> loading.findViewById(R.id.btn_retry).isShown());
        assertEquals("网络链接失败，请您刷新重试！", ((TextView) loading.findViewById(R.id.tv_error)).getText().toString());
        TabLayout tabs = home().findViewById(R.id.tabLayout);
        // No genre tab exists while the home data is missing.
        assertEquals(0, tabs.getTabCount());

        offline(false);
        // With the network back, retry asks for the home data again; the wait below ends when the
        // three genre tabs are built.
        loading.findViewById(R.id.btn_retry).performClick();
        waitFor(() -> tabs.getTabCount() == 3);
        assertFalse(loading.isShown());
        assertEquals("[Series, Movies, Variety]",
                Arrays.asList(tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText()).toString());
        // contains is checked first so that a key that was never written is told apart from a
        // stored false; getInt's default of 0 likewise means 5 must really be stored.
        assertTrue(main.getSharedPreferences("UU_MOBILE", 0).contains("isShowAd"));
        assertFalse(main.getSharedPreferences("UU_MOBILE", 0).getBoolean("isShowAd", true));
        assertEquals(5, main.getSharedPreferences("UU_MOBILE", 0).getInt("duration_ad", 0));
    }

    @Test
    public void genrePagesShowBannerAndLabelledCardsThatOpenTheirVideo() {
        main = AppStartTest.launch();
        RecyclerView series = genrePage(0);
        // the banner holds each section's first video (the current page and the next are made)
        View banner = series.getChildAt(0).findViewById(R.id.banner);
        // Only two banner texts exist at this point because the banner pager has built just its
        // current page and the next one.
        assertEquals(Arrays.asList("Long River", "Spring Letters"), texts(banner, R.id.tv_banner));
        View page = withText(banner, "Spring Letters");
        while (!(page.getParent() instanceof ViewPager)) page = (View) page.getParent();
        page.performClick();
        // The second banner entry opens video 103, while the first card below opens 101.
        assertEquals(103, videoId(started()));
        row(series, R.id.tvItemTitle, "Long River").findViewById(R.id.homeCard).performClick();
        assertEquals(101, videoId(started()));

        // the sections' cards down to the last one, with their labels
        Map<String, List<String>> labels = new HashMap<>();
        List<String> sections = new ArrayList<>();
        // Takes three passes, each reading the rows on screen and then scrolling 300 px, so that
        // sections further down are drawn and collected.
        for (int dy : new int[]{300, 300, 300}) {
            for (int i = 0; i < series.getChildCount(); i++) {
                View card = series.getChildAt(i);
                // Rows without a homeCard are section headers. Their titles are added once each,
                // keeping the order in which they are first seen.
                if (card.findViewById(R.id.homeCard) == null) {
                    texts(card, R.id.tvHomeCategory).stream().filter(t -> !sections.contains(t)).forEach(sections::add);
                    continue;
                }
                // A card's labels are its ivVip text followed by its episode text. put keys them
                // by title, so a card seen on two passes keeps its latest reading.
                List<String> shown = new ArrayList<>(texts(card, R.id.ivVip));
                shown.addAll(texts(card, R.id.tv_episode));
                labels.put(texts(card, R.id.tvItemTitle).get(0), shown);
            }
            series.scrollBy(0, dy);
        }
        assertEquals(Arrays.asList("Popular series", "Romance", "Classics"), sections);
        assertEquals(Arrays.asList("HD", "120 episodes"), labels.get("Long River"));
        assertEquals(Arrays.asList("VIP", "8 episodes"), labels.get("Spring Letters"));
        // This card shows neither a badge nor an episode label, so it maps to an empty list.
        assertEquals(Collections.emptyList(), labels.get("Old Town: The Film"));
        assertEquals(Arrays.asList("HD", "5 episodes"), labels.get("Old Town 05"));

        RecyclerView movies = genrePage(1);
        View coast = row(movies, R.id.tvItemTitle, "Iron Coast");
        // On a movie card the episode slot holds a score instead of an episode count, and it is
        // drawn in the color resource cFF7800.
        assertEquals(Arrays.asList("7.6"), texts(coast, R.id.tv_episode));
        assertEquals(main.getResources().getColor(R.color.cFF7800),
                ((TextView) coast.findViewById(R.id.tv_episode)).getCurrentTextColor());
    }

    @Test
    public void sectionMoreOpensTheCategoryForSeriesAndTheRecommendListAtTheSectionOtherwise() {
        main = AppStartTest.launch();
        RecyclerView series = genrePage(0);
        // On the series genre, the header's "more" view opens CategoryActivity with the section's
        // id and title.
        row(series, R.id.tvHomeCategory, "Romance").findViewById(R.id.tvHomeMore).performClick();
        Intent category = started();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(12, category.getIntExtra("id", -1));
        assertEquals("Romance", category.getStringExtra("title"));

        // the Movies genre's first section, "Coming soon", has no videos and is not shown
        RecyclerView movies = genrePage(1);
        // Here the whole header row is clicked rather than its "more" view.
        row(movies, R.id.tvHomeCategory, "Comedy").performClick();
        Intent recommend = started();
        assertEquals(RecommendListActivity.class.getName(), recommend.getComponent().getClassName());
        assertEquals("Movies", recommend.getStringExtra("title"));
        // pos counts only the sections that are shown. With the empty first section dropped,
        // Action is 0 and Comedy is 1, matching the list read back below.
        assertEquals(1, recommend.getIntExtra("pos", -1));
        assertEquals(2, recommend.getIntExtra("id", -1));
        // the sections travel to the other screen as the system hands them on: through a parcel
        Parcel parcel = Parcel.obtain();
        recommend.writeToParcel(parcel, 0);
        // The parcel is rewound to the start before the intent is read back out of it.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Sets the class loader the extras are unparcelled with, so that HomeDataList entries can
        // be rebuilt from the parcel.
        received.setExtrasClassLoader(HomeDataList.class.getClassLoader());
        ArrayList<HomeDataList> sections = received.getParcelableArrayListExtra("data");
        assertEquals(Arrays.asList("Action", "Comedy"), Arrays.asList(sections.get(0).name, sections.get(1).name));
        assertEquals(22, sections.get(1).id);
        // Builds the recommend list screen from the intent read back out of the parcel, not from
        // the original, so the screen sees what a real handoff delivers.
        RecommendListActivity list = Robolectric.buildActivity(RecommendListActivity.class, received).setup().get();
        ViewPager pager = list.findViewById(R.id.viewpager);
        // The screen moves its pager to pos after it starts, so the test waits until the pager has
        // left page 0.
        waitFor(() -> pager.getCurrentItem() > 0);
        assertEquals("Comedy", ((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(pager.getCurrentItem()).getText());
    }

    @Test
    public void historyButtonAsksToSignInFirstAndSearchButtonTurnsToTheSearchTab() {
        main = AppStartTest.launch();
        // The button exists only once the home fragment's view is built.
        waitFor(() -> home().findViewById(R.id.btn_history) != null);
        home().findViewById(R.id.btn_history).performClick();
        assertEquals(main.getString(R.string.history_login), ShadowToast.getTextOfLatestToast());
        Intent login = started();
        assertEquals(UserActivity.class.getName(), login.getComponent().getClassName());
        // This extra tells the sign-in screen to continue to history once the user is signed in.
        assertEquals(Constants.INSTANCE.getLOGIN_AFTER_TO_HISTORY(),
                login.getIntExtra(Constants.INSTANCE.getINTENT_KEY_TO_AFTER_LOGIN(), -1));

        // With a user record stored, the app treats the user as signed in, so the next click opens
        // history directly.
        UserDBManager.insert(new UserInfoResponse("1", "some-token", "a@example.com", 0, null));
        home().findViewById(R.id.btn_history).performClick();
        assertEquals(HistoryActivity.class.getName(), started().getComponent().getClassName());

        home().findViewById(R.id.btn_search).performClick();
        // The search button switches the main pager to page 2.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
