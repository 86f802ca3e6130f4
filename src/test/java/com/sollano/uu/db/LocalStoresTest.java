/*
 * Exercises the two local-store managers directly, with no screens: UserDBManager for the
 * signed-in user and HistorySearchKeyDBManager for search keys. Each test ends with deleteAll and
 * checks that the store reads back as empty.
 */
package com.sollano.uu.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollano.basetools.db.HistorySearch;
import com.sollano.basetools.db.UserInfoResponse;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The greenDAO stores BaseApplication opens: the signed-in user and the search-key history. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {

    @Test
    public void userStoreHoldsOnlyTheLastSignedInUser() {
        // An empty user store gives null, not an empty object.
        assertNull(UserDBManager.query());
        // Both inserts use id "1". The query returns the second user's token, name and VIP flag,
        // so a later insert replaces the earlier user.
        UserDBManager.insert(new UserInfoResponse("1", "token-a", "a@example.com", 0, null));
        UserDBManager.insert(new UserInfoResponse("1", "token-b", "b@example.com", 1, "2027-01-01"));
        UserInfoResponse user = UserDBManager.query();
        assertEquals("token-b", user.token);
        assertEquals("b@example.com", user.userName);
        assertEquals(1, user.isVip);
        UserDBManager.deleteAll();
        assertNull(UserDBManager.query());
    }

    @Test
    public void searchKeysAreNewestFirstWithoutRepeatsAndAtMostSix() {
        // Eight keys go in with ids 1 to 8, then id 5 again. The read-back has six keys: 5 first
        // because it is the newest, then 8, and 5 appears only once. The repeat moves to the front
        // instead of being added a second time.
        for (int id = 1; id <= 8; id++) {
            HistorySearchKeyDBManager.insert(new HistorySearch(null, id, "Title " + id, null));
        }
        HistorySearchKeyDBManager.insert(new HistorySearch(null, 5, "Title 5", null));
        ArrayList<HistorySearch> keys = HistorySearchKeyDBManager.queryAll();
        assertEquals(6, keys.size());
        assertEquals(5, keys.get(0).id);
        assertEquals(8, keys.get(1).id);
        assertEquals(1, keys.stream().filter(k -> k.id == 5).count());
        HistorySearchKeyDBManager.deleteAll();
        assertTrue(HistorySearchKeyDBManager.queryAll().isEmpty());
    }
}
