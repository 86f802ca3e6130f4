/*
 * Calls the catalogue, search, video-host, feedback and upgrade APIs against the stub server and
 * checks the data the screens show, including paging and HTTP error codes. Most calls go through
 * StubServerSupport.call, which passes a listener to the API method and returns the response.
 * failure returns the error instead, cast here to retrofit2.HttpException to read its code. Tests
 * often feed one response into the next call, such as the genre id from home into the genre page,
 * or the host id and token from detail into the album and movie requests. A change in an early
 * response therefore breaks the later steps.
 */
package com.sollano.retrofitutils.api;

import static com.sollano.StubServerSupport.call;
import static com.sollano.StubServerSupport.failure;
import static com.sollano.StubServerSupport.recorded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sollano.StubServerSupport;
import com.sollano.basetools.AppInfoUtils;
import com.sollano.retrofitutils.RetrofitUtilsJava;
import com.sollano.retrofitutils.response.CategoryListResponse;
import com.sollano.retrofitutils.response.HlsVideoInfo;
import com.sollano.retrofitutils.response.HomeItemResponse;
import com.sollano.retrofitutils.response.HomeResponse;
import com.sollano.retrofitutils.response.HotSearchListResponse;
import com.sollano.retrofitutils.response.RecommendResponse;
import com.sollano.retrofitutils.response.SearchListResponse;
import com.sollano.retrofitutils.response.SuggestResponse;
import com.sollano.retrofitutils.response.UpgradeResponse;
import com.sollano.retrofitutils.response.VideoClipResponse;
import com.sollano.retrofitutils.response.VideoFile;
import com.sollano.retrofitutils.response.VideoInfoResponse;
import com.sollano.retrofitutils.response.VideoList;
import com.sollano.retrofitutils.response.VideoResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.HttpException;

/** The catalogue, video API, feedback and upgrade calls, made as the app's screens make them. */
@RunWith(RobolectricTestRunner.class)
public class ContentApiTest {
    /**
     * Returned by StubServerSupport.setUp. Only the feedback test uses it, to read the channel.
     */
    private Application app;

    @Before
    public void setUp() {
        app = StubServerSupport.setUp();
    }

    /**
     * Catalogue lookup by id. Its vimeo_id and vimeo_token are what the video-host calls below
     * need.
     */
    private static VideoInfoResponse detail(int id) {
        return call(VideoInfoResponse.class, l -> VideoDetailApi.INSTANCE.doHttpGetVideoDetail(id, l));
    }

    @Test
    public void homeGenrePagesAndCategoryListsPage() {
        HomeResponse home = call(HomeResponse.class, l -> new HomeResponse().doHttpGetHomeData(l));
        assertEquals("Series", home.getGenres().get(0).getName());
        assertNotNull(home.getConfig());

        HomeItemResponse series = call(HomeItemResponse.class, l -> new HomeItemResponse()
                .doHttpGetHomeData(home.getGenres().get(0).getId(), l));
        assertEquals("Popular series", series.data.get(0).name);
        assertEquals("Long River", series.data.get(0).data.get(0).name);
        assertEquals(series.data.size(), series.carousel.size());

        CategoryListResponse first = call(CategoryListResponse.class, l -> new CategoryListResponse()
                .doHttpGetCategory(series.data.get(0).id, 1, 1, l));
        // With a page size of 1 over a category of 2 items, page 1 has a next link, page 2 has
        // none, and page 3 answers HTTP 404.
        assertEquals(Integer.valueOf(2), first.getCount());
        assertEquals("Long River", first.getResults().get(0).name);
        assertNotNull(first.getNext());
        CategoryListResponse second = call(CategoryListResponse.class, l -> new CategoryListResponse()
                .doHttpGetCategory(series.data.get(0).id, 2, 1, l));
        assertEquals("Harbor Lights", second.getResults().get(0).name);
        assertNull(second.getNext());
        assertEquals(404, ((HttpException) failure(CategoryListResponse.class, l -> new CategoryListResponse()
                .doHttpGetCategory(series.data.get(0).id, 3, 1, l))).code());
        // isRetry is a static flag shared by all Retrofit calls. With it on, a missing page still
        // ends in 404, and the finally block turns it off so later tests run without retries.
        RetrofitUtilsJava.isRetry = true;
        try {
            assertEquals(404, ((HttpException) failure(CategoryListResponse.class, l -> new CategoryListResponse()
                    .doHttpGetCategory(series.data.get(0).id, 4, 1, l))).code());
        } finally {
            RetrofitUtilsJava.isRetry = false;
        }
    }

