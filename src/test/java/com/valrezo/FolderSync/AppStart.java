package com.valrezo.FolderSync;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrezo.FolderSync.WiFi.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app in its Robolectric host as a user's tap on the launcher icon does,
 * prints the dashboard's visible text and writes a screenshot of it (system property
 * "dashboard.png", default target/dashboard.png). Run with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@After
	public void tearDown() {
		// Runs after each test, even a failing one, so the next test starts from a fresh host.
		AppHost.uninstall();
	}

	@Test
	public void start() throws Exception {
		Launcher launcher = AppHost.launch().get();
		View root = launcher.getWindow().getDecorView();
		printText(root);
		// Uses the decor view's laid-out size; createBitmap throws IllegalArgumentException if the
		// width or height is 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// getAbsoluteFile makes sure getParentFile is not null when the property is a bare file
		// name.
		File file = new File(System.getProperty("dashboard.png", "target/dashboard.png")).getAbsoluteFile();
		// Creates target/ when it does not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}

	private static void printText(View view) {
		// isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
		// whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printText(group.getChildAt(i));
			}
		}
	}
}
