/*
 * Copies the app's generated R layout and view ids into named constants, so the tools'
 * quick-action views look them up through this class; each constant equals its R value.
 */
package com.valrezo.tools;

import com.valrezo.SyncFolders.R;

/**
 * The app resources that the tools' views use.
 */
public class ResourceIds {
    public static class LayoutIds {
        public static final int quickaction_root = R.layout.quickaction_root;
        public static final int quickaction_menu = R.layout.quickaction_menu;
        public static final int list_item_quick_action = R.layout.list_item_quick_action;
    }

    public static class ViewIds {
        public static final int items = R.id.items;
        public static final int header_title = R.id.header_title;
        public static final int icon = R.id.icon;
        public static final int title = R.id.title;
    }
}
