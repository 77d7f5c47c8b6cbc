/*
 * Serves JSON API responses through a database cache. The URL and sorted parameters are turned
 * into a key. If a stored FeedResponse under that key is still within the caller's lifetime, it
 * goes straight to the listener. Otherwise an asynchronous HTTP call is made, and its JSON body is
 * saved under the key with a new load time before reaching the listener. On failure the listener
 * gets the record found before the call, which may be expired or null. A single lazily created
 * instance holds the application context.
 */
package com.bradabex.iamhope.util;

import android.content.Context;
import android.util.Log;

import com.bradabex.iamhope.db.FeedResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CacheManager {

    protected final String METHOD_POST = "POST";

    protected final String METHOD_GET = "GET";

    protected Context context;

    private CacheManager(Context context) {
        super();
        this.context = context;
    }

    protected static CacheManager instance;

    /**
     * Creates the instance on the first call only, so later calls ignore their context argument.
     * The application context is stored rather than the passed one, which may be short-lived.
     */
    public static CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Appends each parameter as ":key=value" in sorted key order. For example, url "u" with {b=2,
     * a=1} gives "u:a=1:b=2", while null parameters give the URL alone.
     */
    public String makeCacheKey(String url, Map<String, String> params) {
        String cacheKey = url;
        // Sort the keys.
        if (params != null) {
            ArrayList<String> keyList = new ArrayList<>();
            keyList.addAll(params.keySet());
            // Sorting makes the key independent of the map's iteration order, so equal parameter
            // sets always produce the same key and hit the same row.
            Collections.sort(keyList);
            for (String key : keyList) {
                cacheKey += ":" + key + "=" + params.get(key);
            }
        }

        return cacheKey;
    }

    /**
     * Queries rows whose slug equals the key. If several match, only the first returned is used,
     * and no match gives null.
     */
    public FeedResponse getCachedResponse(String slug) {
        List<FeedResponse> responses = FeedResponse.find(FeedResponse.class, "slug =?", slug);
        if (responses != null && responses.size() > 0) {
            return responses.get(0);
        } else {
            return null;
        }
    }

    public void getApi(final String url, final Map<String, String> params, final int cacheLifetime, final CacheManagerListener listener) {
        callApi(url, params, METHOD_GET, cacheLifetime, listener);
    }

    public void postApi(final String url, final Map<String, String> params, final int cacheLifetime, final CacheManagerListener listener) {
        callApi(url, params, METHOD_POST, cacheLifetime, listener);
    }

    protected void callApi(final String url, final Map<String, String> params, final String method, final int cacheLifetime, final CacheManagerListener listener) {
        final String cacheKey = makeCacheKey(url, params);

        final FeedResponse cache = getCachedResponse(cacheKey);
        // A stored record is served only if it exists and has not outlived cacheLifetime seconds.
        // Anything else, including a missing record, goes to the network.
        if (cache != null && !cache.needsRefresh(cacheLifetime)) {
            // Call the listener immediately.
            if (listener != null) {
                listener.onSuccess(cache);
            }
        } else {
            AsyncHttpClient client = new AsyncHttpClient();
            // Compared ignoring case, and any value other than POST takes the GET branch below.
            if (method.equalsIgnoreCase(METHOD_POST)) {
                client.post(url, null, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Reuse the cached record if one exists.
                        FeedResponse feedResponse = getCachedResponse(cacheKey);
                        // With no row yet, a new one is created with the key as its slug so later
                        // lookups by key find it.
                        if (feedResponse == null) {
                            feedResponse = new FeedResponse();
                            feedResponse.setSlug(cacheKey);
                        }
                        feedResponse.setResponse(response.toString());
                        // Stamping the current time restarts the cache lifetime for this key, and
                        // save() then inserts or updates the row.
                        feedResponse.setLastLoad(new Date());
                        feedResponse.save();
                        if (listener != null) {
                            listener.onSuccess(feedResponse);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.e("main", "error api", throwable);
                        if (listener != null) {
                            // Falls back to the record read before the request. It is expired, or
                            // null when nothing was cached, so listeners must handle null.
                            listener.onSuccess(cache);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Log.e("main", "error api", throwable);
                        if (listener != null) {
                            listener.onSuccess(cache);
                        }
                    }
                });
            } else {
                // Same handling as the POST branch: save and deliver on success, and deliver the
                // earlier record on either failure callback.
                client.get(url, null, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Reuse the cached record if one exists.
                        FeedResponse feedResponse = getCachedResponse(cacheKey);
                        if (feedResponse == null) {
                            feedResponse = new FeedResponse();
                            feedResponse.setSlug(cacheKey);
                        }
                        feedResponse.setResponse(response.toString());
                        feedResponse.setLastLoad(new Date());
                        feedResponse.save();
                        if (listener != null) {
                            listener.onSuccess(feedResponse);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Log.e("main", "error api", throwable);
                        if (listener != null) {
                            listener.onSuccess(cache);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.e("main", "error api", throwable);
                        if (listener != null) {
                            listener.onSuccess(cache);
                        }
                    }
                });
            }
        }
    }

    /**
     * One callback serves cached, fresh and failed results alike. Its argument may be stale or
     * null after a failure, and getResponse() holds the JSON body as a string.
     */
    public interface CacheManagerListener {
        public void onSuccess(FeedResponse feedResponse);
    }
}
