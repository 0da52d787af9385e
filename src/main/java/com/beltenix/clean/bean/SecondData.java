/*
 * Adds a group header's display state (expansion, load progress, size text) to BaseInfo's type,
 * check and size, so one flat list can mix headers and children. reset returns a reused header to
 * its zero state.
 */
package com.beltenix.clean.bean;

/**
 * A group header (type 0). count is the number of child rows that follow it in the flat list, and
 * groupType the type of those children.
 */
public class SecondData extends BaseInfo {
    private boolean expanded;
    private int count;
    private String title;
    private boolean loading;
    /**
     * groupType is the type of the child rows, not this header's own type, which stays 0.
     */
    private int groupType;
    private int progress;
    private String sizeText;

    /**
     * Clears every field except path, which BaseInfo keeps, and sets type back to 0, the header
     * type.
     */
    public void reset() {
        setType(0);
        setChecked(false);
        setSize(0);
        expanded = false;
        count = 0;
        title = null;
        loading = false;
        groupType = 0;
        progress = 0;
        sizeText = null;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }
}
