package com.valrezo.FolderSync.WiFi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.valrezo.FolderSync.Launcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Does the part of the Android host that Robolectric leaves out, for the start and the tests:
 * creates WiFiService for the screens that bind to it, hands it the intents started for it and
 * runs the main looper. Discovery is pointed at this machine, so no datagram leaves it.
 */
public final class AppHost {
	/**
	 * Null between uninstall and the next install; pump skips start intents while it is null.
	 */
	public static WiFiService service;
	private static ActivityController<Launcher> launched;
	/**
	 * Never reset between tests, so every onStartCommand call gets a new id.
	 */
	private static int startId = 0;

	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Prepares the host before the first screen starts. */
	public static void install() {
		Application app = app();
		// Committed synchronously, before the service is created, so the discovery groups are in
		// place when it reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("discoveryGroups", "127.0.0.1,127.0.0.1").commit();
		// One service per install; the bind registration below hands its binder to every screen
		// that binds to WiFiService.
		service = Robolectric.buildService(WiFiService.class).create().get();
		ComponentName name = new ComponentName(app, WiFiService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
	}

	/** Closes the dashboard that launch started, if still open (it ends its host discovery), and the service. */
	public static void uninstall() {
		// A test may have destroyed the dashboard already; otherwise it goes through pause, stop
		// and destroy in lifecycle order.
		if (launched != null && !launched.get().isDestroyed()) {
			launched.pause().stop().destroy();
		}
		launched = null;
		if (service != null) {
			service.onDestroy();
			service = null;
		}
		try { // the database's shared instance holds this test's app: the next test opens its own
			java.lang.reflect.Field db = FolderPairDatabase.class.getDeclaredField("instance");
			db.setAccessible(true);
			db.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Launches the app as its launcher icon does. */
	public static ActivityController<Launcher> launch() {
		// Install must come first so the dashboard's bind finds the service.
		install();
		launched = Robolectric.buildActivity(Launcher.class).setup();
		pump();
		return launched;
	}

	/** Runs the main looper and hands the service the intents started for it, until both are idle. */
	public static void pump() {
		Application app = app();
		// Bounded at 50 rounds so a service that keeps starting itself cannot loop forever; after
		// that it returns without error.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started == null) {
				return;
			}
			// Only intents for WiFiService are delivered; any other started service is dropped.
			if (service != null && started.getComponent() != null
					&& WiFiService.class.getName().equals(started.getComponent().getClassName())) {
				service.onStartCommand(started, 0, ++startId);
			}
		}
	}

	/** Pumps until the condition holds, or fails after the given time. */
	public static void waitFor(String what, long millis, BooleanSupplier condition) {
		// The host stub answers on real threads, so idling the looper is not enough; this polls on
		// the wall clock.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			pump();
			// The condition is checked after a pump even when millis is 0, so it is always tried
			// at least once.
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Sends a system broadcast to the receivers that the manifest declares for it, as Android does. */
	public static void broadcast(Intent intent) {
		for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				// Each receiver is built through its public no-argument constructor and gets a
				// copy of the intent addressed to it.
				BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance();
				receiver.onReceive(app(), new Intent(intent).setClassName(app(), info.activityInfo.name));
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		pump();
	}

	/** Starts the activity that the given one started last, as Android would. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// An activity started without a component makes this fail, as does one of another class.
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return start(type, intent);
	}

	/** Starts the activity with the intent as Android delivers it: through a Parcel. */
	public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		// Writing the intent to a parcel and reading it back fails on extras that cannot cross a
		// process, as a real start would.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The parcel must be rewound before reading.
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Without the app's class loader, Parcelable extras such as HostInfo and FolderPair could
		// not be read back.
		delivered.setExtrasClassLoader(AppHost.class.getClassLoader());
		ActivityController<T> controller = Robolectric.buildActivity(type, delivered).setup();
		pump();
		return controller;
	}
}
