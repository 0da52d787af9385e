package com.beltenix.clean.bean;

import java.io.Serializable;

/**
 * One row of the cleaning lists. type doubles as the list's view type (0 is a group header), and
 * path and size say what a clean removes.
 */
public class BaseInfo implements Serializable {
    private int type;
    private boolean checked;
    private long size;
    private String path;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
