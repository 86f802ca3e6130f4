/*
 * Drives each account API object against the stub server under Robolectric and checks the status
 * codes and fields the app relies on. Every test works with a freshly registered user, so data
 * left on the stub by earlier tests cannot collide with it. The map builders produce the signed
 * parameter maps the screens send, keyed by that user's token. StubServerSupport.call hands a
 * listener to a callback-style request and returns the response, failure returns the error
 * instead, and recorded counts logged requests so calls with an uninformative answer can still be
 * checked. setUp must run first, because it supplies the Application the channel is read from.
 */
package com.sollano.retrofitutils.api;

import static com.sollano.StubServerSupport.call;
import static com.sollano.StubServerSupport.failure;
import static com.sollano.StubServerSupport.recorded;
import static com.sollano.StubServerSupport.signed;
import static com.sollano.StubServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.sollano.StubServerSupport;
import com.sollano.basetools.AppInfoUtils;
import com.sollano.basetools.MD5Utils;
import com.sollano.basetools.db.UserInfoResponse;
import com.sollano.retrofitutils.RetrofitUtilsJava;
import com.sollano.retrofitutils.response.AddHistoryResponse;
import com.sollano.retrofitutils.response.FavoriteResponse;
import com.sollano.retrofitutils.response.GoodListResponse;
import com.sollano.retrofitutils.response.HistoryResponse;
import com.sollano.retrofitutils.response.LogoutResponse;
import com.sollano.retrofitutils.response.OrderStatusResponse;
import com.sollano.retrofitutils.response.PaymentResponse;
import com.sollano.retrofitutils.response.VideoVerifyResponse;
import com.sollano.uu.db.UserDBManager;
import com.sollano.uu.mvp.presenter.HomePresenter;
import com.sollano.uu.tools.Constants;
import com.sollano.uu.tools.SPHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;

