/*
 * Plain data holder for one navigation-menu entry, whose public mutable fields are read and
 * changed directly by the menu code.
 */
package com.alvira.starviewer;

public class NsMenuItemModel {
    public String title;
    public int iconRes;
    public boolean isHeader;
    public String counter;
    public boolean addDivider = false;
    public boolean editable;

    public NsMenuItemModel(String title, int iconRes, boolean isHeader, String counter) {
        this.title = title;
        this.iconRes = iconRes;
        this.isHeader = isHeader;
        this.counter = counter;
        this.editable = true;
    }

    /**
     * The shorter constructors chain down to the four-argument one, defaulting counter to an empty
     * string and isHeader to false. Every instance starts editable and without a divider.
     */
    public NsMenuItemModel(String title, int iconRes, boolean isHeader) {
        this(title, iconRes, isHeader, "");
    }

    public NsMenuItemModel(String title, int iconRes) {
        this(title, iconRes, false);
    }

}
