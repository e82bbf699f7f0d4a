/*
 * Binds to WiFiService, listens for sync events and turns them into Android dialogs about hosts,
 * passwords, Wi-Fi state and sync errors. startListening attaches to SyncNotifier and binds the
 * service. The connection callbacks store the service and post onHostServiceReady or
 * onHostServiceLost through handler for subclasses, and stopListening undoes both. onSyncMessage
 * records the message and pending-sync flag, then routes each state and reason to a dialog id, and
 * handleDialogId builds the matching dialog and hands it to dialogState. Dialog buttons chain into
 * one another and send requests to the bound service, and many exits refresh hostActivity.
 */
package com.valrezo.FolderSync.WiFi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valrezo.FolderSync.HelpActivity;
import com.valrezo.FolderSync.NavigationBarHelper;
import com.valrezo.FolderSync.events.SyncNotifier;
import com.valrezo.FolderSync.ui.ListViewHost;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Logger;

/**
 * Subclasses supply the two service hooks and must set hostActivity before use, because every
 * dialog builder and onSyncMessage begin with hostActivity.getContext().
 */
public abstract class HostDiscoveryDialogs extends NavigationBarHelper implements HostListener, FolderListener {
    
    /**
     * Starts a listening session unless bindingDisabled is set: it registers for sync events on
     * handler, then binds WiFiService with BIND_AUTO_CREATE so the service is created if it is not
     * running. hostActivity is read before the try block, so a null hostActivity throws to the
     * caller instead of being logged.
     */
    public void startListening() {
        Context context = hostActivity.getContext();
        try {
            if (!bindingDisabled) {
                // If bindService below throws, this attach has already happened, bound stays false
                // and the exception is only logged.
                SyncNotifier.attach(handler, this);
                context.bindService(new Intent(context, WiFiService.class), serviceConnection,
                        Context.BIND_AUTO_CREATE);
                // bound is set as soon as the bind is requested, before onServiceConnected fires;
                // that callback checks it, so a connection arriving after stopListening cleared it
                // is ignored.
                bound = true;
                // Each listening session starts with no pending sync. onSyncMessage sets the
                // flag again when an event asks for a refresh.
                hasPendingSync = false;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
    
    @Override
    public void reshowDialog() {
        super.reshowDialog();
    }

    @Override
    public void dismissDialog() {
        super.dismissDialog();
    }
    
    /**
     * Ends a session: detaches from SyncNotifier first, then unbinds only when a bind is recorded,
     * so a second call, or a call after the connection dropped, does not unbind again. Android
     * rejects unbinding a connection that is not registered with an exception.
     */
    public void stopListening() {
        try {
            SyncNotifier.detach(handler, this);
            if (bound) {
                hostActivity.getContext().unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        // Reset even when detach or unbind failed, so a disable covers only the session now ending
        // and the next startListening binds unless the flag is set again.
        bindingDisabled = false;
    }
    
    /**
     * Raised by onSyncMessage when an event carries pendingSync and cleared only by
     * startListening; the sync-error and unexpected-error dialogs refresh hostActivity on OK only
     * while it is true.
     */
    protected boolean hasPendingSync = false;
    /**
     * Written by onSyncMessage and read by the error dialogs when they build their message. It
     * is volatile because the writer and the dialog builders need not run on the same thread.
     */
    protected volatile String errorMessage = null;
    
    // Maps a sync state and its reason code to the dialog to show.
    @Override
    public void onSyncMessage(String message, int state, int reason, boolean pendingSync) {
        hostActivity.getContext();
        // pendingSync can only raise the flag here; an event without it leaves an earlier request
        // standing.
        if (pendingSync) {
            hasPendingSync = true;
        }
        // The message is stored for every event, including ones that show no dialog, so the next
        // dialog that reads errorMessage shows the latest text.
        errorMessage = message;

        // States 1 to 4 and 10 to 16 all show the sync-error dialog, id 17. Example: state 9 with
        // reason 48 goes to id 14, showOutdatedServerDialog; state 9 with a reason other than 47
        // or 48 shows nothing.
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                handleDialogId(17);
                break;
            case 6:
                // A change-password event is dropped while a prompt is already pending or while
                // the user is in the enter-password dialog, so repeated rejections do not stack
                // prompts.
                if (!passwordPromptPending && !passwordEditing) {
                    // The flag is set before the dialog is shown, so an event arriving during
                    // showing cannot open a second prompt. It is cleared when the prompt is left,
                    // by its Edit or Cancel button or by Back.
                    passwordPromptPending = true;
                    handleDialogId(7);
                }
                break;
            case 7:
                handleDialogId(15);
                break;
            case 9:
                if (reason == 47) {
                    handleDialogId(13);
                } else if (reason == 48) {
                    handleDialogId(14);
                }
                break;
            // Reason 50 asks the user to turn Wi-Fi on and reason 51 to connect to a network; any
            // other reason with state 17 shows nothing.
            case 17:
                if (reason == 50) {
                    handleDialogId(25);
                } else if (reason == 51) {
                    handleDialogId(26);
                }
                break;
            // Every unlisted state, such as 5 or 8, shows the unexpected-error dialog only when
            // reason is 0. Example: state 5 with reason 3 just updates errorMessage and
            // hasPendingSync.
            default:
                if (reason == 0) {
                    handleDialogId(6);
                }
                break;
        }

    }

    /**
     * Static, so one flag is shared by every instance of every subclass. True from the moment a
     * change-password prompt is requested until that prompt is left or its Edit button is pressed.
     */
    protected static boolean passwordPromptPending = false;
    /**
     * Also static; true from the Edit button of the change-password prompt until any exit from the
     * enter-password dialog, and while true onSyncMessage ignores change-password events.
     */
    protected static boolean passwordEditing = false;
    
    
    /**
     * The host whose password the enter-password dialog saves and asks the service to check; it is
     * read when OK is pressed, not when the dialog is built.
     */
    protected HostInfo host = null;
    /**
     * The no-argument constructor ties the Handler to the Looper of the thread constructing this
     * object, so posted hooks run on that thread; constructing on a thread without a Looper
     * throws.
     */
    protected final Handler handler = new Handler();
    
    protected SyncManagerProperties syncProperties = null;
    /**
     * In this class it is set only by onServiceConnected and cleared by onServiceDisconnected; the
     * buttons that send requests read it at click time.
     */
    protected WiFiService wifiService = null;
    /**
     * One connection instance serves every bind and unbind, since unbindService must receive the
     * same object that was passed to bindService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is bound; keep a direct reference to it.
            if (bound) {
                // The cast reaches the service object directly through its local binder; a binder
                // of any other type would throw ClassCastException here.
                final WiFiService.LocalBinder binder = (WiFiService.LocalBinder) service;
                wifiService = binder.getService();
                // The hook is posted rather than called, so onHostServiceReady runs on the
                // handler's thread after this callback has returned, with wifiService already set.
                handler.post(new HostServiceReadyTask());
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // The connection with the service was lost.
            bound = false;
            // bound is cleared so stopListening will not unbind, and wifiService is nulled before
            // the lost hook is posted, so the hook already sees the service gone.
            wifiService = null;
            handler.post(new HostServiceLostTask());
        }
    };

    /**
     * Called on the handler's thread once the service is bound and wifiService holds it.
     */
    protected abstract void onHostServiceReady();
    /**
     * Wraps the ready hook as a Runnable so it can be posted through handler.
     */
    public class HostServiceReadyTask implements Runnable {

        public void run() {
            onHostServiceReady();
            
        }
        
    }
    
    

    /**
     * Called on the handler's thread after the connection is lost, with bound and wifiService
     * already cleared.
     */
    protected abstract void onHostServiceLost();
    public class HostServiceLostTask implements Runnable {

        public void run() {
            onHostServiceLost();
        }
        
    }
    
    /**
     * True from a bind request until stopListening unbinds or the connection drops.
     */
    private boolean bound = false;
    /**
     * While true, startListening neither attaches to SyncNotifier nor binds; stopListening clears
     * it.
     */
    protected boolean bindingDisabled = false;
    /**
     * Supplies the Context for every dialog and receives the refresh calls made when dialogs
     * close.
     */
    protected ListViewHost hostActivity = null;
    
    /**
     * Routes a dialog id to its builder and returns that builder's result, which is true for each
     * id listed. An id not listed, such as 8 or 19, returns false, and an exception while building
     * or showing a dialog is logged and also yields false.
     */
    @Override
    public boolean handleDialogId(int id) {
        boolean retVal = false;
        try {

            switch (id) {
                case 6:
                    retVal = showUnexpectedErrorDialog(id);
                    break;
                case 7:
                    retVal = showChangePasswordDialog(id);
                    break;
                case 9:
                    retVal = showEnterPasswordDialog(id);
                    break;
                case 10:
                    retVal = showAddHostDialog(id);
                    break;
                case 11:
                    retVal = showInvalidHostDialog(id);
                    break;
                case 12:
                    retVal = showValidatingHostDialog(id);
                    break;
                case 13:
                    retVal = showOldClientDialog(id);
                    break;
                case 14:
                    retVal = showOutdatedServerDialog(id);
                    break;
                case 15:
                    retVal = showCannotValidateHostDialog(id);
                    break;
                case 17:
                    retVal = showSyncErrorDialog(id);
                    break;
                case 18:
                    retVal = showLookingForHostsDialog(id);
                    break;
                case 20:
                    retVal = showNoHostsFoundDialog(id);
                    break;
                case 25:
                    retVal = showWifiNotEnabledDialog(id);
                    break;
                case 26:
                    retVal = showWifiNotConnectedDialog(id);
                    break;
                case 35:
                    retVal = showUpgradePrompt(id);
                    break;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return retVal;
    }

    /**
     * Shows errorMessage under the sync-error title with an upgrade button and a decline button;
     * both dismiss through dialogState, and the upgrade button then shows a short toast with the
     * market-communication-failed text.
     */
    private boolean showUpgradePrompt(int id) {
        Context context = hostActivity.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.sync_error));
        builder.setMessage(errorMessage);
        builder.setPositiveButton(context.getString(R.string.upgrade_to_premium),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialogState.dismissDialog();
                        if (wifiService != null) {
                        }
                        Toast.makeText(
                                hostActivity.getContext(),
                                hostActivity.getContext().getString(R.string.market_communication_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                });
        builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialogState.dismissDialog();
            }
        });
        dialogState.showDialog(id, builder.create());
        return true;
    }

    /**
     * Shows the latest errorMessage with one OK button. OK cancels the dialog, which runs the
     * cancel listener and its dismissDialog, then, only if a pending sync was flagged, dismisses
     * again and refreshes hostActivity. Back runs only the cancel listener, so it never refreshes.
     */
    private boolean showSyncErrorDialog(int id) {
        Context context = hostActivity.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.sync_error));
        builder.setMessage(errorMessage).setNeutralButton(context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int id) {
                        // cancel rather than dismiss, so the cancel listener below runs for OK as
                        // well as for Back.
                        dialog.cancel();
                        if (hasPendingSync) {
                            dialogState.dismissDialog();
                            hostActivity.refresh();
                        }
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialogState.dismissDialog();

            }
        });
        dialogState.showDialog(id, builder.create());
        return true;
    }

    /**
     * Same flow as the sync-error dialog under the unexpected-error title: OK refreshes only while
     * hasPendingSync is true, and Back only dismisses.
     */
    private boolean showUnexpectedErrorDialog(int id) {
        Context context = hostActivity.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.unexpected_error));
        builder.setMessage(errorMessage).setNeutralButton(context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        if (hasPendingSync) {
                            dialogState.dismissDialog();
                            hostActivity.refresh();
                        }
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialogState.dismissDialog();

            }
        });

        dialogState.showDialog(id, builder.create());
        return true;
    }

    /**
     * The prompt raised by a password-rejection event. Edit hands over to the enter-password
     * dialog; Cancel and Back clear the pending flag, dismiss and refresh.
     */
    private boolean showChangePasswordDialog(int id) {
        Context context = hostActivity.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.change_password));
        builder.setMessage(context.getString(R.string.invalid_password_text));
        builder.setPositiveButton(context.getString(R.string.edit_password),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // passwordEditing is raised before passwordPromptPending is cleared, so
                        // the guard in onSyncMessage stays closed throughout the move to the entry
                        // dialog.
                        passwordEditing = true;
                        passwordPromptPending = false;
                        handleDialogId(9);
                    }
                });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // The pending flag is cleared here and by the cancel listener, so closing the
                // prompt in any way lets later prompts show.
                passwordPromptPending = false;
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                passwordPromptPending = false;
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });

        dialogState.showDialog(id, builder.create());
        return true;
    }

    /**
     * Offers to send a download link: the button starts an ACTION_SEND intent with a text/html
     * type and a subject and body from string resources, then dismisses and refreshes.
     */
    private boolean showOutdatedServerDialog(int id) {
        final Context context = hostActivity.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.outdated_server_title));
        builder.setMessage(context.getString(R.string.outdated_server_message)).setNeutralButton(
                context.getString(R.string.send_update_link), new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/html");
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                context.getString(R.string.email_link_to_download_subject));
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                context.getString(R.string.email_link_to_download_message));
                        context.startActivity(emailIntent);
                        dialogState.dismissDialog();
                        hostActivity.refresh();
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });

        dialogState.showDialog(id, builder.create());
        return true;
    }

    /**
     * The button opens a store page for this app built from its package name, with a flag in
     * SyncSettings choosing which of two store addresses is used, then dismisses and refreshes.
     */
    private boolean showOldClientDialog(int id) {
        final Context context = hostActivity.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.old_client_title));
        builder.setMessage(context.getString(R.string.old_client_message)).setNeutralButton(
                context.getString(R.string.update_client), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (!SyncSettings.isAmazonBuild) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id="
                                    + context.getPackageName()));
                            context.startActivity(i);
                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://www.amazon.com/gp/mas/dl/android/" + context.getPackageName()));
                            context.startActivity(i);
                        }
                        dialogState.dismissDialog();
                        hostActivity.refresh();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });

        dialogState.showDialog(id, builder.create());
        return true;
    }

    /**
     * Inflates the password layout and reads its field only when OK is pressed. A non-empty entry
     * is saved for host through SyncSettings.setPassword, then the service is asked to check the
     * password. Every exit clears passwordEditing so later change-password events can show a
     * prompt again.
     */
    private boolean showEnterPasswordDialog(int id) {
        final Context context = hostActivity.getContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.enter_password_dialog, null);
        builder.setTitle(context.getString(R.string.enter_password));
        builder.setView(view);

        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                passwordEditing = false;
                EditText passwordEdit = (EditText) view.findViewById(R.id.password_edit);
                String password = passwordEdit.getText().toString();
                // Example: pressing OK with an empty field skips the save but still asks for a
                // check, which then uses whatever password is already stored.
                if (password.length() > 0) {
                    SyncSettings.setPassword(host, password, context);
                }
                wifiService.requestPasswordCheck(host);
                dialogState.dismissDialog();
            }
        });

        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                passwordEditing = false;
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                passwordEditing = false;
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });

        dialogState.showDialog(id, builder.create());
        return true;
    }

    /**
     * Manual entry of an address and port. OK validates both; a bad value opens the invalid-host
     * dialog, and a good pair opens the validating spinner and asks the service to connect to a
     * new HostInfo built from the two strings. Cancel and Back dismiss and refresh.
     */
    private boolean showAddHostDialog(int id) {
        final Context context = hostActivity.getContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View manualAdd = inflater.inflate(R.layout.add_manual_host, null);
        builder.setTitle(R.string.manually_add_hosts_title);
        builder.setView(manualAdd);
        builder.setPositiveButton(R.string.manually_add_hosts_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String ipAddress = ((EditText) manualAdd.findViewById(R.id.ipAddressEdit)).getText().toString();
                String portNumber = ((EditText) manualAdd.findViewById(R.id.portNumberEdit)).getText().toString();
                if ((!isValidAddress(ipAddress)) || (!isValidPort(portNumber))) {
                    handleDialogId(11);
                } else {
                    // The spinner is shown before the connect request is sent.
                    handleDialogId(12);

                    // The port is passed as the typed text, already known to parse within range.
                    HostInfo newHost = new HostInfo(ipAddress, portNumber);
                    wifiService.requestConnect(newHost);

                }

            }

            // Accepts 1024 through 65535 inclusive, so 8080 passes while 80 and 70000 fail.
            private boolean isValidPort(String value) {
                return isInRange(value, 1024, 65535);
            }

            // Inclusive range check on a decimal string. Text that Integer.parseInt rejects, such
            // as an empty string or 12a, is logged and counts as out of range instead of throwing.
            private boolean isInRange(String value, int low, int high) {
                boolean retVal = false;
                try {
                    int val = Integer.parseInt(value);

                    if ((val >= low) && (val <= high))
                        retVal = true;
                } catch (Exception e) {
                    Logger.logException(e);
                }
                return retVal;
            }

            private boolean isValidAddress(String value) {
                boolean retVal = false;
                // split takes a regular expression, so the dot is escaped; an unescaped dot would
                // match every character.
                String[] split = value.split("\\.");

                if (split.length == 4) {
                    retVal = true;

                    // The loop stops at the first bad part, so later parts are not parsed or
                    // logged.
                    for (int i = 0; i < split.length; i++) {
                        if (!isInRange(split[i], 0, 255)) {
                            retVal = false;
                            break;
                        }
                    }
                }
                return retVal;
            }
        });

        builder.setNegativeButton(R.string.manually_add_hosts_cancel, new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int id) {
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });

        dialogState.showDialog(id, builder.create());
        return true;
    }

    /**
     * Indeterminate spinner shown while a manually entered host is checked; it has no buttons, and
     * Back only dismisses it through dialogState without refreshing.
     */
    private boolean showValidatingHostDialog(int id) {
        final Context context = hostActivity.getContext();
        final ProgressDialog loading = new ProgressDialog(context);
        loading.setMessage(context.getString(R.string.validating_host));
        loading.setIndeterminate(true);
        loading.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialogState.dismissDialog();

            }
        });
        dialogState.showDialog(id, loading);

        return true;
    }

    /**
     * Its only button opens the add-host dialog again with a newly inflated form, so the user
     * re-enters both values; Back dismisses and refreshes.
     */
    private boolean showInvalidHostDialog(int id) {
        final Context context = hostActivity.getContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.invalid_host_title);
        builder.setMessage(R.string.invalid_host_message);
        builder.setNeutralButton(R.string.manually_add_hosts_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                handleDialogId(10);

            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });
        dialogState.showDialog(id, builder.create());

        return true;
    }

    /**
     * Shown for state 7 events; like the invalid-host dialog, its button leads back to manual
     * entry and Back dismisses and refreshes.
     */
    private boolean showCannotValidateHostDialog(int id) {
        final Context context = hostActivity.getContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.cannot_validate_host_title);
        builder.setMessage(R.string.cannot_validate_host_message);
        builder.setNeutralButton(R.string.manually_add_hosts_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                handleDialogId(10);

            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });

        dialogState.showDialog(id, builder.create());

        return true;
    }
    
    /**
     * Protected, so subclasses can call or override it. Indeterminate spinner with two buttons:
     * manual entry opens the add-host dialog and Cancel refreshes. Its buttons dismiss the dialog
     * object itself rather than going through dialogState, and Back only refreshes.
     */
    protected boolean showLookingForHostsDialog(int id) {
        final Context context = hostActivity.getContext();
        final ProgressDialog loading = new ProgressDialog(context);
        loading.setMessage(context.getString(R.string.looking_for_hosts));
        loading.setIndeterminate(true);

        loading.setButton(ProgressDialog.BUTTON_POSITIVE,
                          context.getString(R.string.no_hosts_found_manually_enter),
                          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handleDialogId(10);
            }
        });

        loading.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                hostActivity.refresh();
            }
        });

        loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                hostActivity.refresh();
            }
        });
        dialogState.showDialog(id, loading);
        return true;
    }

    /**
     * The enable button turns Wi-Fi on through WifiManager.setWifiEnabled, then dismisses and
     * refreshes; Cancel and Back only dismiss and refresh.
     */
    private boolean showWifiNotEnabledDialog(int id) {
        final Context context = hostActivity.getContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.wifi_not_enabled_title));
        builder.setMessage(context.getString(R.string.wifi_not_enabled_text));

        builder.setPositiveButton(context.getString(R.string.wifi_not_enabled_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The Wi-Fi system service is fetched at click time from the dialog's
                        // Context.
                        WifiManager wfm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        wfm.setWifiEnabled(true);
                        dialogState.dismissDialog();
                        hostActivity.refresh();
                    }
                });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });

        dialogState.showDialog(id, builder.create());

        return true;
    }

    /**
     * The button opens the system Wi-Fi settings screen, then dismisses and refreshes; Cancel and
     * Back only dismiss and refresh.
     */
    private boolean showWifiNotConnectedDialog(int id) {
        final Context context = hostActivity.getContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.wifi_not_connected_title));
        builder.setMessage(context.getString(R.string.wifi_not_connected_text));

        builder.setPositiveButton(context.getString(R.string.wifi_not_connected_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            // FLAG_ACTIVITY_NEW_TASK lets the settings activity start from a
                            // Context that need not be an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Exception e) {

                        }
                        dialogState.dismissDialog();
                        hostActivity.refresh();
                    }
                });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });

        dialogState.showDialog(id, builder.create());

        return true;
    }

    /**
     * The message is an HTML string resource rendered with Html.fromHtml. Keep looking restarts
     * the search, manual entry opens the add-host dialog, and the firewall button opens
     * HelpActivity, then dismisses and refreshes; Back dismisses and refreshes.
     */
    private boolean showNoHostsFoundDialog(int id) {
        final Context context = hostActivity.getContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml(context.getString(R.string.no_hosts_found_message)));
        builder.setTitle(context.getString(R.string.no_hosts_found_title));
        builder.setPositiveButton(context.getString(R.string.no_hosts_found_keep_looking),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // The spinner is shown before the scan request, so it is already up while
                        // the scan runs.
                        handleDialogId(18);
                        wifiService.requestHostScan();
                    }
                });

        builder.setNeutralButton(context.getString(R.string.no_hosts_found_manually_enter), new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int id) {
                handleDialogId(10);               
            }
        });
        
        builder.setNegativeButton(context.getString(R.string.no_hosts_found_firewall), new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent i = new Intent();
                        i.setComponent(new ComponentName(hostActivity.getContext(), HelpActivity.class));
                        context.startActivity(i);
                        dialogState.dismissDialog();
                        hostActivity.refresh();
                    }
                });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        dialogState.dismissDialog();
                        hostActivity.refresh();
                    }
                });
        dialogState.showDialog(id, builder.create());
        return true;
    }
    
    /**
     * The five market dialogs share one shape: a fixed title and message from resources, one OK
     * button that only dismisses through dialogState, and setCancelable(false), so Back cannot
     * close them and none of them refreshes hostActivity.
     */
    protected boolean showMarketErrorDialog(int id) {
        final Context context = hostActivity.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.market_error_message))
                .setTitle(context.getString(R.string.market_error_title))
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int id) {
                        dialogState.dismissDialog();
                    }

                }).setCancelable(false);

        dialogState.showDialog(id, builder.create());
        return true;
    }
    
    /**
     * Same non-cancelable one-button shape, with the market-out-of-date title and message.
     */
    protected boolean showMarketOutOfDateDialog(int id) {
        final Context context = hostActivity.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.market_out_of_date_message))
                .setTitle(context.getString(R.string.market_out_of_date_title))
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialogState.dismissDialog();
                    }
                }).setCancelable(false);
        dialogState.showDialog(id, builder.create());
        return true;
    }
    
    /**
     * Same shape, with the market-service-unavailable title and message.
     */
    protected boolean showMarketUnavailableDialog(int id) {
        final Context context = hostActivity.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.market_service_unavailable_message))
                .setTitle(context.getString(R.string.market_service_unavailable_title))
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int id) {
                        dialogState.dismissDialog();
                    }

                }).setCancelable(false);

        dialogState.showDialog(id, builder.create());
        return true;
    }
    
    /**
     * Same shape, with the billing-unavailable title and message.
     */
    protected boolean showMarketBillingDialog(int id) {
        final Context context = hostActivity.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.market_billing_unavailable_message))
                .setTitle(context.getString(R.string.market_billing_unavailable_title))
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int id) {
                        dialogState.dismissDialog();
                    }

                }).setCancelable(false);

        dialogState.showDialog(id, builder.create());
        return true;
    }
    
    /**
     * Same shape, with the market-success title and message; OK is the only way out.
     */
    protected boolean showMarketSuccessDialog(int id) {
        final Context context = hostActivity.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.market_success_message))
                .setTitle(context.getString(R.string.market_success_title))
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int id) {
                        dialogState.dismissDialog();
                    }

                }).setCancelable(false);

        dialogState.showDialog(id, builder.create());
        return true;
    }

    
}
