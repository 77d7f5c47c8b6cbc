/*
 * An API feed whose data field carries a list of Resource items.
 */
package com.bradabex.iamhope.model;

import java.util.List;

public class ResourceFeed extends ApiFeed {
    protected List<Resource> data;

    public List<Resource> getData() {
        return data;
    }

}
