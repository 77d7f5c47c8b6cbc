/*
 * Stores one cached API response as a database row through SugarRecord, keyed by a slug string,
 * together with the time it was loaded so callers can test whether it has expired.
 */
package com.bradabex.iamhope.db;

import com.orm.SugarRecord;

import java.util.Date;

public class FeedResponse extends SugarRecord {
    String slug;

    String response;

    Date lastLoad;

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Date getLastLoad() {
        return lastLoad;
    }

    public void setLastLoad(Date lastLoad) {
        this.lastLoad = lastLoad;
    }

    public boolean needsRefresh(int cacheLifetimeInSeconds) {
        Date now = new Date();
        // Elapsed milliseconds are divided by 1000, which truncates to whole seconds, and only a
        // strictly greater value counts as expired. With a 60-second lifetime, 60.9 s gives 60
        // (fresh) and 61.2 s gives 61 (expired). A null lastLoad returns false, so such a record
        // counts as fresh.
        if (lastLoad != null && (now.getTime() - lastLoad.getTime()) / 1000 > cacheLifetimeInSeconds) {
            return true;
        } else {
            return false;
        }
    }
}
