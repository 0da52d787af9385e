package com.beltenix.clean.bean;

import android.graphics.drawable.Drawable;

/**
 * An app in the boost and cool-down lists, or an app cache entry in the clean list. The icon is not
 * serialized, so lists of apps can travel in an intent.
 */
public class AppInfo extends BaseInfo {
    private String name;
    private transient Drawable icon;
    private boolean selected;
    private String packageName;
    private String sizeText;
    private boolean uninstalled;
    private String label;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public boolean isUninstalled() {
        return uninstalled;
    }

    public void setUninstalled(boolean uninstalled) {
        this.uninstalled = uninstalled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
