/*
 * Test helpers that share one state folder, named by the tether.state system property, with the
 * device's commands, and open the app's database through DatabaseHelper. Tests call reset first so
 * each starts from an empty folder. open then launches the launch activity and runs the main
 * looper until the unpacking dialog closes. click, choose and waitForLatestDialog drive the screen
 * and poll idleUntil, which delivers main-thread messages while the app's own threads finish.
 * read, query and text let tests check what the app left behind.
 */
package com.braranix.tetherWifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: the device stand-in's state, the app's database, and using the app as a user. */
final class Device {
	/**
	 * new File(null) throws NullPointerException, so the class cannot load unless the tether.state
	 * property is set.
	 */
	static final File STATE = new File(System.getProperty("tether.state"));

	/** A new device: no module loaded, no daemon running, no rules; Wifi is on. */
	static void reset() throws IOException {
		if (STATE.exists()) {
			try (Stream<Path> paths = Files.walk(STATE.toPath())) {
				// Reverse order puts every path after everything beneath it, so files go before
				// their folders, which File.delete needs empty; the root goes too and mkdirs
				// recreates it.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		STATE.mkdirs();
	}

	/** A file of the device's state, "" when there is none. */
	static String read(String name) {
		File file = new File(STATE, name);
		try {
			// Bytes are decoded with the platform default charset.
			return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void write(String name, String text) throws IOException {
		// Replaces any file of that name, but the folder must exist, so reset has to run first.
		Files.write(new File(STATE, name).toPath(), text.getBytes());
	}

	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	static void sql(String sql, Object... args) {
		// Opens and closes its own connection on each call, so no handle stays open between steps
		// of a test; args bind to the ? placeholders in order.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL(sql, args);
		db.close();
	}

	/** The first column of each row that sql gives. */
	static List<String> query(String sql) {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) rows.add(c.getString(0));
		c.close();
		db.close();
		return rows;
	}

	/** Opens the app as the launcher does, and waits until it has unpacked its files. */
	@SuppressWarnings("unchecked")
	static ActivityController<tetherWifi> open() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the manifest's launcher entry rather than being named here; the
		// cast is unchecked.
		Class<tetherWifi> screen = (Class<tetherWifi>) Class.forName(launch.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and makes the screen visible.
		ActivityController<tetherWifi> controller = Robolectric.buildActivity(screen, launch).setup();
		// Holds once no dialog shown since the start is still showing, which covers the unpacking
		// progress dialog and holds at once if none was shown.
		idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		return controller;
	}

	/** Runs the main looper while the app's threads work, until done holds: 30 s at most. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Delivers every main-looper message posted so far, including those the app's worker
			// threads posted while this loop slept.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			// done is checked before the deadline, so a condition met on the last pass still
			// passes; after 30000 ms without it the test fails.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits until the dialog that an action showed (its progress dialog) is closed. */
	static void waitForLatestDialog() throws InterruptedException {
		// The latest dialog is taken right after the action, so nothing else may show a dialog in
		// between or this waits on the wrong one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		idleUntil(() -> !dialog.isShowing());
	}

	/** Presses the button with the id and waits until its work is done. */
	static void click(Activity activity, int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		waitForLatestDialog();
	}

	/** Opens the options menu as the Menu key does. */
	static Menu menu(Activity activity) {
		activity.openOptionsMenu();
		// The shadow's options menu is the one the activity just built, so items reflect its
		// current visibility rules.
		return shadowOf(activity).getOptionsMenu();
	}

	/** Chooses the item from the options menu, where it must show. */
	static void choose(Activity activity, int id) {
		Menu menu = menu(activity);
		// findItem gives null for an unknown id, which fails here with NullPointerException.
		assertTrue(menu.findItem(id).isVisible());
		// Flags 0 make this act as a normal selection of the item.
		menu.performIdentifierAction(id, 0);
	}

	static String text(Activity activity, int id) {
		// The view must be a TextView or a subclass such as Button, else the cast fails.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
