package com.braranix.tetherWifi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class tetherWifi extends ListActivity
{
	// constants defined for activities within tetherWifi
	public static final int MenuAddMAC = Menu.FIRST;
	public static final int MenuRemoveMAC = Menu.FIRST+1;
	public static final int MenuEnableMACFilter = Menu.FIRST+2;
	public static final int MenuDisableMACFilter = Menu.FIRST+3;
	public static final int MenuViewMACFilterList = Menu.FIRST+4;
	public static final int MenuAbout = Menu.FIRST+5;
	
	// current active states within the activity, used when restoring from sleep
	// to know which state the user was during sleep	
	private static final int MainWindow = 0;	
	/**
	 * Also used as the request code for MACList, so onActivityResult and onResume rely on the same
	 * value.
	 */
	private static final int InMACListWindow = 5;
	
	// debugging tag
    private static final String Tag = "tetherWifi";
    
    // is the tether service running
    private boolean isServiceRunning;
    // is MAC filter turned on
    private boolean isFiltered;
    // preferences
    private SharedPreferences mPrefs;
    // version code of the app
    private int VersionCode;
    // current active state for conveying between activities, which state it is currently in
    private int state;
    
    // is the required tethering script and binaries unpacked
    boolean filesUnpacked;
    // list of files required to be unpacked in the assets folder
    List<String> files;
    // dialog to notify user unpacking required script in the assets folder
    Dialog dlMessage;
    
    // is there a pending need to restart wifi
    boolean reenableWifi;
    
    // used to access the wifi service
    WifiManager wm;
	// reference to database
	protected DatabaseHelper mOpenHelper;
	// reference to the place where the tether assets unpack to
	String dataPath;
	
	private TextView TextViewStatus;
	private ListView ListViewDHCP;
	
	// reference to context for this activity
    private Context context;
    // used to run on UI's thread
    private Handler handler = new Handler();
    // array of the DHCP entries
	protected List<DHCPEntries> dhcpEntries;
	private volatile boolean DHCPrefresh;
	// the refresh thread started by the last resume; an older one still asleep then ends
	private volatile Thread DHCPrefreshThread;
	// used to run threads on the UI's thread
    private Handler mHandler;
    // used for MAC context menu to remember which is the last list item selected
	private String LastSelectedMAC;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        context = this;
        mPrefs = getPreferences(Context.MODE_PRIVATE);
        reenableWifi = mPrefs.getBoolean("reenableWifi", false);
        filesUnpacked = mPrefs.getBoolean("filesUnpacked", false);
        VersionCode = mPrefs.getInt("VersionCode", -1);
        isFiltered = mPrefs.getBoolean("isFiltered", false);
        state = mPrefs.getInt("state", MainWindow);
        
        // check if there is a newer version, if so need to unpack new scripts/files
        int newvc = 0;
        try
        {
			newvc = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		}
        catch (PackageManager.NameNotFoundException e)
        {
			e.printStackTrace();
		}
		
    	// Parent of the files directory, with a trailing slash. Script paths are built by
    	// appending the name, e.g. dataPath + "tether.sh".
    	dataPath = getFilesDir().getParent() + "/";
    	
    	wm = (WifiManager)getSystemService(WIFI_SERVICE);
    	
    	mOpenHelper = new DatabaseHelper(this);
    	
    	mHandler = new Handler();
    	
    	// if upgrade, force unpack of all scripts again
    	boolean forceUnpack = false;
    	// VersionCode defaults to -1, so a first run always forces an unpack, e.g. newvc 1 > -1.
    	// The database is opened and closed right away, before anything queries it.
    	if (newvc > VersionCode)
    	{
    		filesUnpacked = false;
    		forceUnpack = true;
    		VersionCode = newvc;
    		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    		db.close();
    	}

    	// attach start click listener   	
    	Button ButtonStart = findViewById(R.id.ButtonStart);
    	ButtonStart.setOnClickListener(ButtonListener);
    	
    	// attach stop click listener
    	Button ButtonStop = findViewById(R.id.ButtonStop);
    	ButtonStop.setOnClickListener(ButtonListener);
    	    	
    	// remove old log
    	RemoveFile("tether-log");
    	
    	// check if required files have not been unpacked
    	if (!filesUnpacked)
    	{
    		// force program wide modal window while unpacking scripts/files
			dlMessage = new AlertDialog.Builder(tetherWifi.this)
        	.setMessage("Please Wait.  Required Files are Being Unpacked...")
        	.setCancelable(false)
        	.create();
			// Not cancelable, so it closes only through DLDone once every file is unpacked.
			dlMessage.setCanceledOnTouchOutside(false);
			dlMessage.setCancelable(false);
			dlMessage.show();
			
			// list of files required for unpacking
			files = new ArrayList<String>();
			files.add("tether.sh");
			files.add("dnsmasq");
			files.add("dnsmasq.conf");
			files.add("dnsmasq.sh");
			files.add("MACFilter.sh");
			files.add("iptables");
			files.add("tiwlan.ini");
			
			// check each file
			for (int i = 0; i < files.size(); i++)
			{
				// Files that already exist finish at once through DLDone. The others finish later
				// on their own threads.
				CheckDLFile(files.get(i), forceUnpack);
			}
    	}
    	
    	// change default key mode to shortcut mode
    	setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
    	
    	// load list view from layout
    	// attach the context menu to the list view
    	ListViewDHCP = getListView();
        ListViewDHCP.setOnCreateContextMenuListener(this);
        
        // check if service is running by checking if wifi is off and the wlan driver module
        // is loaded into the kernel
        isServiceRunning = !CheckWifiOn() && exec("/system/bin/lsmod", null, null).startsWith("wlan");

        TextViewStatus = findViewById(R.id.TextStatus);

		updateRunningStatus();
}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MenuEnableMACFilter, 3, "Enable MAC Filtering");
		menu.add(Menu.NONE, MenuDisableMACFilter, 4, "Disable MAC Filtering");
		menu.add(Menu.NONE, MenuViewMACFilterList, 5, "View MAC Filter List");
		menu.add(Menu.NONE, MenuAbout, 6, "About");
	
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// show enable and disable MAC filter menu options accordingly, if filter is already on, disable it, or vice vesa
		menu.findItem(MenuEnableMACFilter).setVisible(!isFiltered);
		menu.findItem(MenuDisableMACFilter).setVisible(isFiltered);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
	    // Handle item selection
	    switch (item.getItemId())
	    {
	    case MenuEnableMACFilter:
	    	// turn on MAC filtering
	    	turnOnOffMACFilter("Turning On MAC Filter", true);
	    	break;
	    case MenuDisableMACFilter:
	    	// turn off MAC filtering
	    	turnOnOffMACFilter("Turning Off MAC Filter", false);
	    	break;
	    case MenuViewMACFilterList:
	    	// switch to window that shows the list view of the MAC filter list from database
	    	Intent myIntent = new Intent();
    		myIntent.setClassName("com.braranix.tetherWifi", "com.braranix.tetherWifi.MACList");
    		
    		// state is set before launching, so that onPause saves it and a recreated activity
    		// reopens MACList in onResume.
    		state = InMACListWindow;
    		
    		SharedPreferences rPrefs = getSharedPreferences("MACListShare", Context.MODE_PRIVATE);	
			final SharedPreferences.Editor ed = rPrefs.edit();
			
    		// Cleared before each visit so that a value left from an earlier visit cannot trigger
    		// a reapply in onActivityResult.
    		ed.putBoolean("updateFilter", false);    		
    		ed.commit();
    		
    		startActivityForResult(myIntent, InMACListWindow);
			
			break;
	    case MenuAbout:
	    	// switch to about window
	    	Intent myIntentA = new Intent();
    		myIntentA.setClassName("com.braranix.tetherWifi", "com.braranix.tetherWifi.About");

    		startActivityForResult(myIntentA, MenuAbout);
    		break;
	    default:
	    	break;
	    }
	    return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * amsg null means a silent call: no progress dialog and no changed message. If the service is
	 * stopped, only the flag changes, and it is applied when the service starts.
	 */
	private void turnOnOffMACFilter(String amsg, boolean on)
	{
		if (!isServiceRunning)
    	{
    		// if service not running, just change variable so that service will 
    		// start filtering on service start
    		isFiltered = on;
    	}
		else
		{
			// check that there is at least one entry in the MAC filter list,
			// else a empty list will lock out everyone from connecting
			if (on)
	    	{
		    	// Its own helper, as this also runs on the start thread: closing it closes no
		    	// database that another thread is using.
		    	SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		        Cursor c = db.rawQuery("SELECT MAC FROM MACFilter", null);
		        boolean hasItems = c.getCount() > 0;
		        c.close();
		        db.close();
		        
		        if (!hasItems)
		        {
		        	// empty list, so leave the filter off and tell the user why
		        	on = false;
		        	if (amsg != null)
		        	{
		        		amsg = "MAC Filter list is empty. \n";
		        		// With an empty list, a filter that is already on is switched off, because
		        		// on becomes false and the "off" script runs.
		        		if (isFiltered) amsg += "Turning off MAC Filter";
		        		else amsg += "Cannot Turn on MAC Filter";
		        	}
		        }
	    	}
			
			// Final copy of on, after the empty-list check, for use inside the thread.
			final boolean ON = on;
			
			ProgressDialog dialog = null;
			
			if (amsg != null)
			{
				dialog = ProgressDialog.show(this, null, amsg);
				dialog.setCancelable(true);
			}
			
			final ProgressDialog dialog1 = dialog;
			// applies the MAC filter setting in the background
			Thread thread = new Thread(
				new Runnable()
				{
					public void run() {
						if (ON)
						{
							String result = exec("/system/bin/su" , dataPath + "MACFilter.sh", "on");
							
							// isFiltered changes only when the script output contains
							// "Success"; on failure the old value stays and the error is
							// shown.
							if (!result.contains("Success"))
							{
								String msg = "Cannot turn on MAC Filter. Error: " + result;
								Log.e(Tag, msg);
								displayMsg(msg);
							}
							else
							{
			    				isFiltered = true;									
							}
						}
						else
						{
							String result = exec("/system/bin/su" , dataPath + "MACFilter.sh", "off");
							
							if (!result.contains("Success"))
							{
								String msg = "Cannot turn off MAC Filter. Error: " + result;
								Log.e(Tag, msg);
								displayMsg(msg);
							}
							else
							{
								isFiltered = false;
							}
						}
						
						// wait 1.5 secs, allows the filter change to take effect
						try
						{
							Thread.sleep(1500);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						if (dialog1 != null) dialog1.cancel();
					}
				});
			
			thread.start();
		}
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
    	// creates the context menu for the MAC entries in the list view
    	
    	// get the MAC of the list item selected
    	LastSelectedMAC = dhcpEntries.get((int)((AdapterView.AdapterContextMenuInfo)menuInfo).id).getMAC();
    	// get the database object
    	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
    	// query to see if MAC is already in the filter table,
    	Cursor c = db.rawQuery("SELECT MAC FROM MACFilter WHERE MAC = ?", new String[] { LastSelectedMAC });
    	boolean isInFilterList = c.getCount() > 0;
    	c.close();
    	db.close();
    	
    	// create the menu items
		MenuItem addItem = menu.add(Menu.NONE, MenuAddMAC, 1, "Add to MAC filter list");
		MenuItem removeItem = menu.add(Menu.NONE, MenuRemoveMAC, 2, "Remove from MAC filter list");

		// disable add if MAC already in the filter list
		addItem.setEnabled(!isInFilterList);
		// disable remove MAC if MAC is not in filter list
		removeItem.setEnabled(isInFilterList);

		
		// original call
		super.onCreateContextMenu(menu, v, menuInfo);
    }
	
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
		if (item.getItemId() == MenuAddMAC)
		{
			// add menu item, get database object and insert the LastSelectedMAC into
			// the MacFilter table
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			// The context menu enables Add only for MACs not yet in the table, so this path adds
			// no duplicates.
			db.execSQL("Insert Into MACFilter (MAC) VALUES (?);", new Object[] { LastSelectedMAC });
			db.close();
			
			// if MAC filter is turned on and added a new mac, reapply
			// filtering to ensure that the new MAC is listed
			if (isFiltered) turnOnOffMACFilter("Applying new MAC filter settings", isFiltered);
		}
		else if (item.getItemId() == MenuRemoveMAC)
		{
			// remove menu item.
			// get database object and remove all entries with MAC address = LastSelectedMAC
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			// Removes every row with this MAC, including duplicates.
			db.execSQL("DELETE FROM MACFilter WHERE MAC = ?;", new Object[] { LastSelectedMAC });
			db.close();
			
			// if MAC filter is turned on and deleted a mac, reapply
			// filtering to ensure that the mac is removed
			if (isFiltered) turnOnOffMACFilter("Applying new MAC filter settings", isFiltered);
		}
		
		return super.onContextItemSelected(item);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	SharedPreferences rPrefs;
    	
		switch(requestCode)
		{
		case InMACListWindow:
			// Returning from MACList resets state, so a later resume goes to the main window.
			state = MainWindow;

			// check if there is a need to turn on MAC filter from updating the list
			// only if filter is currently on
			rPrefs = getSharedPreferences("MACListShare", Context.MODE_PRIVATE);	
            final boolean updateFilter = rPrefs.getBoolean("updateFilter", false);
            
            if (updateFilter && isFiltered) turnOnOffMACFilter("Applying new MAC filter settings", isFiltered);
            
			break;
			
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		// nothing happens on clicking on a MAC address.  Context menu is used to remove or add them
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	
		// enable updating the list view from the DHCP entries table
		DHCPrefresh = true;
		
		// for resetting what state the app was before, if resuming from a sleep and the activity was destroyed
		// remember which window the user was on
		// case statement will be used to move user back to current foreground
		switch(state)
		{
		// Reopens MACList when the saved state says the user was there. state stays
		// InMACListWindow until the result comes back.
		case InMACListWindow:
			Intent myIntent = new Intent();
    		myIntent.setClassName("com.braranix.tetherWifi", "com.braranix.tetherWifi.MACList");
    		
    		state = InMACListWindow;
    		
    		startActivityForResult(myIntent, InMACListWindow);
			break;
		case MainWindow:
		default:
			// load the DHCP/MAC and hostname from the DHCP entries table
			// and update the list view
			Thread thread = new Thread(
		    	new Runnable()
		    	{
		    		public void run()
		    		{
		    			while (DHCPrefresh && DHCPrefreshThread == Thread.currentThread())
		    			{
				    		List<DHCPEntries> adhcpEntries = new ArrayList<DHCPEntries>();
				    		try
				    		{
					    		// its own helper, so that the close below closes no database
					    		// that another thread is using
					    		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
					    	    Cursor c;
					    		
					    	    // While filtering, only DHCP entries whose MAC is in MACFilter are
					    	    // listed, through the join on MAC.
					    	    if (isFiltered)
					    	    {
					    	    	c = db.rawQuery("SELECT DHCPEntries.MAC,IP,HOST FROM DHCPEntries, MACFilter where DHCPEntries.MAC = MACFilter.MAC", null);
					    	    }
					    	    else c = db.rawQuery("SELECT MAC,IP,HOST FROM DHCPEntries", null);
					    	    
					    	    // The first moveToNext goes to row 0. On an empty result it leaves
					    	    // the position at getCount(), so the loop reads no rows.
					    	    c.moveToNext();
					    	    while (c.getPosition() < c.getCount())
					    	    {
					    	    	adhcpEntries.add(new DHCPEntries(c.getString(0), c.getString(1), c.getString(2)));
					    	    	c.moveToNext();
					    	    }
					    	    c.close();
					    	    db.close();
					    	    
					    	    // The shared list is replaced only after a full read, so the
					    	    // adapter never gets a half-built list. On an exception the
					    	    // previous list stays in use.
					    	    dhcpEntries = adhcpEntries;
				    		}
				    		catch (Exception exc)
				    		{
				    			exc.printStackTrace();
				    		}
		    		    	
				    		ArrayAdapter<DHCPEntries> adapter = new ArrayAdapter<DHCPEntries>(context, R.layout.listitem, R.id.listitem, dhcpEntries);
		    		    	// set the adapter on the UI thread
							mHandler.post(new Runnable(){
		    		    		public void run() {
		    		    			ListViewDHCP.setAdapter(adapter);
		    		    		}});
		    		    	
		    		    	// update every 1 seconds
		    		    	try
		    				{
		    					Thread.sleep(1000);
		    				}
		    				catch (InterruptedException e)
		    				{
		    					e.printStackTrace();
		    				}
		    			}
		    		}
			});
			DHCPrefreshThread = thread;
			thread.start();			
			break;
		}
	}
	
	private void CheckDLFile(final String filename, boolean forceUnpack)
	{
		// the full file path of the unpacked file (if exists)
		final String localPath = dataPath + filename;
		// if file exists, then mark this module as done unpacking already
		File file = new File(localPath);
		if (file.exists() && !forceUnpack) DLDone(filename);
		else
		{
			// copy a file from the assets to the app's files location
			Thread thread = new Thread(
				new Runnable()
				{
					public void run() {
						// unpack the file
						unpack(filename, localPath);
						// make the file readable and executable
						exec("/system/bin/chmod", "744", localPath);
						// mark as done unpacking
						DLDone(filename);
					}
				});
			thread.start();
		}
	}
	
	private void RemoveFile(String filename)
	{
		// file path to remove
		final String localPath = dataPath + filename;
		// if exists, remove it
		File file = new File(localPath);
		if (file.exists())
		{
			Thread thread = new Thread(
				new Runnable()
				{
					public void run() {
						// delete the file
						exec("/system/bin/rm", localPath, null);
					}
				});
			thread.start();
		}
	}
	
	/**
	 * An entry set to "" marks a file as done. The modal dialog closes only when every entry is
	 * blank, so file names must be non-empty and present in files, otherwise indexOf returns -1
	 * and set throws.
	 */
	private void DLDone(String filename)
	{
		// mark this file as done unpacking
		files.set(files.indexOf(filename), "");
		boolean end = true;
		// check if all files are done unpacking
		for (int i = 0; i < files.size(); i++)
		{
			if (!files.get(i).equals("")) { end = false; break; }
		}
		if (end)
		{
			// if all files are done unpacking, remove the modal window
			// and remember that everything has been unpacked
			dlMessage.cancel();
			filesUnpacked = true;
		}
	}
	
	/**
	 * Saves all state with commit, which writes synchronously, so the values are on disk before
	 * the activity may be destroyed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// stop updating ListView from the DHCP entries table
		DHCPrefresh = false;     
		
		// save preferences
		final SharedPreferences.Editor ed = mPrefs.edit();
			
		// save a notice that the wifi was turned off if service was started
		ed.putBoolean("reenableWifi", reenableWifi);
		ed.putBoolean("filesUnpacked", filesUnpacked);
		ed.putBoolean("isFiltered", isFiltered);
		ed.putInt("VersionCode", VersionCode);
		ed.putInt("state", state);
		ed.commit();
	}
	
	/**
	 * Posts the dialog to the UI thread, because callers run on worker threads.
	 */
	private void displayMsg(final String msg)
	{
		Runnable proc = 
	    new Runnable()
	    {
	    	public void run()
	    	{
	    		Dialog dialog = new AlertDialog.Builder(context)
	    			.setPositiveButton("ok", null)
	    			.setMessage(msg)
	    			.create ();
	    		
	    		dialog.show();
	    	}
	    };
	    
	    handler.post(proc);
	}
	
	/**
	 * Posted through the handler for the same reason, since it is called from the start/stop
	 * thread.
	 */
	private void updateRunningStatus()
	{
		Runnable proc = 
	    new Runnable()
	    {
	    	public void run()
	    	{
	    		if (isServiceRunning) TextViewStatus.setText(R.string.Running);
				else TextViewStatus.setText(R.string.Stopped);
	    	}
	    };
	    
	    handler.post(proc);
	}

	private void WifiOnOff(boolean turnOn)
	{
		wm.setWifiEnabled(turnOn);
	}
	
	private boolean CheckWifiOn()
	{
		return wm.isWifiEnabled();
	}

	/**
	 * Runs cmd with up to two arguments through android.os.Exec, looked up by reflection, and
	 * returns what the process wrote. Any reflection failure becomes a RuntimeException carrying
	 * only the message; an IOException while reading returns the output read so far.
	 */
	private String exec(String cmd, String arg1, String arg2)
	{
		try
		{
			Class<?> execClass = Class.forName("android.os.Exec");
			Method createSubprocess = execClass.getMethod("createSubprocess",
					String.class, String.class, String.class, int[].class);
			Method waitFor = execClass.getMethod("waitFor", int.class);

			createSubprocess.setAccessible(true);
			waitFor.setAccessible(true);
	
			int[] pid = new int[1];
			FileDescriptor fd = (FileDescriptor)createSubprocess.invoke(null, cmd, arg1, arg2, pid);
	
			FileInputStream in = new FileInputStream(fd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	
			String output = "";
			try
			{
				int ch = reader.read();
				
				while (ch != -1)
				{
					output += (char)ch;
					// Reading stops as soon as the output ends in "Success", so callers that test
					// contains("Success") see it even if the process keeps writing afterwards.
					if (output.endsWith("Success")) break;
					ch = reader.read();
				}
	
				reader.close();
				in.close();
			}
			catch (IOException e)
			{
				// return whatever output was read so far
			}
			
			// Wait for the process only after reading, so the process is reaped before the output
			// is returned.
			waitFor.invoke(null, pid[0]);
			return output;
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		catch (SecurityException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * One listener serves both buttons. An unknown id shows an empty dialog and only refreshes the
	 * status.
	 */
	private View.OnClickListener ButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			final int butID = v.getId();
							
			String msg = "";
			switch (butID)
			{
			case R.id.ButtonStart:
				msg = "Starting Wifi tether";
				break;
			case R.id.ButtonStop:
				msg = "Stoping Wifi tether";
				break;
			default:
				break;
			}
				
			final ProgressDialog dialog = ProgressDialog.show(v.getContext(), null, msg);
			dialog.setCancelable(true);
			
			Thread thread = new Thread(
				new Runnable()
				{
					public void run()
					{
						switch (butID)
						{
						case R.id.ButtonStart:
							if (CheckWifiOn())
							{
								// turn wifi off, wait 2 seconds, then wait until
								// it is fully down before starting the tether service
								WifiOnOff(false);
								// Remembered, and saved in onPause, so that a failed start or
								// a later stop turns wifi back on.
								reenableWifi = true;
								try
								{
									Thread.sleep(2000);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								while (CheckWifiOn())
								{
									try
									{
										Thread.sleep(1000);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
								try
								{
									Thread.sleep(3000);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
							
							String result = exec("/system/bin/su" , dataPath + "tether.sh", "start");
			
							if (!result.contains("Success"))
							{
								String msg = "Cannot start Tether service. Error: " + result;
								Log.e(Tag, msg);
								
								// if wifi had to be disabled, turn it back on
								if (reenableWifi)
								{
									WifiOnOff(true);
									reenableWifi = false;
								}
								displayMsg(msg);
							}
			    			else
			    			{
			    				isServiceRunning = true;
			    				
								// A null message reapplies the saved filter setting without a
								// dialog once the service is up.
								if (isFiltered) turnOnOffMACFilter(null, isFiltered);
							}
							break;
							
						case R.id.ButtonStop:
							String aresult = exec("/system/bin/su", dataPath + "tether.sh", "stop");
							
							if (!aresult.contains("Success"))
							{
								String msg = "Cannot stop Tether service. Error: " + aresult;
								Log.e(Tag, msg);
								
								displayMsg(msg);
							}
			    			else
			    			{
			        			// its own helper, as the refresh thread's is
			        			SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
								// DHCP entries are cleared on a successful stop, so the list
								// empties on the next refresh.
								db.execSQL("DELETE FROM DHCPEntries;");
			    				isServiceRunning = false;
								if (reenableWifi)
								{
									WifiOnOff(true);
									reenableWifi = false;
								}
			    	    		db.close();
							}
							break;
							
						default:
							break;
						}							
						
						// wait 1.5 secs before updating the status, allows service to actually be up or to turn off
						try
						{
							Thread.sleep(1500);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
		    			
						updateRunningStatus();
						dialog.cancel();
					}
				});
			
			thread.start();
		}
	};
	
	/**
	 * Copies an asset to localPath in 4096-byte chunks, overwriting any existing file. Read or
	 * write errors are rethrown as RuntimeException.
	 */
	private void unpack(String filename, String localPath)
	{
		try
		{
			InputStream is = getAssets().open(filename);
			FileOutputStream fos = new FileOutputStream(localPath);

			int current = 0;
			byte[] buffer = new byte[4096];
			while ( (current = is.read(buffer)) > 0 )
			{
				fos.write(buffer, 0, current);
			}
			fos.close();
			is.close();
		}
		catch (MalformedURLException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.getMessage());
		}

	}
}