    @Test
    public void searchHotListDetailAndRelated() {
        // The first query matches only Harbor Lights. An unmatched query gives a count of 0, not
        // an error.
        SearchListResponse found = call(SearchListResponse.class, l -> SearchApi.INSTANCE.doHttpGetSearch("gao lan", 1, 10, l));
        assertEquals(1, found.getCount());
        assertEquals("Harbor Lights", found.getResults().get(0).name);
        assertEquals(0, call(SearchListResponse.class, l -> SearchApi.INSTANCE.doHttpGetSearch("no such title", 1, 10, l)).getCount());

        HotSearchListResponse hot = call(HotSearchListResponse.class, l -> HotSearchApi.INSTANCE.doHttpGetHotSearch(l));
        assertEquals(4, hot.getCount());

        VideoInfoResponse harbor = detail(102);
        assertEquals("7102", harbor.vimeo_id);
        assertEquals(12, harbor.eps);
        assertNotNull(harbor.vimeo_token);
        // The related titles for album 102 never include 102 itself.
        RecommendResponse related = call(RecommendResponse.class, l -> new RecommendResponse().doHttpListData(102, l));
        assertEquals("Long River", related.getData().get(0).name);
        for (VideoInfoResponse other : related.getData()) assertFalse(other.id == 102);
    }

    @Test
    public void videoApiAlbumPagesMoviesClipsAndHls() {
        VideoInfoResponse river = detail(101);
        // There are 120 episodes at 100 per page: the first page holds 100, and its paging.next
        // path fetches the remaining 20 from episode 101, after which next is null.
        VideoList page = call(VideoList.class, l -> new VideoList()
                .doHttpAlbum(river.vimeo_id, river.vimeo_token, 1, 100, "alphabetical", l));
        assertEquals(120, page.getTotal());
        assertEquals(100, page.getData().size());
        assertEquals("Long River 001", page.getData().get(0).getName());
        VideoList next = call(VideoList.class, l -> new VideoList().doHttpAlbum(page.getPaging().next, river.vimeo_token, l));
        assertEquals(20, next.getData().size());
        assertEquals("Long River 101", next.getData().get(0).getName());
        assertNull(next.getPaging().next);

        VideoInfoResponse movie = detail(201);
        // The movie's file list starts with an MP4 and ends with the HLS entry, whose link is used
        // below.
        VideoResponse film = call(VideoResponse.class, l -> new VideoResponse().doHttpMovie(movie.vimeo_id, movie.vimeo_token, l));
        assertEquals("Iron Coast", film.getName());
        VideoFile hls = film.getFiles().get(film.getFiles().size() - 1);
        assertEquals(VideoFile.Quality.hls, hls.quality);
        assertEquals(VideoFile.MimeType.MP4, film.getFiles().get(0).type);
        assertTrue(film.getFiles().get(0).size > 0);
        assertNotNull(film.getFiles().get(0).linkSecure);
        assertEquals(960, film.getPictures().get(1).width);
        // A token works for one video only: pairing movie 201's token with title 202's host id
        // answers HTTP 401.
        assertEquals(401, ((HttpException) failure(VideoResponse.class, l -> new VideoResponse()
                .doHttpMovie(detail(202).vimeo_id, movie.vimeo_token, l))).code());

        // The HLS call returns the raw playlist text, which refers to the MP4 file's link.
        String playlist = call(String.class, l -> new HlsVideoInfo().doHttpHls(hls.link, l));
        assertTrue(playlist.contains(film.getFiles().get(0).link));

        VideoClipResponse clips = call(VideoClipResponse.class, l -> VideoClipResponse.doHttp(604800, l));
        assertTrue(clips.success);
        VideoClipResponse.DataResponse trailers = clips.data.get(0);
        // Clip albums carry their own host id and token, and the album path is built by hand with
        // VimeoVideoApi's field query.
        VideoList clipPage = call(VideoList.class, l -> new VideoList().doHttpAlbum("/me/albums/" + trailers.vimeo_id
                + "/videos?page=1&per_page=10&sort=date&" + VimeoVideoApi.INSTANCE.getGET_FIELDS(), trailers.vimeo_token, l));
        // The album total equals the clip entry's eps, and the first video is named from the
        // entry's name followed by that count.
        assertEquals(trailers.eps, clipPage.getTotal());
        assertEquals(trailers.name + " " + trailers.eps, clipPage.getData().get(0).getName());
    }

    @Test
    public void feedbackIsStoredAndUpgradeIsOffered() {
        String channel = AppInfoUtils.getChannel(app);
        HashMap<String, String> feedback = new HashMap<>();
        feedback.put("id", "35");
        feedback.put("platform", "mobile-android");
        feedback.put("channel", channel);
        feedback.put("version_number", "1");
        feedback.put("version_code", "1.0");
        // nanoTime makes the message unique, so exactly one logged feedback request matches it.
        String message = "Subtitles are late " + System.nanoTime();
        feedback.put("msg", message);
        assertEquals("1", call(SuggestResponse.class, l -> SuggestApi.INSTANCE.doHttpFeedBack(feedback, l)).getStatus());
        assertEquals(1, recorded("/feedbacks", message));

        // UpgradeApi returns an Rx stream instead of taking a listener, so it is subscribed here
        // with the listener's success and failure methods, which lets call collect the result like
        // the others.
        UpgradeResponse upgrade = call(UpgradeResponse.class, l -> UpgradeApi.INSTANCE.doHttp("mobile", channel)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(l::onSuccess, l::onFailed));
        assertEquals(200, upgrade.data.version_number);
        assertTrue(upgrade.data.file.endsWith(".apk"));
    }
}
