/*
 * A serializable item with a title and a URL, readable only through getters.
 */
package com.bradabex.iamhope.model;

import java.io.Serializable;

public class Resource implements Serializable{
    protected String title;

    protected String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
