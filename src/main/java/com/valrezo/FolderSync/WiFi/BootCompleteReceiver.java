package com.valrezo.FolderSync.WiFi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.valrezo.tools.Logger;

/**
 * <p/>
 * <p>A simple class for receiving broadcasts such as a boot completed event.  Billing
 * broadcasts are passed on to the service; any other event reschedules the syncs.
 */
public class BootCompleteReceiver
    extends BroadcastReceiver
{
    /*-------------------------------------------------------------------------------------------------------------------------------------------*
     * Broadcast Receiver Methods
     *-------------------------------------------------------------------------------------------------------------------------------------------*/

    /**
     * Forward billing broadcasts to the service, otherwise reschedule the syncs.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any exception from forwarding or scheduling is logged and swallowed, so a failure never
        // propagates out of the broadcast callback.
        try
        {
            String action = intent.getAction();

            if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action) ||
                "com.android.vending.billing.IN_APP_NOTIFY".equals(action) ||
                "com.android.vending.billing.RESPONSE_CODE".equals(action))
            {
                // A new intent carrying the same action and extras is built and aimed explicitly
                // at WiFiService, so only that service receives the billing data.
                Intent i = new Intent(action);
                i.putExtras(intent);
                i.setComponent(new ComponentName(context, WiFiService.class));
                context.startService(i);
            }
            else
            {
                // Every action other than the three billing ones, including boot completion, leads
                // to rescheduling the syncs.
                SyncScheduler.scheduleSync(context);
            }
        }
        catch (Exception e)
        {
            Logger.logException(e);
        }
    }
}
