/*
 * Tests the MAC filter list screen started from the main screen's menu. Each test opens the main
 * screen on a fresh device and closes it afterwards. openFromMenu keeps the intent the menu item
 * started, pauses the main screen and builds MACList from that intent, as Android would show it on
 * top. add types a MAC, presses Add and returns the alert message, clearing earlier alerts first
 * so null means none was shown.
 */
package com.braranix.tetherWifi;

import static com.braranix.tetherWifi.Device.choose;
import static com.braranix.tetherWifi.Device.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MACListTest {
	private ActivityController<tetherWifi> main;
	private ActivityController<MACList> macList;
	/**
	 * The intent MACList was started with, kept so a result for it can be handed back to the main
	 * screen.
	 */
	private Intent opened;

	@Before
	public void newDevice() throws Exception {
		Device.reset();
		main = Device.open();
	}

	@After
	public void closeApp() {
		// In appRecreatedWhileTheListShowsReopensIt main is by then the reopened screen, so the
		// destroyed first one is not closed twice.
		main.pause().stop().destroy();
	}

	/** Chooses View MAC Filter List on the main screen and opens what it starts. */
	private MACList openFromMenu() {
		choose(main.get(), tetherWifi.MenuViewMACFilterList);
		// getNextStartedActivity takes the intent off the queue, so a second call would not see
		// it.
		opened = shadowOf(main.get()).getNextStartedActivity();
		// Pausing main matches Android pausing the screen underneath when another opens over it.
		main.pause();
		macList = Robolectric.buildActivity(MACList.class, opened).setup();
		return macList.get();
	}

	/** Types the MAC, presses Add and returns the message shown, or null. */
	private String add(Activity screen, String mac) throws InterruptedException {
		// Without the reset an alert from an earlier add would be returned as this add's message.
		ShadowAlertDialog.reset();
		((EditText) screen.findViewById(R.id.EditTextMAC)).setText(mac);
		screen.findViewById(R.id.ButtonAddMAC).performClick();
		// One looper pass lets the click's work finish and any alert appear.
		idleUntil(() -> true);
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void typedMacIsStoredUpperCaseWithColonsAndLongPressRemovesIt() throws Exception {
		MACList screen = openFromMenu();
		ListView list = screen.getListView();
		// Worked case: aa-bb-cc-dd-ee-0f is stored as AA:BB:CC:DD:EE:0F, dashes turned to colons
		// and letters to upper case, and no message is shown.
		assertEquals(null, add(screen, "aa-bb-cc-dd-ee-0f"));
		assertEquals(Arrays.asList("AA:BB:CC:DD:EE:0F"), Device.query("SELECT MAC FROM MACFilter"));
		assertEquals("AA:BB:CC:DD:EE:0F", list.getAdapter().getItem(0));
		// The lower-case duplicate is refused, so the check compares after upper-casing.
		assertEquals("MAC address already exists.", add(screen, "aa:bb:cc:dd:ee:0f"));
		// Five groups are too few, and in the next case g is not a hex digit; neither is added, as
		// the count of 1 confirms.
		assertEquals("MAC address - incorrect format.", add(screen, "aa:bb:cc:dd:ee"));
		assertEquals("MAC address - incorrect format.", add(screen, "aa:bb:cc:dd:ee:0g"));
		assertEquals(1, list.getAdapter().getCount());

		// Rows are laid out on the looper, so the first child view must exist before it can be
		// long-pressed.
		idleUntil(() -> list.getChildCount() > 0);
		list.getChildAt(0).performLongClick();
		// Item 0 of the long-press dialog removes the MAC from both the table and the list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Arrays.asList(), Device.query("SELECT MAC FROM MACFilter"));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void changedListIsReappliedOnReturnWhenTheFilterIsOn() throws Exception {
		Device.sql("INSERT INTO MACFilter VALUES (?)", "AA:BB:CC:DD:EE:01");
		Device.wifi().setWifiEnabled(false);
		Device.click(main.get(), R.id.ButtonStart);
		// With tethering running, turning the filter on applies the rules, and waitForLatestDialog
		// waits for its progress dialog.
		choose(main.get(), tetherWifi.MenuEnableMACFilter);
		Device.waitForLatestDialog();

		add(openFromMenu(), "AA:BB:CC:DD:EE:02");
		macList.pause().stop().destroy();
		// The list closes with a cancel result, then the main screen resumes; that return
		// re-applies the running filter, so the new MAC reaches the rules iptables wrote.
		shadowOf(main.get()).receiveResult(opened, Activity.RESULT_CANCELED, null);
		main.resume();
		Device.waitForLatestDialog();
		assertTrue(Device.read("iptables.filter").contains("--mac-source AA:BB:CC:DD:EE:02"));
	}

	@Test
	public void appRecreatedWhileTheListShowsReopensIt() throws Exception {
		openFromMenu();
		// The main screen is destroyed while MACList is on top; opening anew must start MACList
		// again without closing the main screen.
		main.stop().destroy();
		main = Device.open();
		Intent reopened = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MACList.class.getName(), reopened.getComponent().getClassName());
		assertFalse(main.get().isFinishing());
	}
}
