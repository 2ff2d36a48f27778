/*
 * Opens the app through Device.open, lets one client-list refresh pass, then prints the title and
 * walks the content view tree: list rows one per line with line breaks shown as " | ", text views
 * with their class name, and other groups by recursion into their children.
 */
package com.braranix.tetherWifi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone's launcher does, on the device stand-in in stubs/, and prints what
 * its screen shows. The README's start command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void open() throws Exception {
		Activity activity = Device.open().get();
		Thread.sleep(1500); // the client list is read every second
		// With a condition that is already true, idleUntil runs the main looper once, delivering
		// what the refresh posted.
		Device.idleUntil(() -> true);
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	private static void print(View view) {
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			// The adapter is checked on every pass, so a list without one prints no rows.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				System.out.println("  " + list.getAdapter().getItem(i).toString().replace("\n", " | "));
			}
		} else if (view instanceof TextView) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
