package com.braranix.tetherWifi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the MACFilter table. Any add or remove sets updateFilter, which onPause saves under
 * "MACListShare" so it survives the activity.
 */
public class MACList extends ListActivity {
	private Handler handler = new Handler();
	private Context context;
	private SharedPreferences rPrefs;
	private boolean updateFilter;
	protected DatabaseHelper mOpenHelper;
	protected List<String> MACs;
	
	public static final int MenuAddMAC = Menu.FIRST;
	public static final int MenuRemoveMAC = Menu.FIRST+1;
	protected String LastSelectedMAC;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set context
        context = this;
        
    	// set layout
        setContentView(R.layout.maclist);
        
        // set button listeners
        Button ButtonAddMAC = findViewById(R.id.ButtonAddMAC);
        ButtonAddMAC.setOnClickListener(ButtonClickListener);
         
        // open the database helper
        mOpenHelper = new DatabaseHelper(this);
        
        // Long-press on a row opens the menu built in onCreateContextMenu below.
        getListView().setOnCreateContextMenuListener(this);
        
        // Get a SharedPreferences instance that points to a file ordering for a private 
        // preference, in the context it is called with.
        rPrefs = getSharedPreferences("MACListShare", Context.MODE_PRIVATE);
        // get a boolean value of whether the MAC filter need to be updated
        updateFilter = rPrefs.getBoolean("updateFilter", false);
    }
    
	@Override
	protected void onResume() {
		// super.onResume() is not called here; refreshList calls it at its end.
		refreshList();
	}
	
	/*
	 * Reload the MAC list when new item is added or deleted or initially
	 * show the MAC list from the database
	 */
	private void refreshList() {
		// create a local list
		MACs = new ArrayList<String>();
		// The first moveToNext moves from before-first to row 0. On an empty table the position
		// and the count are both 0, so the loop never runs. Any exception is only printed, and the
		// list shows whatever was read before it.
		try {
			// get the SQLiteDatabase instance
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			// get all the MAC addresses in the table and put them in a Cursor
			Cursor c = db.rawQuery("SELECT MAC FROM MACFilter", null);
			// point to the first entry
			c.moveToNext();
			// loop through all the Cursor entry until the whole set is exhausted
			while (c.getPosition() < c.getCount()) {
				// add the MAC address to the local list
				MACs.add(c.getString(0));
				// move to the next entry
				c.moveToNext();
			}
			// close the cursor and database
			c.close();
			db.close();
		} catch (Exception exc) {exc.printStackTrace();}
		// display the new list
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listitem, R.id.listitem, MACs); 
		setListAdapter(adapter);
		// This runs on every refresh, including refreshes after an add or a remove.
		super.onResume();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// An ArrayAdapter uses the row position as the item id, so the id indexes MACs in display
		// order.
		LastSelectedMAC = MACs.get((int)((AdapterView.AdapterContextMenuInfo)menuInfo).id);
		// Add menu items
		menu.add(Menu.NONE, MenuRemoveMAC, 2, "Remove from MAC filter list");
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == MenuRemoveMAC) {
			// delete the selected MAC address when this option is selected. 
			// LastSelectedMAC is populated when onCreateContextMenu is loaded 
			// with current selected item.
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			db.execSQL("DELETE FROM MACFilter WHERE MAC = '" + LastSelectedMAC + "';");
			db.close();
			// Marks the filter as changed; onPause stores the flag.
			updateFilter = true;
			refreshList();
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		// create a shared editor
		rPrefs = getSharedPreferences("MACListShare", Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is on disk before the pause finishes.
		SharedPreferences.Editor ed = rPrefs.edit();
		// save the information into the editor
		ed.putBoolean("updateFilter", updateFilter);
		// save the data
		ed.commit();
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	private void displayMsg(final String str) {
		// create a Runnable subclass to be added to the handler queue
		Runnable proc = new Runnable() {
			public void run() {
				// Posted to a Handler created on the UI thread, so the dialog is shown on that
				// thread.
				Dialog dialog = new AlertDialog.Builder(context)
						.setPositiveButton("ok", null)
						.setMessage(str)
						.create();
				dialog.show();
			}
		};
		// add to the handler queue
		handler.post(proc);
	}
	
	// registering click handler for buttons
	private View.OnClickListener ButtonClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// when the Add MAC Button is pressed
			case R.id.ButtonAddMAC:
					String MAC = ((EditText) findViewById(R.id.EditTextMAC)).getText().toString();
					// Dashes become colons, so "aa-bb-cc-dd-ee-ff" is checked as
					// "AA:BB:CC:DD:EE:FF". The duplicate check uses the list from the last
					// refresh.
					MAC = MAC.toUpperCase().replace('-',':');
					// if MAC address format is correct
					if (MAC.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) {
						// if the MAC address does not already exists
						if (!MACs.contains(MAC)) {
							// insert into the database
							SQLiteDatabase db = mOpenHelper.getWritableDatabase();
							db.execSQL("Insert Into MACFilter (MAC) VALUES ('" + MAC + "');");
							db.close();
							updateFilter = true;
						} else {
							displayMsg("MAC address already exists.");
						}
					} else {
						displayMsg("MAC address - incorrect format.");
					}
					// reload the MAC list
					refreshList();
					break;
			default:
				break;
			}
		}
	};
}
