/*
 * Lets a caller supply popup views by name and resource id; a null list or icon child makes
 * QuickActionPopup fall back to lookup by id.
 */
package com.valrezo.tools.ui;

import android.content.Context;
import android.view.View;

public interface QuickActionViewFactory {
    abstract View inflateRoot(Context context, String name, int resourceId);

    abstract View inflateChild(Context context, View view, String name, int resourceId);
}
