package com.braranix.tetherWifi;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Has no screen. It applies one DHCP change taken from the intent extras, then closes.
 */
public class dhcpUpdate extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// With no OP extra nothing is changed. With OP present, a missing MAC extra throws at
		// toUpperCase.
		super.onCreate(savedInstanceState);

		// open the database helper
		DatabaseHelper mOpenHelper = new DatabaseHelper(this);

		// read intents
		Intent intent = getIntent();
		// get the value of the Operation
		String OP = intent.getStringExtra("com.braranix.tetherWifi.OP");
		// if it does not exist; no operation
		if (OP != null) {	

			// get the value of MAC, IP and HOST
			String MAC = intent.getStringExtra("com.braranix.tetherWifi.MAC").toUpperCase();
			String IP = intent.getStringExtra("com.braranix.tetherWifi.IP");
			String HOST = intent.getStringExtra("com.braranix.tetherWifi.HOST");
 
			// if new entry
			if (OP.equals("add")) {
				// write the new entry to the database
				SQLiteDatabase db = mOpenHelper.getWritableDatabase();
				// MAC is the primary key, so an "add" for a MAC already stored replaces its row.
				db.execSQL("INSERT OR REPLACE INTO DHCPEntries (MAC,IP,HOST) VALUES (?,?,?)",
						new Object[] { MAC, IP, HOST });
				db.close();
			} else if (OP.equals("old")) {
				// if this entry already exists
				SQLiteDatabase db = mOpenHelper.getWritableDatabase();
				// The entry for this IP is replaced, and so is the MAC's row if it is stored under
				// another IP.
				db.execSQL("DELETE FROM DHCPEntries WHERE IP = ?", new Object[] { IP });
				db.execSQL("INSERT OR REPLACE INTO DHCPEntries (MAC,IP,HOST) VALUES (?,?,?)",
						new Object[] { MAC, IP, HOST });
				db.close();
			} else if (OP.equals("del")) {
				// delete the current DHCP entry from the database
				SQLiteDatabase db = mOpenHelper.getWritableDatabase();
				db.execSQL("DELETE FROM DHCPEntries WHERE IP = ?", new Object[] { IP });
				db.close();	        	
			}
		}
		// Reached on every path, so the activity always closes at once.
		finish();
	}
}
