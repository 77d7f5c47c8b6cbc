/*
 * Checks CacheManager's cache keys, its post and get paths against a local site server, and
 * FeedResponse's refresh rule. Replies reach the test through a listener that appends each one,
 * null included, to answers in arrival order, and await idles the main looper until they arrive.
 */
package com.bradabex.iamhope;

import com.bradabex.iamhope.db.FeedResponse;
import com.bradabex.iamhope.util.CacheManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CacheManagerTest extends RoboTest {

    private final CacheManager cache = CacheManager.getInstance(app);
    private final List<FeedResponse> answers = new ArrayList<>();
    private final CacheManager.CacheManagerListener listener = new CacheManager.CacheManagerListener() {
        @Override
        public void onSuccess(FeedResponse feedResponse) {
            answers.add(feedResponse);
        }
    };

    private static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        return params;
    }

    @Test
    public void cacheKeysSortTheParams() {
        // Parameters are sorted by key and joined to the URL with colons: {b=2, a=1} on u gives
        // u:a=1:b=2, and null parameters leave the URL alone.
        assertEquals("u:a=1:b=2", cache.makeCacheKey("u", params()));
        assertEquals("u", cache.makeCacheKey("u", null));
    }

    @Test
    public void postReachesTheServerAndStoresItsReply() throws Exception {
        startSite("api/join.json", "{\"joined\":true}");
        String url = baseUrl + "/api/join.json";
        // A stored reply 120 seconds old sits under the exact key postApi will use; the post must
        // overwrite it, leaving one record holding the server's text.
        store(url + ":a=1:b=2", "{\"joined\":false}", 120);
        cache.postApi(url, params(), 60, listener);
        // Nothing is delivered during the call itself; the reply waits for the main looper to run.
        assertTrue(answers.isEmpty());
        assertTrue(await(5000, () -> answers.size() == 1));
        assertEquals("{\"joined\":true}", answers.get(0).getResponse());
        assertEquals("{\"joined\":true}", cache.getCachedResponse(url + ":a=1:b=2").getResponse());
        assertEquals(1, FeedResponse.count(FeedResponse.class));
    }

    @Test
    public void failedRequestsHandBackTheStaleRecordOrNull() throws Exception {
        // No server: a network error.
        cache.postApi(baseUrl + "/missing", null, 60, listener);
        assertTrue(await(5000, () -> answers.size() == 1));
        // With no record stored, a failed request hands the listener null.
        assertNull(answers.get(0));

        // An error answered with text.
        startSite();
        // With null parameters the key is the bare URL, so this record answers both the post and
        // the get once the server replies 404.
        store(baseUrl + "/missing", "{\"old\":1}", 120);
        cache.postApi(baseUrl + "/missing", null, 60, listener);
        cache.getApi(baseUrl + "/missing", null, 60, listener);
        assertTrue(await(5000, () -> answers.size() == 3));
        assertEquals("{\"old\":1}", answers.get(1).getResponse());
        assertEquals("{\"old\":1}", answers.get(2).getResponse());
    }

    @Test
    public void recordsNeedARefreshOnlyPastTheirLifetime() {
        FeedResponse record = new FeedResponse();
        assertFalse(record.needsRefresh(0));
        record.setLastLoad(new Date(System.currentTimeMillis() - 3590 * 1000));
        // 3590 seconds old against a 3600-second lifetime is still fresh; 3610 seconds is past it.
        assertFalse(record.needsRefresh(3600));
        record.setLastLoad(new Date(System.currentTimeMillis() - 3610 * 1000));
        assertTrue(record.needsRefresh(3600));
    }
}
