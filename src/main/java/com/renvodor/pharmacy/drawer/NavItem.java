package com.renvodor.pharmacy.drawer;

import android.graphics.drawable.Drawable;

/**
 * Title and icon of one drawer row, filled by the drawer fragment and read by NavAdapter's
 * bindItem.
 */
public class NavItem {

    private String title;
    private Drawable icon;

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public Drawable getIcon() {
        return icon;
    }
    public void setIcon(Drawable drawable) {
        this.icon = drawable;
    }
}
