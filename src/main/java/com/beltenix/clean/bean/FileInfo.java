package com.beltenix.clean.bean;

/**
 * A file found by a scan. desc is set for apk files (their app's label).
 */
public class FileInfo extends BaseInfo {
    private String desc;
    private String name;
    private long modifiedTime;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
