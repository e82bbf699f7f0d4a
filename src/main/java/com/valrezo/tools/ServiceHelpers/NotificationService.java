/*
 * Base for intent services that can show notifications. In onCreate it looks up the notification
 * manager, then finds the foreground methods by reflection on the runtime class. It first tries
 * the startForeground/stopForeground pair, and falls back to setForeground only when either one is
 * missing. Subclasses supply cleanUp, which onDestroy runs before the superclass teardown.
 */
package com.valrezo.tools.ServiceHelpers;

import android.app.Notification;
import android.app.NotificationManager;

import java.lang.reflect.Method;

public abstract class NotificationService extends JRTIntentService {
    private static final Class<?>[] setForegroundArgTypes = new Class[] { boolean.class };
    private static final Class<?>[] startForegroundArgTypes = new Class[] { int.class, Notification.class };
    private static final Class<?>[] stopForegroundArgTypes = new Class[] { boolean.class };

    protected NotificationManager notificationManager;

    private Method setForegroundMethod;

    private Method startForegroundMethod;

    private Method stopForegroundMethod;

    private Object[] startForegroundArgs = new Object[1];

    private Object[] startForegroundValues = new Object[2];

    private Object[] setForegroundValues = new Object[1];

    public NotificationService(String name) {
        super(name, true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            // getMethod searches public methods, including inherited ones. If both lookups
            // succeed, the early return leaves setForegroundMethod null.
            this.startForegroundMethod = getClass().getMethod("startForeground", startForegroundArgTypes);
            this.stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundArgTypes);
            return;
        } catch (NoSuchMethodException ex) {
            // Both are cleared, even when startForeground alone was found, so the pair is used
            // together or not at all.
            this.startForegroundMethod = (this.stopForegroundMethod = null);
        }
        try {
            // Only without the foreground pair is setForeground needed; if it is missing too,
            // creation aborts with an exception.
            this.setForegroundMethod = getClass().getMethod("setForeground", setForegroundArgTypes);
        } catch (NoSuchMethodException ex) {
            throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Any exception from the subclass cleanup is swallowed, so super.onDestroy always
            // runs.
            cleanUp();
        } catch (Exception ex) {
            ;
        }

        super.onDestroy();
    }

    protected abstract void cleanUp();
}
