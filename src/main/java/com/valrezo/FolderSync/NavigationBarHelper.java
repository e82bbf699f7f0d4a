/*
 * Abstract base for screens with a navigation bar. It wires the home, sync and jobs icons to start
 * their activities, and it keeps a DialogStateHolder so a dialog can be closed and brought back.
 * dismissDialog closes the dialog but keeps its id, and reshowDialog hands that id to the
 * subclass's handleDialogId. saveState and restoreState carry the id across a Bundle. restoreState
 * replaces the holder, so it has to run before reshowDialog for a saved id to be seen.
 */
package com.valrezo.FolderSync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valrezo.FolderSync.WiFi.SyncStatusActivity;
import com.valrezo.FolderSync.WiFi.TaskBrowserActivity;
import com.valrezo.SyncFolders.R;

public abstract class NavigationBarHelper {
    protected DialogStateHolder dialogState;

    public NavigationBarHelper() {
        dialogState = new DialogStateHolder();
    }

    public void dismissDialog() {
        dialogState.dismissPreservingId();
    }

    public void reshowDialog() {
        // When no dialog was recorded, the id passed on is -1.
        handleDialogId(dialogState.getShownDialogId());
    }

    public void saveState(Bundle save) {
        if( save != null ) {
            dialogState.saveState(save);
        }
    }

    public void restoreState(Bundle saved) {
        dialogState = new DialogStateHolder(saved);
    }

    /**
     * Each icon is optional; an id not found under parent simply gets no listener.
     */
    protected void setupNavigationButtons(final Context c, View parent) {
        final ImageView home = (ImageView) parent.findViewById(R.id.iv_home);
        if (home != null) {
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(c, Launcher.class);
                    // CLEAR_TOP brings back an existing Launcher and drops the activities above it
                    // instead of stacking another one.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    c.startActivity(i);
                }
            });
        }

        final ImageView sync = (ImageView) parent.findViewById(R.id.iv_sync);
        if (sync != null) {
            sync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    // NEW_TASK lets the start succeed even when c is not an Activity context.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setComponent(new ComponentName(c, SyncStatusActivity.class));
                    c.startActivity(i);
                }
            });
        }

        final ImageView jobs = (ImageView) parent.findViewById(R.id.iv_jobs);
        if (jobs != null) {
            jobs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setComponent(new ComponentName(c, TaskBrowserActivity.class));
                    c.startActivity(i);
                }
            });
        }
    }

    /**
     * Subclasses show the dialog for the given id; the boolean result is not used in this class.
     */
    public abstract boolean handleDialogId(int which);
}
