/*
 * Tests that lease reports reach the DHCPEntries table. report builds the intent dnsmasq.sh asks
 * am to send and runs dhcpUpdate with it; clients reads the table back as "HOST MAC IP" rows
 * ordered by IP. One test runs the real script with the device's commands first on PATH and
 * rebuilds the intent from the arguments am recorded. Each test starts from an empty state folder.
 */
package com.braranix.tetherWifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeaseTest {
	/**
	 * Prefix of every extra name that dhcpUpdate reads.
	 */
	private static final String EXTRA = "com.braranix.tetherWifi.";

	@Before
	public void newDevice() throws Exception {
		Device.reset();
	}

	/** Starts dhcpUpdate as the device's am does, and checks that it closes. */
	private void report(String op, String mac, String ip, String host) {
		Intent intent = new Intent().putExtra(EXTRA + "MAC", mac).putExtra(EXTRA + "IP", ip).putExtra(EXTRA + "HOST", host);
		if (op != null) intent.putExtra(EXTRA + "OP", op);
		// isFinishing right after create shows that dhcpUpdate closes itself in onCreate rather
		// than staying on screen.
		assertTrue(Robolectric.buildActivity(dhcpUpdate.class, intent).create().get().isFinishing());
	}

	private static List<String> clients() {
		return Device.query("SELECT HOST || ' ' || MAC || ' ' || IP FROM DHCPEntries ORDER BY IP");
	}

	@Test
	public void dnsmasqScriptStartsDhcpUpdateWhichStoresTheLease() throws Exception {
		ProcessBuilder dnsmasq = new ProcessBuilder("sh", "src/main/assets/dnsmasq.sh", "add", "aa:bb:cc:dd:ee:01",
				"192.168.2.100", "phone");
		// Putting the device's system/bin first makes sh find the device's am before any on this
		// machine.
		dnsmasq.environment().put("PATH", System.getProperty("tether.device") + "/system/bin:" + System.getenv("PATH"));
		dnsmasq.environment().put("TETHER_STATE", Device.STATE.getPath());
		assertEquals(0, dnsmasq.start().waitFor());

		// what am was asked: start -n COMPONENT then -e NAME VALUE for each extra
		List<String> request = Arrays.asList(Device.read("am").trim().split(" "));
		assertEquals(Arrays.asList("start", "-n", "com.braranix.tetherWifi/.dhcpUpdate"), request.subList(0, 3));
		Intent intent = new Intent();
		// i + 2 < size stops at the last complete triple; four extras give 3 + 12 = 15 elements,
		// so i takes 3, 6, 9 and 12.
		for (int i = 3; i + 2 < request.size(); i += 3) {
			assertEquals("-e", request.get(i));
			intent.putExtra(request.get(i + 1), request.get(i + 2));
		}
		// Exactly four -e triples were recorded.
		assertEquals(4, intent.getExtras().size());
		Robolectric.buildActivity(dhcpUpdate.class, intent).create();
		// The script was given lower case, yet the row holds the MAC upper case.
		assertEquals(Arrays.asList("phone AA:BB:CC:DD:EE:01 192.168.2.100"), clients());
	}

	@Test
	public void addOldAndDelChangeTheRowForTheIpAndNoOpChangesNothing() {
		report("add", "aa:bb:cc:dd:ee:01", "192.168.2.100", "phone");
		report("add", "aa:bb:cc:dd:ee:02", "192.168.2.101", "laptop");
		// old for a known IP keeps the row but takes the new host name.
		report("old", "aa:bb:cc:dd:ee:01", "192.168.2.100", "renamed");
		assertEquals(Arrays.asList("renamed AA:BB:CC:DD:EE:01 192.168.2.100", "laptop AA:BB:CC:DD:EE:02 192.168.2.101"),
				clients());
		// A report without OP must leave the table as it is; the next assertion shows no row for
		// .102 appeared.
		report(null, "aa:bb:cc:dd:ee:03", "192.168.2.102", "ignored");
		report("del", "aa:bb:cc:dd:ee:01", "192.168.2.100", "renamed");
		assertEquals(Arrays.asList("laptop AA:BB:CC:DD:EE:02 192.168.2.101"), clients());
	}

	@Test
	public void aLeaseForAStoredMacUnderANewIpReplacesItsRow() {
		report("add", "aa:bb:cc:dd:ee:02", "192.168.2.101", "laptop");
		// Same MAC under a new IP: the .101 row goes, so one row per MAC remains, and old at 266
		// does the same.
		report("add", "aa:bb:cc:dd:ee:02", "192.168.2.102", "laptop");
		assertEquals(Arrays.asList("laptop AA:BB:CC:DD:EE:02 192.168.2.102"), clients());
		report("old", "aa:bb:cc:dd:ee:02", "192.168.2.103", "laptop");
		assertEquals(Arrays.asList("laptop AA:BB:CC:DD:EE:02 192.168.2.103"), clients());
	}
}
