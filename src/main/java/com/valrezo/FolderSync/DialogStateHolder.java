/*
 * Keeps the one dialog on screen together with an integer id, where -1 means none, so the id can
 * outlive the dialog itself. dismissPreservingId closes the dialog but keeps its id. saveState
 * writes the id under "SHOWING_DIALOG", and the Bundle constructor reads it back, so the owner can
 * show that dialog again. Every public method but dismissDialog is synchronized, and dismissDialog
 * delegates to one that is.
 */
package com.valrezo.FolderSync;

import android.app.Dialog;
import android.os.Bundle;

public class DialogStateHolder {
    private int shownDialogId;
    private Dialog dialog;

    public DialogStateHolder() {
        shownDialogId = -1;
        dialog = null;
    }

    /**
     * Only the id comes back; the dialog field stays null, so a later showDialog is not blocked.
     */
    public DialogStateHolder(Bundle saved) {
        shownDialogId = -1;
        if( saved != null && saved.containsKey("SHOWING_DIALOG") ) {
            shownDialogId = saved.getInt("SHOWING_DIALOG");
        }
    }

    public synchronized void dismissPreservingId() {
        int id = shownDialogId;
        dismissCurrent();
        // restore information about showing dialog
        shownDialogId = id;
    }

    public synchronized void saveState(Bundle save) {
        save.putInt("SHOWING_DIALOG", shownDialogId);
    }

    public synchronized  void showDialog(int id, Dialog dialogToShow) {
        // never show more then one dialog at time
        if(shownDialogId != -1) {
            dismissCurrent();
        }

        showDialogInternal(id, dialogToShow);
    }

    public synchronized  void dismiss() {
        dismissCurrent();
    }

    public void dismissDialog() {
        dismiss();
    }

    public synchronized int getShownDialogId() {
        return shownDialogId;
    }

    private void showDialogInternal(int shownDialogId, Dialog dialog) {
        // prevents showing dialog twice
        if(this.dialog == null) {
            this.shownDialogId = shownDialogId;
            this.dialog = dialog;
            this.dialog.show();
        }
    }
    
    /**
     * With no dialog held this does nothing, so the id is left as it was.
     */
    private void dismissCurrent() {
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
            shownDialogId = -1;
        }
    }
}
