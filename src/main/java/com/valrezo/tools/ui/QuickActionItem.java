/*
 * Mutable holder for one popup action: an int id for the selection callback, a title shown as row
 * text, and an optional icon, where null hides the row image.
 */
package com.valrezo.tools.ui;

import android.graphics.drawable.Drawable;

public class QuickActionItem {
    private int id;
    private String title;
    private Drawable icon;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }
}
