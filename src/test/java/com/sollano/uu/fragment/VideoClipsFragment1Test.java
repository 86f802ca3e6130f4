/*
 * Drives the clips tab of the main screen. albumTabs builds MainActivity through a controller,
 * moves the main pager to the clips page and finds the clips fragment's view. It stores
 * controller, main and clips, which every other helper reads, so each test calls it first. album
 * selects an album tab and waits for watch counts. shareLink copies a row's link through the share
 * dialog. assertRows checks every row on screen against the ad-placement rule. scrollToEnd scrolls
 * until the last row is fully visible. The tests cover releasing the player, paging through a
 * failed page and retry, and sharing.
 */
package com.sollano.uu.fragment;

import static com.sollano.StubServerSupport.waitFor;
import static com.sollano.uu.UiSupport.offline;
import static com.sollano.uu.UiSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.jzvd.JZMediaManager;

import com.facebook.FacebookActivity;
import com.sollano.retrofitutils.response.VideoResponse;
import com.facebook.internal.NativeProtocol;
import com.sollano.uu.MainActivity;
import com.sollano.uu.R;
import com.sollano.uu.StubScreenTest;
import com.sollano.uu.adapter.VideoClipsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The clips tab: a tab per clip album, inline players with paging and ad rows, and sharing a clip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class VideoClipsFragment1Test extends StubScreenTest {
    /**
     * Kept so that a test can drive the activity's lifecycle, as the pause in the first test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The clips fragment's view; null until albumTabs finds that fragment.
     */
    private View clips;

    /** The main screen as the launcher starts it, turned to the clips tab once its album tabs are made. */
    private TabLayout albumTabs() {
        // a permission the manifest asks for, which the system grants at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // setup() takes the activity through create, start and resume, as a launch would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Scans every fragment because the clips fragment's place in the list is not fixed.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoClipsFragment1) clips = f.getView();
        }
        TabLayout tabs = clips.findViewById(R.id.tabLayout);
        // The three album tabs are built only after the album data arrives.
        waitFor(() -> tabs.getTabCount() == 3);
        return tabs;
    }

    /** The album page's list once its first videos are drawn. */
    private RecyclerView album(TabLayout tabs, int index) {
        tabs.getTabAt(index).select();
        // As on the home tab, the wait below only ends if getItem returns the page the pager
        // displays, since an unattached fragment has no view.
        Fragment page = ((FragmentPagerAdapter) ((ViewPager) clips.findViewById(R.id.viewpager)).getAdapter()).getItem(index);
        waitFor(() -> page.getView() != null && !texts(page.getView(), R.id.tv_watch).isEmpty());
        return page.getView().findViewById(R.id.recycler);
    }

    /** Copies the row's share link, as its share button and the dialog's "copy" do. */
    private String shareLink(View row) {
        row.findViewById(R.id.btn_share_clip).performClick();
        // The latest dialog is the one the share click just opened; "copy" puts the link on the
        // clipboard, and the test reads back its first item.
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_copy).performClick();
        return ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Each row on screen: an ad at every 10th place, the footer last, else the video of the place less the ads before it. */
    private void assertRows(RecyclerView list) {
        // Works only on rows currently laid out. shareLink opens a dialog for each video row, so
        // every call leaves a toast and a clipboard entry behind.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int place = list.getChildAdapterPosition(row);
            if (row.findViewById(R.id.tv_footer) != null) {
                // A footer row must sit at the last adapter position.
                assertEquals("footer", list.getAdapter().getItemCount() - 1, place);
            } else if (place > 0 && place % 10 == 0) {
                assertNotNull("ad at " + place, row.findViewById(R.id.ad_root_banner));
            } else {
                // The watch label must be a number with at most one decimal, followed by " K " and
                // the fixed text.
                assertTrue(place + " " + texts(row, R.id.tv_watch), texts(row, R.id.tv_watch).get(0).matches("\\d+(\\.\\d)? K 观看"));
                assertTrue("video at " + place, shareLink(row).contains("&index=" + (place - place / 10) + "&"));
            }
        }
    }

    private static void scrollToEnd(RecyclerView list) {
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        while (layout.findLastCompletelyVisibleItemPosition() < list.getAdapter().getItemCount() - 1) list.scrollBy(0, 400);
    }

    @Test
    public void albumTabsHoldInlinePlayersReleasedWhenScrolledAwayHiddenOrPaused() {
        TabLayout tabs = albumTabs();
        assertEquals("Trailers", tabs.getTabAt(0).getText());
        assertEquals("Highlights", tabs.getTabAt(2).getText());
        RecyclerView trailers = album(tabs, 0);
        // Counts follow the ad rule: the videos plus one ad at each 10th place.
        assertEquals(14 + 1, trailers.getAdapter().getItemCount());

        // Clicking the first row's player starts playback, which sets the current URL in
        // JZMediaManager.
        trailers.getChildAt(0).findViewById(R.id.videoplayer).performClick();
        waitFor(() -> JZMediaManager.getCurrentUrl() != null);
        // Scrolling to the end carries the playing row off screen, which must release the player,
        // so the URL is null afterwards.
        scrollToEnd(trailers);
        assertRows(trailers);
        assertNull(JZMediaManager.getCurrentUrl());

        trailers.getChildAt(0).findViewById(R.id.videoplayer).performClick();
        waitFor(() -> JZMediaManager.getCurrentUrl() != null);
        // Selecting another album tab must release the player that is running on the page being
        // left.
        RecyclerView behind = album(tabs, 1);
        assertNull(JZMediaManager.getCurrentUrl());

        behind.getChildAt(0).findViewById(R.id.videoplayer).performClick();
        waitFor(() -> JZMediaManager.getCurrentUrl() != null);
        // Pausing the activity through the controller must also release playback.
        controller.pause();
        assertNull(JZMediaManager.getCurrentUrl());
    }

    @Test
    public void albumPagesFollowTheNextLinkPastAFailedPageWithAdRowsBetween() {
        RecyclerView highlights = album(albumTabs(), 2);
        // 15 videos plus the ad at place 10 fill places 0 to 15, and the footer sits at place 16.
        assertEquals(15 + 1 + 1, highlights.getAdapter().getItemCount());
        // what the list is told: each page's rows (videos and ads) inserted at the footer's place, then the footer removed
        List<String> told = new ArrayList<>();
        // Registered after the first page, so only later changes are recorded.
        highlights.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { told.add("all"); }
            @Override public void onItemRangeChanged(int start, int count) { told.add("changed " + start); }
            @Override public void onItemRangeInserted(int start, int count) { told.add("inserted " + start + "+" + count); }
            @Override public void onItemRangeRemoved(int start, int count) { told.add("removed " + start); }
        });
        // With the network off, scrolling to the footer asks for the next page, and that request
        // fails.
        offline(true);
        scrollToEnd(highlights);
        // The loading view is a sibling of the list, found through the list's parent.
        View state = ((View) highlights.getParent()).findViewById(R.id.loadingView);
        waitFor(() -> texts(state, R.id.tv_error).contains(main.getString(R.string.error_category_list_failed)));

        offline(false);
        state.findViewById(R.id.btn_retry).performClick();
        waitFor(() -> !state.isShown());
        // The second page brings the total to 30 videos; with ads at 10, 20 and 30 they fill
        // places 0 to 32, and the footer sits at 33.
        assertEquals(30 + 3 + 1, highlights.getAdapter().getItemCount());
        // the new rows take the footer's place (16) without another scroll
        LinearLayoutManager layout = (LinearLayoutManager) highlights.getLayoutManager();
        // Position 16 is the first new row; the wait checks that it is laid out where the footer
        // was.
        waitFor(() -> layout.findViewByPosition(16) != null);
        assertRows(highlights);
        scrollToEnd(highlights);
        // The third page adds 2 videos at 33 and 34 and no further ad; the footer is then removed,
        // leaving 32 + 3 rows.
        waitFor(() -> highlights.getAdapter().getItemCount() == 32 + 3);
        waitFor(() -> layout.findViewByPosition(33) != null);
        assertRows(highlights);
        // 17 rows (15 videos and the ads at 20 and 30) are inserted at 16; 2 more are inserted at
        // 33; and the footer, which had moved to 35, is removed.
        assertEquals(Arrays.asList("inserted 16+17", "inserted 33+2", "removed 35"), told.subList(told.size() - 3, told.size()));

        // 29 videos take ads at places 10, 20 and 30; the last video is at 31
        VideoClipsAdapter clips = new VideoClipsAdapter(main, new ArrayList<>(Collections.nCopies(29, new VideoResponse())));
        assertEquals(29 + 3, clips.getItemCount());
        // Place 31 has view type 0, the type of the video rows.
        assertEquals(0, clips.getItemViewType(31));
    }

    @Test
    public void shareCopiesTheClipLinkOrSharesItOnFacebookThroughTheMainCallbackManager() {
        RecyclerView trailers = album(albumTabs(), 0);
        // Row 1 is video 1, so its link carries index=1.
        String link = shareLink(trailers.getChildAt(1));
        assertTrue(link, link.startsWith("http://share.example/#/short?id=9001&index=1&token="));
        assertEquals("已复制到粘贴板！", ShadowToast.getTextOfLatestToast());

        trailers.getChildAt(2).findViewById(R.id.btn_share_clip).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_facebook).performClick();
        // The share opens FacebookActivity for a result, which is read from main's shadow.
        ShadowActivity.IntentForResult share = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), share.intent.getComponent().getClassName());
        Bundle posted = new Bundle();
        posted.putString("postId", "1");
        // Feeds the activity a result carrying a post id. The success toast can only appear if
        // main's result handling passes this result on to the share callback.
        shadowOf(main).receiveResult(share.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(share.intent, posted, null));
        assertEquals("分享成功!", ShadowToast.getTextOfLatestToast());
    }
}
