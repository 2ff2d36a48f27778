package com.braranix.tetherWifi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

	DatabaseHelper(Context context) {
		// Version 3. Raising this number runs onUpgrade, which drops both tables and every stored
		// row.
		super(context, "tetherWifi.db", null, 3);
	}

	// DHCP table: contains the list of MAC, Hostname and IP addresses that are requesting wifi access
	// MAC contain the mac address of the device, in XX:XX:XX:XX:XX:XX (upper case) format
	// IP contain the IP assigned to the device
	// HOST contain the hostname of the device
	@Override
	public void onCreate(SQLiteDatabase db) {
		// MAC is the primary key in both tables, so inserting a MAC that is already stored fails.
		db.execSQL("CREATE TABLE DHCPEntries (MAC TEXT PRIMARY KEY,"
				+ "IP TEXT,HOST TEXT);");
		db.execSQL("CREATE TABLE MACFilter (MAC TEXT PRIMARY KEY);");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// drop the tables if they exists
		db.execSQL("DROP TABLE IF EXISTS DHCPEntries");
		db.execSQL("DROP TABLE IF EXISTS MACFilter");
		// The tables are rebuilt empty, so no data is carried over from the old schema.
		onCreate(db); // call onCreate after deleting the tables
	}

}