/** The account calls, made as the app's screens make them (parameters, sign order). */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    /**
     * Sent as the platform value in every signed map built below, next to the fixed English
     * language code.
     */
    private static final String PLATFORM = "mobile-android";
    private static final String LANGUAGE = "en";
    /**
     * Read in setUp from the Application that StubServerSupport.setUp returns, and passed to every
     * register call, signed map and payment call.
     */
    private String channel;

    @Before
    public void setUp() {
        channel = AppInfoUtils.getChannel(StubServerSupport.setUp());
    }

    /**
     * Registers a new account and returns its token. The nanoTime suffix keeps the name unused,
     * because registering an existing name answers status "1" instead of "2".
     */
    private String newUser() {
        String name = "user" + System.nanoTime() + "@mail.example";
        UserInfoResponse created = call(UserInfoResponse.class, l -> RegisterApi.INSTANCE.doHttpRegister(name, "secret1", channel, l));
        assertEquals("2", created.status);
        assertEquals(name, created.userName);
        return created.token;
    }

    /**
     * Parameters for the per-user list calls: the token plus the platform, channel and language
     * pairs that every signed map here ends with.
     */
    private Map<String, String> list(String token) {
        return signed("token", token, "platform", PLATFORM, "channel", channel, "language", LANGUAGE);
    }

    /**
     * Adds albumId after the token. Used for the video state check and for cancelling a favourite
     * by album rather than by record id.
     */
    private Map<String, String> album(String token, int albumId) {
        return signed("token", token, "albumId", String.valueOf(albumId), "platform", PLATFORM, "channel", channel,
                "language", LANGUAGE);
    }

    /**
     * Title and image are derived from the id, so album 102 is sent as "Album 102" with image
     * "img102". The list check below reads that title back.
     */
    private Map<String, String> favourite(String token, int albumId) {
        return signed("token", token, "albumId", String.valueOf(albumId), "albumTitle", "Album " + albumId, "albumImg",
                "img" + albumId, "toPay", "false", "platform", PLATFORM, "channel", channel, "language", LANGUAGE);
    }

    /**
     * Fetches the user's per-album state and checks its fixed parts: status "4" and no VIP, since
     * no test here makes a user VIP.
     */
    private VideoVerifyResponse videoUserState(String token, int albumId) {
        VideoVerifyResponse state = call(VideoVerifyResponse.class, l -> VideoVerifyUserApi.INSTANCE.doHttpVerify(album(token, albumId), l));
        assertEquals("4", state.status);
        assertEquals(0, state.isVip);
        return state;
    }

    @Test
    public void registerLoginVerifyForgotAndLogout() {
        String name = "user" + System.nanoTime() + "@mail.example";
        assertNotNull(call(UserInfoResponse.class, l -> RegisterApi.INSTANCE.doHttpRegister(name, "secret1", channel, l)).token);
        // A second registration with the same name is refused with "1" even with another password,
        // so the first password stays the valid one.
        assertEquals("1", call(UserInfoResponse.class, l -> RegisterApi.INSTANCE.doHttpRegister(name, "other", channel, l)).status);

        // A wrong password gives "2" and no token, and the right one gives "1". Login and register
        // use different success codes.
        UserInfoResponse wrong = call(UserInfoResponse.class, l -> LoginApi.INSTANCE.doHttpLogin(name, "secret2", l));
        assertEquals("2", wrong.status);
        assertNull(wrong.token);
        UserInfoResponse user = call(UserInfoResponse.class, l -> LoginApi.INSTANCE.doHttpLogin(name, "secret1", l));
        assertEquals("1", user.status);
        assertEquals(0, user.isVip);

        // The login token is accepted and maps back to the same user name.
        UserInfoResponse verified = call(UserInfoResponse.class, l -> UserVerifyApi.INSTANCE.doHttpVerifyUser(user.token, l));
        assertEquals("1", verified.status);
        assertEquals(name, verified.userName);

        // A known name answers "1" and an unknown address answers "0".
        assertEquals("1", call(UserInfoResponse.class, l -> ForgotPwdApi.INSTANCE.doHttpForgotPwd(name, l)).status);
        assertEquals("0", call(UserInfoResponse.class, l -> ForgotPwdApi.INSTANCE.doHttpForgotPwd("nobody@mail.example", l)).status);

        // After logout the token is dead: verify answers "2" and a second logout answers "0".
        assertEquals("1", call(LogoutResponse.class, l -> LogoutApi.INSTANCE.doHttpLogout(user.token, l)).getStatus());
        assertEquals("2", call(UserInfoResponse.class, l -> UserVerifyApi.INSTANCE.doHttpVerifyUser(user.token, l)).status);
        assertEquals("0", call(LogoutResponse.class, l -> LogoutApi.INSTANCE.doHttpLogout(user.token, l)).getStatus());
        // MD5Encode returns null rather than throwing when the charset name is unknown.
        assertNull(MD5Utils.MD5Encode(name, "no-such-charset"));
    }

    @Test
    public void passwordsAndTokensGoOverTlsAndAFailedConnectionReportsItsOwnError() {
        // Kept so the finally block can restore it, since system properties are JVM-wide and
        // shared with later tests.
        String plainPort = System.getProperty("http.proxyPort");
        ((OkHttpClient) RetrofitUtilsJava.getInstance().retrofit.callFactory()).connectionPool().evictAll();
        // Only the plain HTTP proxy port is pointed at port 1, after pooled connections were
        // evicted so that new connections read the changed setting. Register, login and logout
        // must still succeed, which shows they do not go through that proxy.
        System.setProperty("http.proxyPort", "1");
        try {
            String name = "user" + System.nanoTime() + "@mail.example";
            assertNotNull(call(UserInfoResponse.class, l -> RegisterApi.INSTANCE.doHttpRegister(name, "secret1", channel, l)).token);
            UserInfoResponse user = call(UserInfoResponse.class, l -> LoginApi.INSTANCE.doHttpLogin(name, "secret1", l));
            assertEquals("1", call(LogoutResponse.class, l -> LogoutApi.INSTANCE.doHttpLogout(user.token, l)).getStatus());
            // The order status call cannot connect, and the listener receives an IOException
            // rather than a status code.
            assertTrue(failure(OrderStatusResponse.class, l -> OrderStatusApi.INSTANCE.doHttpOrderStatus("1", l)) instanceof IOException);
        } finally {
            System.setProperty("http.proxyPort", plainPort);
        }
    }

    @Test
    public void favouritesAreAddedListedCancelledAndDeletedPerUser() {
        String token = newUser();
        Map<String, String> add = favourite(token, 102);
        assertEquals("2", call(AddHistoryResponse.class, l -> AddFavoriteApi.INSTANCE.doHttpAddFavorite(add, l)).getStatus());
        // Adding the same album again answers "3", so a duplicate is reported, not stored twice.
        assertEquals("3", call(AddHistoryResponse.class, l -> AddFavoriteApi.INSTANCE.doHttpAddFavorite(add, l)).getStatus());
        assertEquals("2", call(AddHistoryResponse.class, l -> AddFavoriteApi.INSTANCE.doHttpAddFavorite(favourite(token, 201), l)).getStatus());
        // A copy of an already signed map with only albumId changed is refused with "0". Tests
        // must therefore build a new map through signed rather than edit an existing one.
        Map<String, String> forged = new HashMap<>(add);
        forged.put("albumId", "103");
        assertEquals("0", call(AddHistoryResponse.class, l -> AddFavoriteApi.INSTANCE.doHttpAddFavorite(forged, l)).getStatus());
        // The video state now marks album 102 as collected.
        assertEquals(1, videoUserState(token, 102).isCollect);

        FavoriteResponse favourites = call(FavoriteResponse.class, l -> FavoriteListApi.INSTANCE.doHttpFavoriteList(list(token), l));
        // The newest entry comes first: 201 was added after 102, so it is at index 0, and 102's
        // "Album 102" is at index 1.
        assertEquals(2, favourites.collectionList.size());
        assertEquals(201, favourites.collectionList.get(0).albumId);
        assertEquals("Album 102", favourites.collectionList.get(1).albumTitle);
        // Another fresh user gets an empty list, so favourites are kept per token.
        assertTrue(call(FavoriteResponse.class, l -> FavoriteListApi.INSTANCE.doHttpFavoriteList(list(newUser()), l)).collectionList.isEmpty());

        // Cancel works by album id and clears the collected flag in the video state.
        assertEquals("2", call(AddHistoryResponse.class, l -> CancelFavoriteApi.INSTANCE.doHttpCancelFavorite(album(token, 102), l)).getStatus());
        assertEquals(0, videoUserState(token, 102).isCollect);
        // Delete works by record id, taken from the list entry for album 201. After cancelling 102
        // and deleting 201, the list is empty.
        String ids = String.valueOf(favourites.collectionList.get(0).id);
        assertEquals("2", call(AddHistoryResponse.class, l -> DeleteFavoriteApi.INSTANCE.doHttpDeleteFavorite(signed("token", token, "collectionIds", ids,
                "platform", PLATFORM, "channel", channel, "language", LANGUAGE), l)).getStatus());
        assertTrue(call(FavoriteResponse.class, l -> FavoriteListApi.INSTANCE.doHttpFavoriteList(list(token), l)).collectionList.isEmpty());
    }

    private Map<String, String> history(String token, int albumId, int episode, int progress) {
        return signed("token", token, "albumId", String.valueOf(albumId), "albumTitle", "Album " + albumId, "albumImg",
                "img" + albumId, "episodes", String.valueOf(episode), "playbackProgress", String.valueOf(progress), "toPay",
                "false", "platform", PLATFORM, "channel", channel, "language", LANGUAGE);
    }

    @Test
    public void historyIsSavedListedAndDeletedPerUser() {
        String token = newUser();
        // Saving album 102 twice keeps a single record holding the latest values. After episode 3
        // at 1200 and then episode 4 at 50, the list has 2 entries, not 3, and shows 4 and 50.
        assertEquals("2", call(AddHistoryResponse.class, l -> AddHistoryApi.INSTANCE.doHttpAddHistory(history(token, 102, 3, 1200), l)).getStatus());
        assertEquals("2", call(AddHistoryResponse.class, l -> AddHistoryApi.INSTANCE.doHttpAddHistory(history(token, 102, 4, 50), l)).getStatus());
        assertEquals("2", call(AddHistoryResponse.class, l -> AddHistoryApi.INSTANCE.doHttpAddHistory(history(token, 201, 0, 900), l)).getStatus());

        HistoryResponse history = call(HistoryResponse.class, l -> HistoryListApi.INSTANCE.doHttpHistoryList(list(token), l));
        assertEquals(2, history.historyList.size());
        // As with favourites, the most recently saved album is listed first.
        assertEquals(201, history.historyList.get(0).albumId);
        assertEquals(4, history.historyList.get(1).episodes);
        assertEquals(50, history.historyList.get(1).playbackProgress);
        // The video state reports the same last-watched episode for the player.
        assertEquals(4, videoUserState(token, 102).playHistoryForAndroid.episodes);
        assertTrue(call(HistoryResponse.class, l -> HistoryListApi.INSTANCE.doHttpHistoryList(list(newUser()), l)).historyList.isEmpty());

        // History is deleted by record id. Removing 102's entry leaves only album 201 and clears
        // the play history in the video state.
        String ids = String.valueOf(history.historyList.get(1).id);
        assertEquals("2", call(AddHistoryResponse.class, l -> DeleteHistoryApi.INSTANCE.doHttpDeleteHistory(signed("token", token, "historyIds", ids,
                "platform", PLATFORM, "channel", channel, "language", LANGUAGE), l)).getStatus());
        assertEquals(1, call(HistoryResponse.class, l -> HistoryListApi.INSTANCE.doHttpHistoryList(list(token), l)).historyList.size());
        assertNull(videoUserState(token, 102).playHistoryForAndroid);
    }

    @Test
    public void watchStatisticsAndActivationAreRecorded() {
        String token = newUser();
        // Statistics go as a plain unsigned map. The answer is only a status, so the stub's
        // request log is checked for exactly one request carrying this token.
        Map<String, String> watch = new HashMap<>();
        watch.put("startTime", "2026-12-17 09:00:00");
        watch.put("albumId", "104");
        watch.put("albumTitle", "Moon Garden");
        watch.put("isCollection", "0");
        watch.put("token", token);
        watch.put("watchLength", "61000");
        watch.put("endTime", "2026-12-17 09:01:01");
        assertEquals("2", call(AddHistoryResponse.class, l -> VideoStatisticsApi.INSTANCE.doHttpVideoStatistics(watch, l)).getStatus());
        assertEquals(1, recorded("/app/member/doVideoStatistics.do", "token=" + token));

        // the activation as the home page sends it: the public IP looked up, kept, then reported
        UserDBManager.insert(new UserInfoResponse("1", token, null, 0, null));
        // The presenter finds the user through the local database, which is why a record holding
        // the token is inserted first. Its requests finish asynchronously, so the request log is
        // polled instead of being checked at once.
        HomePresenter.Companion.doHttpAction(RuntimeEnvironment.getApplication());
        waitFor(() -> recorded("/app/member/doActiveMembers.do", "token=" + token) == 1);
        // The looked-up IP is kept in shared preferences. Against the local stub it is the
        // loopback address.
        assertEquals("127.0.0.1", new SPHelper(RuntimeEnvironment.getApplication()).getString(Constants.INSTANCE.getSHARE_KEY_PREFERENCE_IP()));
    }

    @Test
    public void paymentsAndCouponsStayUnpaid() {
        String token = newUser();
        // The stub offers two packages. The first package and the first pay method feed the order.
        GoodListResponse goods = call(GoodListResponse.class, l -> GoodAndPayListApi.INSTANCE.doHttpGetInfo(LANGUAGE, channel, l));
        assertEquals(2, goods.getPackages().size());
        int packageId = goods.getPackages().get(0).getPackageId();
        int payWayId = goods.getPayWays().get(0).getPayId();

        // Creating an order answers "1" with an order number, but its status check and the PayPal
        // query both answer "0", so the order stays unpaid.
        PaymentResponse order = call(PaymentResponse.class, l -> PayApi.INSTANCE.doHttpPay(token, packageId, payWayId, channel, l));
        assertEquals("1", order.getStatus());
        assertEquals("0", call(OrderStatusResponse.class, l -> OrderStatusApi.INSTANCE.doHttpOrderStatus(order.getOrderNo(), l)).getStatus());
        assertEquals("0", call(AddHistoryResponse.class, l -> PayPayQueryApi.INSTANCE.doHttpPayPalOrderStatus(order.getOrderNo(), "PAY-1", l)).getStatus());
        // A package id that is not offered, 99, is refused.
        assertEquals("0", call(PaymentResponse.class, l -> PayApi.INSTANCE.doHttpPay(token, 99, payWayId, channel, l)).getStatus());

        // The coupon is refused, and the user stays non-VIP in both the account check and the
        // video state.
        UserInfoResponse coupon = call(UserInfoResponse.class, l -> CouponApi.INSTANCE.doHttpCoupon(token, "FREE-VIP", channel, l));
        assertEquals("0", coupon.status);
        assertEquals(0, coupon.isVip);
        assertEquals(0, call(UserInfoResponse.class, l -> UserVerifyApi.INSTANCE.doHttpVerifyUser(token, l)).isVip);
        assertEquals(0, videoUserState(token, 204).isVip);
    }
}
