/*
 * Drives the main screen end to end on a fresh device per test. open launches the app and waits
 * for unpacking; start and click press a button and wait for its progress dialog. Each test then
 * checks the screen text and what the device's commands left in the state folder: loaded modules
 * in modules, the dnsmasq config in running.dnsmasq and firewall rules in iptables.filter.
 * errorShown reads the latest alert, which a failing script produces, and the app is closed after
 * each test that opened it.
 */
package com.braranix.tetherWifi;

import static com.braranix.tetherWifi.Device.choose;
import static com.braranix.tetherWifi.Device.click;
import static com.braranix.tetherWifi.Device.idleUntil;
import static com.braranix.tetherWifi.Device.menu;
import static com.braranix.tetherWifi.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TetherWifiTest {
	/**
	 * Client MACs in the stored upper-case colon form, so they compare directly with table rows
	 * and rule text.
	 */
	private static final String CLIENT = "AA:BB:CC:DD:EE:01";
	private static final String OTHER = "AA:BB:CC:DD:EE:02";

	private ActivityController<tetherWifi> controller;
	private tetherWifi app;

	@Before
	public void newDevice() throws Exception {
		Device.reset();
	}

	@After
	public void closeApp() {
		// JUnit makes a new instance per test, so controller is null only when the test never
		// opened the app.
		if (controller != null) controller.pause().stop().destroy();
	}

	private void open() throws Exception {
		controller = Device.open();
		app = controller.get();
	}

	private void start() throws Exception {
		click(app, R.id.ButtonStart);
	}

	private String errorShown() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void openingUnpacksTheFilesAndShowsStoppedWhileWifiIsOn() throws Exception {
		open();
		// Index 0 is the first dialog shown since the start, the unpacking one, which open has
		// already waited to close.
		Dialog unpacking = ShadowDialog.getShownDialogs().get(0);
		assertEquals("Please Wait.  Required Files are Being Unpacked...",
				shadowOf((AlertDialog) unpacking).getMessage());
		assertFalse(unpacking.isShowing());
		for (String name : Arrays.asList("tether.sh", "dnsmasq", "dnsmasq.conf", "dnsmasq.sh",
				"MACFilter.sh", "iptables", "tiwlan.ini")) {
			// The files are unpacked into the parent of getFilesDir, the app's data folder, and
			// each must be executable so the shell can run it.
			File file = new File(app.getFilesDir().getParent(), name);
			assertTrue(name, Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_EXECUTE));
		}
		assertEquals("Start", text(app, R.id.ButtonStart));
		assertEquals("Stop", text(app, R.id.ButtonStop));
		assertEquals("Stopped", text(app, R.id.TextStatus));
	}

	@Test
	public void openingWithWifiOffAndWlanLoadedShowsRunning() throws Exception {
		// A wlan line in modules with Wifi off makes the screen report Running at once, without
		// Start.
		Device.write("modules", "wlan 0 0 - Live\n");
		Device.wifi().setWifiEnabled(false);
		open();
		assertEquals("Running", text(app, R.id.TextStatus));
	}

	@Test
	public void startTurnsWifiOffAndLoadsWlan() throws Exception {
		open();
		start();
		assertEquals("Running", text(app, R.id.TextStatus));
		assertFalse(Device.wifi().isWifiEnabled());
		// Start leaves a wlan line in modules and a dnsmasq config naming tiwlan0.
		assertTrue(Device.read("modules").startsWith("wlan "));
		assertTrue(Device.read("running.dnsmasq").contains("interface=tiwlan0"));
	}

	@Test
	public void startFailingShowsTheScriptsMessageAndTurnsWifiOnAgain() throws Exception {
		// wlan is already listed, so insmod in the start script fails with "File exists"; the app
		// shows the script's output after its own prefix and turns Wifi back on.
		Device.write("modules", "wlan 0 0 - Live\n");
		open();
		start();
		assertTrue(errorShown(), errorShown().startsWith("Cannot start Tether service. Error: insmod"));
		assertTrue(errorShown(), errorShown().contains("File exists"));
		assertTrue(Device.wifi().isWifiEnabled());
		assertEquals("Stopped", text(app, R.id.TextStatus));
	}

	@Test
	public void stopEmptiesTheClientsAndTurnsWifiOnAgain() throws Exception {
		open();
		start();
		// A lease stored while running, which Stop must clear.
		Device.sql("INSERT INTO DHCPEntries VALUES (?,?,?)", CLIENT, "192.168.2.100", "phone");
		click(app, R.id.ButtonStop);
		assertEquals("Stopped", text(app, R.id.TextStatus));
		assertEquals(Arrays.asList(), Device.query("SELECT MAC FROM DHCPEntries"));
		assertTrue(Device.wifi().isWifiEnabled());
		// Stop leaves modules empty, so the module was unloaded.
		assertEquals("", Device.read("modules"));
	}

	@Test
	public void stopWhenNotStartedShowsTheScriptsMessage() throws Exception {
		open();
		click(app, R.id.ButtonStop);
		// No dnsmasq runs without Start, so the stop script's killall fails and its output is
		// shown.
		assertTrue(errorShown(), errorShown().startsWith("Cannot stop Tether service. Error: killall dnsmasq"));
		assertEquals("Stopped", text(app, R.id.TextStatus));
	}

	@Test
	public void clientListShowsHostThenMacAndIpAndOnlyFilteredMacsWhenTheFilterIsOn() throws Exception {
		Device.sql("INSERT INTO DHCPEntries VALUES (?,?,?)", CLIENT, "192.168.2.100", "phone");
		Device.sql("INSERT INTO DHCPEntries VALUES (?,?,?)", OTHER, "192.168.2.101", "laptop");
		// Two leases, but only OTHER is in the filter list.
		Device.sql("INSERT INTO MACFilter VALUES (?)", OTHER);
		open();
		ListView list = app.getListView();
		// The list is filled from a background read on a timer, so the test waits until both rows
		// arrive.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Each row shows the host, a line break, then MAC and IP.
		assertEquals("phone\n" + CLIENT + " 192.168.2.100", list.getAdapter().getItem(0).toString());
		choose(app, tetherWifi.MenuEnableMACFilter);
		// With the filter on, only leases whose MAC is in MACFilter stay listed, here laptop.
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("laptop\n" + OTHER + " 192.168.2.101", list.getAdapter().getItem(0).toString());
	}

	@Test
	public void filterChosenWhileStoppedIsOnlyStoredAndStartAppliesIt() throws Exception {
		Device.sql("INSERT INTO MACFilter VALUES (?)", OTHER);
		open();
		choose(app, tetherWifi.MenuEnableMACFilter);
		// While stopped, choosing the item only swaps Enable for Disable and writes no rules.
		assertTrue(menu(app).findItem(tetherWifi.MenuDisableMACFilter).isVisible());
		assertFalse(menu(app).findItem(tetherWifi.MenuEnableMACFilter).isVisible());
		assertEquals("", Device.read("iptables.filter"));
		Device.wifi().setWifiEnabled(false);
		start();
		// Start then applies the stored choice; the rules are polled with idleUntil rather than
		// read once.
		idleUntil(() -> Device.read("iptables.filter").contains("--mac-source " + OTHER + " -j ACCEPT"));
	}

	@Test
	public void filterMenuWhileRunningRefusesAnEmptyListElseAppliesTheMacs() throws Exception {
		Device.wifi().setWifiEnabled(false);
		open();
		start();
		choose(app, tetherWifi.MenuEnableMACFilter);
		// The refusal dialog is captured first; waitForLatestDialog then waits for that same
		// dialog to close.
		Dialog refused = ShadowDialog.getLatestDialog();
		Device.waitForLatestDialog();
		assertEquals("MAC Filter list is empty. \nCannot Turn on MAC Filter",
				((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		// After the refusal Enable still shows and no DROP rule was written.
		assertTrue(menu(app).findItem(tetherWifi.MenuEnableMACFilter).isVisible());
		assertFalse(Device.read("iptables.filter").contains("DROP"));

		Device.sql("INSERT INTO MACFilter VALUES (?)", OTHER);
		choose(app, tetherWifi.MenuEnableMACFilter);
		Device.waitForLatestDialog();
		// Rule order matters: each listed MAC on tiwlan0 is accepted first, then all other
		// forwarding from tiwlan0 is dropped.
		assertTrue(Device.read("iptables.filter").contains("FORWARD -i tiwlan0 -m mac --mac-source " + OTHER
				+ " -j ACCEPT\nFORWARD -i tiwlan0 -j DROP"));
		choose(app, tetherWifi.MenuDisableMACFilter);
		Device.waitForLatestDialog();
		// Disable removes the DROP rule and brings Enable back.
		assertFalse(Device.read("iptables.filter").contains("DROP"));
		assertTrue(menu(app).findItem(tetherWifi.MenuEnableMACFilter).isVisible());
	}

	/** Long-presses the first client row and returns the context menu's items, Add then Remove. */
	private MenuItem[] longPressFirstClient() throws Exception {
		ListView list = app.getListView();
		idleUntil(() -> list.getChildCount() > 0);
		list.getChildAt(0).performLongClick();
		// The dialog's adapter holds the MenuItem objects, so their enabled state can be read
		// before clicking.
		Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
		return new MenuItem[] { (MenuItem) items.getItem(0), (MenuItem) items.getItem(1) };
	}

	@Test
	public void longPressAddsOrRemovesTheClientsMacAndReappliesARunningFilter() throws Exception {
		Device.sql("INSERT INTO DHCPEntries VALUES (?,?,?)", CLIENT, "192.168.2.100", "phone");
		Device.sql("INSERT INTO MACFilter VALUES (?)", OTHER);
		Device.wifi().setWifiEnabled(false);
		open();
		start();

		MenuItem[] items = longPressFirstClient();
		// CLIENT is not yet listed, so only Add is enabled.
		assertTrue(items[0].isEnabled());
		assertFalse(items[1].isEnabled());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// ORDER BY MAC puts CLIENT, ending in 01, before OTHER, ending in 02.
		assertEquals(Arrays.asList(CLIENT, OTHER), Device.query("SELECT MAC FROM MACFilter ORDER BY MAC"));

		choose(app, tetherWifi.MenuEnableMACFilter);
		Device.waitForLatestDialog();
		assertTrue(Device.read("iptables.filter").contains("--mac-source " + CLIENT));
		items = longPressFirstClient();
		// CLIENT is listed now, so only Remove is enabled.
		assertFalse(items[0].isEnabled());
		assertTrue(items[1].isEnabled());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Device.waitForLatestDialog();
		assertEquals(Arrays.asList(OTHER), Device.query("SELECT MAC FROM MACFilter"));
		// Removing while the filter runs rewrites the rules without CLIENT's accept line.
		assertFalse(Device.read("iptables.filter").contains("--mac-source " + CLIENT));
	}

	@Test
	public void aboutFromTheMenuShowsTheAppsName() throws Exception {
		open();
		choose(app, tetherWifi.MenuAbout);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// About is built from the intent the menu item started, as Android would open it.
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		assertEquals("tetherWifi", text(about, R.id.TextName));
	}
}
