/*
 * Activity that only inflates the about layout when created; it keeps no state and handles no
 * input.
 */
package com.braranix.tetherWifi;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's name; opened from the main screen's About menu item.
 */
public class About extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
