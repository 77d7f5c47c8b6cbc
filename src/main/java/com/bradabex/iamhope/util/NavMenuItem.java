/*
 * Holds one drawer menu row as a mutable bean: a title, a type, a url and an optional list of
 * child rows of the same class, so rows nest into a tree.
 */
package com.bradabex.iamhope.util;

import java.util.List;

/**
 * One drawer menu row: a title, a type ("web", "share" or none), a url and optional child rows.
 */
public class NavMenuItem {
    protected String title;

    protected String type;

    protected String url;

    protected List<NavMenuItem> childItems;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<NavMenuItem> getChildItems() {
        return childItems;
    }

    public void setChildItems(List<NavMenuItem> childItems) {
        this.childItems = childItems;
    }

    /**
     * Treats a null list and an empty list alike: both mean the row has no children.
     */
    public boolean hasChildren() {
        return childItems != null && childItems.size() > 0;
    }
}
