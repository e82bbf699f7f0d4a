/*
 * Builds a quick-action popup menu from integer action codes, giving each item a title and an icon
 * looked up from its code. buildMenu adds one item per array entry, in array order, through
 * addMenuItem. addMenuItem asks getActionTitle and getActionIcon for the matching string and
 * drawable resources. In both lookups code 1 maps to the edit-task resources and code 2 maps to
 * the delete-task resources.
 */
package com.valrezo.FolderSync;

import android.content.Context;
import android.content.res.Resources;

import com.valrezo.SyncFolders.R;
import com.valrezo.tools.ui.QuickActionItem;
import com.valrezo.tools.ui.QuickActionPopup;

public class ActionMenus
{
    public static QuickActionPopup buildMenu(Context context, int[] actions)
    {
        QuickActionPopup qap = new QuickActionPopup(context, null);
        for (int action : actions)
        {
            // Items appear in the same order as the codes in the array, and a repeated code adds a
            // second item.
            addMenuItem(context, qap, action);
        }
        return qap;
    }

    private static void addMenuItem(Context context, QuickActionPopup qap, int action)
    {
        // The action code itself is passed to addItem together with the title.
        QuickActionItem item = qap.addItem(action, getActionTitle(context, action));
        int icon = getActionIcon(context, action);
        Resources res = context.getResources();
        item.setIcon(res.getDrawable(icon));
    }


    public static String getActionTitle(Context context, int action)
    {
        // Only codes 1 and 2 are mapped; any other code leaves the id at 0, and that 0 is passed
        // to getString unchanged.
        int titleId = 0;

        switch (action)
        {
            case 1:
            {
                titleId = R.string.edit_task;
                break;
            }
            case 2:
            {
                titleId = R.string.delete_task;
                break;
            }
        }

        return context.getString(titleId);
    }


    public static int getActionIcon(Context context, int action)
    {
        // Any code other than 1 or 2 returns 0, which addMenuItem then passes to getDrawable.
        int iconId = 0;

        switch (action)
        {
            case 1:
            {
                iconId = R.drawable.edit_icon;
                break;
            }
            case 2:
            {
                iconId = R.drawable.delete;
                break;
            }
        }

        return iconId;
    }
}
