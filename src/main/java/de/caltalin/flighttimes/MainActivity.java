/*
 * Main screen that starts and stops GpsService, shows the times it records in a table, and lets
 * the user share, delete or tune them. The service pushes entries through "UPDATE", "GREEN" and
 * "RED" broadcasts, which are received only between onResume and onPause; each UPDATE replaces the
 * LogFilter's entries and rebuilds the table. While the service is stopped, the activity itself
 * owns the entries and keeps them in SharedPreferences under "storedtimes". A set of
 * SmoothProgressBar views shows the state: yellow after a start, then green or red once the
 * service reports.
 */
package de.caltalin.flighttimes;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.caltalin.flighttimes.logbook.LogFilter;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity {
	
	/**
	 * serviceRunning is read from the system in onCreate and then kept up to date by the
	 * start/stop button; hasEntries is recomputed by reloadTimeTable and addTimeRow.
	 */
	boolean serviceRunning, proUnlocked, hasEntries;
	/**
	 * View id of the progress bar now shown, or 0 when none is shown; setProgressVisible is the
	 * only method that writes it.
	 */
	int activeProgressId;
	/**
	 * Plain-text log rebuilt by reloadTimeTable and used as the body of the share intent.
	 */
	private String timesText = "";
	/**
	 * Read in onCreate before the stored flag is cleared, so the first launch still sees true
	 * until onCreateOptionsMenu shows the intro.
	 */
	private boolean firstStart;
	private LogFilter timesStore;
	private MenuItem shareItem = null;
	
	  /**
	   * Turns the share item on or off when the filtered entry set becomes empty or non-empty;
	   * changes that arrive before the menu exists are dropped because shareItem is still null.
	   */
	  private LogFilter.Callback storeListener = new LogFilter.Callback() {
		    @Override
		    public void onFilterChanged(boolean isEmpty) {
		      if (shareItem != null) {
		    	if (isEmpty) {
    		      shareItem.setEnabled(false);
    		      shareItem.setIcon(R.drawable.ic_action_save_disabled);
    		    } else {
    		      shareItem.setEnabled(true);
    		      shareItem.setIcon(R.drawable.ic_action_save);
    		    }
		      } 
		    }
     };
	    
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		            String action = intent.getAction();
		            
		            // UPDATE replaces the whole entry set with the service's array, then switches
		            // the progress bar by GPS status; a missing status counts as available.
		            if(action.equals("de.caltalin.flighttimes.UPDATE")) {
		            	int gpsStatus = intent.getIntExtra("gps2", LocationProvider.AVAILABLE);
		            	
		                timesStore.setEntries(intent.getStringArrayExtra("times"));
		                showProgressState(gpsStatus); 
		                reloadTimeTable();
		            }
		            
		            if(action.equals("de.caltalin.flighttimes.GREEN"))
		            {
		            	// The current bar must be hidden first, because hiding resets
		            	// activeProgressId to 0 and showing then sets it to the new bar.
		            	setProgressVisible(activeProgressId, false);
		            	setProgressVisible(R.id.progressGreen, true);
		            }
		            
		            if(action.equals("de.caltalin.flighttimes.RED"))
		            {
		            	setProgressVisible(activeProgressId, false);
		            	setProgressVisible(R.id.progressRed, true);
		            }
		        }
	   };
	
	public static boolean isLicensed()
	{
		return false;
	}
	
	/**
	 * Returns an empty string only if UTF-8 were unsupported; a malformed Base64 input is not
	 * caught here.
	 */
	public static String decodeBase64(String string) {
		byte[] data = Base64.decode(string, Base64.DEFAULT);
		String result = "";
		try {
			result = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    return result;
	}
	
	public static String reverseString(String str) {
	     String reverse = new StringBuffer(str).reverse().toString();
	     return reverse;
    }
	
	// Base64-decodes the string and reverses the result
	public static String decodeReversed(String string) {
		return reverseString(decodeBase64(string));
	}
	
	private boolean hasMenuKey() {
		  return ViewConfiguration.get(this).hasPermanentMenuKey();
	}
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
	 
    setContentView(R.layout.activity_main);
    
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    
    // Runs after setContentView, so the layout is already set even when the activity finishes at
    // once.
    if(isLicensed())
    	finish();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	// The flag is cleared in prefs right away, but the field keeps true for this launch so the
	// welcome dialog can still be shown.
	firstStart = prefs.getBoolean("firstStart", true);
	
	if(firstStart)
    	prefs.edit().putBoolean("firstStart", false).apply();
    
    if(prefs.getInt("version", 0) == 0)
    	prefs.edit().putInt("version", 1).apply();

	// Sets the private sHasPermanentMenuKey field of ViewConfiguration to false through
	// reflection; if the field is missing or not accessible, the exception is swallowed and
	// nothing changes.
	try {
	      ViewConfiguration config = ViewConfiguration.get(this);
	      Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	      if(menuKeyField != null) {
	          menuKeyField.setAccessible(true);
	          menuKeyField.setBoolean(config, false);
	      }
	} catch (Exception ex) {
	      
    }
	
	serviceRunning = isServiceRunning();
	proUnlocked = isPackageInstalled(this, "de.caltalin.flighttimes.pro");
	
	// The thank-you dialog appears only once, on the first launch where the pro package is found.
	if(!prefs.getBoolean("isAlreadyFull", false) && proUnlocked) {
		showProThankYou();
    	prefs.edit().putBoolean("isAlreadyFull", true).apply();
	}
	
	timesStore = new LogFilter(storeListener, !proUnlocked);
    
    // Stored times are restored only while the service is stopped; when it runs, onResume asks it
    // for a fresh UPDATE instead.
    if(!serviceRunning && getStoredCount("storedtimes") != 0)
    {
	  timesStore.setEntries(loadStringArray("storedtimes"));
      reloadTimeTable();
    }
    
    FloatingActionButton startstop = findViewById(R.id.action_startstop);
    startstop.setOnClickListener(startStopClickListener);
    
    if(serviceRunning)
    	startstop.setImageResource(R.mipmap.ic_action_stop);
    
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_activity_actions, menu);
    shareItem = menu.findItem(R.id.action_share);
    // shareItem is assigned just above, so the listener can now enable or disable it for the
    // current entries.
    timesStore.refresh();
    
    if(firstStart)
    {
    	// Picks the intro text by whether the device reports a permanent menu key.
    	int intro1_resource = hasMenuKey() ? R.string.intro1_oldandroid : R.string.intro1;
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.intro_welcome);
        alertDialogBuilder.setMessage(intro1_resource);
        alertDialogBuilder.setNegativeButton("OK",null);
        alertDialogBuilder.show();
        firstStart = false;
    }
    
    MenuItem action_gopro_menuitem = menu.findItem(R.id.action_gopro);
    
    if(proUnlocked)
    	action_gopro_menuitem.setVisible(false);
    
    action_gopro_menuitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    		builder.setTitle(R.string.demo_buypro_title);
    		builder.setMessage(R.string.demo_buypro_text)
    			   .setCancelable(true)
               .setPositiveButton(R.string.demo_download, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   Intent intent = new Intent(Intent.ACTION_VIEW);
       				    intent.setData(Uri.parse("market://details?id=de.caltalin.flighttimes.pro"));
       				    startActivity(intent);
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
    		builder.create().show();
           return true;
        }
    });
    
    MenuItem action_share_menuitem = menu.findItem(R.id.action_share);
    action_share_menuitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
     			sharingIntent.setType("text/plain");
     			// The footer's XXXXX placeholder becomes today's date, for example 2024-03-05 from
     			// getTodayDate.
     			String logBook = timesText + getResourceText(R.string.footer).replace("XXXXX", getTodayDate());
     					
     			// Entries rendered with an airport add "  @  " to timesText, so any such row
     			// selects the long pro app name for XAPPNAMEX.
     			if(logBook.contains("@"))
     			  logBook = logBook.replace("XAPPNAMEX",getResourceText(R.string.app_name_long_pro));
     			else
     			  logBook = logBook.replace("XAPPNAMEX",getResourceText(R.string.app_name_long));
     			
     			sharingIntent.putExtra(Intent.EXTRA_TEXT, logBook);
     			
     			startActivity(Intent.createChooser(sharingIntent, getResourceText(R.string.choose_app)));
     			
        	    return true;
        }
    });
    
    menu.findItem(R.id.action_minspeed).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
        	
        	AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

        	alert.setTitle(R.string.settings_title);
        	alert.setMessage(R.string.settings_text);

        	// Set an EditText view to get user input 
        	final EditText input = new EditText(MainActivity.this);
        	input.setInputType(InputType.TYPE_CLASS_NUMBER);
        	
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // Prefills the dialog with the saved minimum take-off speed, which defaults to 55.
            input.setText(String.valueOf(prefs.getInt("minTO", 55)));
        	
        	alert.setView(input);

        	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        	  int value;
        	  try {
        	    // Empty input, or a number too large for an int, makes parseInt throw; the dialog
        	    // then closes and nothing is saved or sent.
        	    value = Integer.parseInt(input.getText().toString());
        	  } catch (NumberFormatException e) {
        	    return;
        	  }
        	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
              prefs.edit().putInt("minTO", value).apply();
              // The new value is saved for later starts and also broadcast so a running service
              // can apply it at once.
              sendBroadcast(new Intent("de.caltalin.flighttimes.SETMINSPEED")
        	      .putExtra("newspeed", value));
        	  }
        	});

        	alert.setNegativeButton(R.string.cancel, null);
                       
       		alert.show();
            
           return true;    
        }});
    
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  protected void onPause() {
      try
	  {
	    // Pairs with registerReceiver in onResume; the empty catch covers a pause that comes
	    // without a prior registration.
	    unregisterReceiver(updateReceiver);
	  }
      catch(Exception e) {} // receiver may not be registered
      super.onPause();
  }
  
  public static boolean hasLocationPermission(Context context) {
	  // Before Android M, permissions are granted at install time, so only M and newer need the
	  // runtime check.
	  return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || 
	  ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == 
	  PackageManager.PERMISSION_GRANTED);
  }
  
  /**
   * Arms a two-press overwrite guard: the first start press with entries on screen only shows a
   * toast, and the next press goes ahead.
   */
  boolean overwriteWarned = false; 
  
  private final View.OnClickListener startStopClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    
	    // Asks for location permission and stops here; onRequestPermissionsResult calls this
	    // listener again once permission is granted.
	    if(!hasLocationPermission(MainActivity.this))
        {
			ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1338);
			return;
	    }
	    
	    // While the yellow bar shows, the service has started but has not reported yet, so presses
	    // are ignored until GREEN, RED or UPDATE replaces it.
	    if(activeProgressId != R.id.progressYellow)
	    {
	      FloatingActionButton startstop = (FloatingActionButton) v;
	    
          if(serviceRunning)
    	  {
	        stopService(new Intent(MainActivity.this, GpsService.class));
	        serviceRunning = false;
	        setProgressVisible(activeProgressId, false);
    	    startstop.setImageResource(R.mipmap.ic_action_start);
    	    // The service's last entries are stored so the table can be restored on a later launch
    	    // while the service is stopped.
    	    saveStringArray("storedtimes", timesStore.getEntries());
    	  }
          else if (hasEntries && !overwriteWarned) {
            Toast.makeText(MainActivity.this, R.string.toast_overwrite, Toast.LENGTH_SHORT).show();
            overwriteWarned = true;
	      }
          else if(checkGpsEnabled())
    	  {
    	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
	        overwriteWarned = false;
	        
			boolean not_warned_yet = prefs.getBoolean("firstStart2", true);
	    	if (not_warned_yet) {
	    	  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
	          alertDialogBuilder.setTitle(R.string.success);
	          alertDialogBuilder.setMessage(R.string.intro2);
	          alertDialogBuilder.setNegativeButton("OK",null);
	          alertDialogBuilder.show();
	          prefs.edit().putBoolean("firstStart2", false).apply();    
	        }
	         
	        int minspeedTO = prefs.getInt("minTO", 55);
            String min = String.valueOf(minspeedTO);
	    
    		// The minimum speed reaches the service as the intent action string, for example "55"
    		// with the default.
    		startService(new Intent(MainActivity.this, GpsService.class).setAction(min));
    		serviceRunning = true;
		    setProgressVisible(R.id.progressYellow, true);
		    startstop.setImageResource(R.mipmap.ic_action_stop);
    	  }
      }
	    }	
  };
  
  @Override
  public void onRequestPermissionsResult (int requestCode, String[] permissions,
		  int[] grantResults) {
      // Runs for any request code and whether or not the grant succeeded; the permission is
      // checked again before the start logic is repeated.
      if(hasLocationPermission(MainActivity.this))
  	    startStopClickListener.onClick(findViewById(R.id.action_startstop));
  }
    
  /**
   * An id of 0 means no bar and is ignored; hiding any bar also sets activeProgressId to 0, even
   * if that bar was not the active one.
   */
  private void setProgressVisible(int id, boolean visible) {
	  if (id != 0)
	  {
      SmoothProgressBar progress = findViewById(id);

      if (visible) {
        progress.setVisibility(View.VISIBLE);
        activeProgressId = id;
      } else {
        progress.setVisibility(View.GONE);
        activeProgressId = 0;
      }
	  }
  }
    
  private void showProgressState(int gpsStatus)
  {
	  // Any status other than LocationProvider.AVAILABLE, such as temporarily unavailable or out
	  // of service, shows the red bar.
	  if(gpsStatus == LocationProvider.AVAILABLE)
    	{
    	  setProgressVisible(activeProgressId, false);
          setProgressVisible(R.id.progressGreen, true);
    	}
        else
        {
          setProgressVisible(activeProgressId, false);
          setProgressVisible(R.id.progressRed, true);
        }
  }
  
  @Override
  protected void onResume() {
      //Register BroadcastReceiver
      //to receive event from our service
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("de.caltalin.flighttimes.UPDATE");
      intentFilter.addAction("de.caltalin.flighttimes.GREEN");
      intentFilter.addAction("de.caltalin.flighttimes.RED");
      // Only senders that hold the app's broadcast permission can deliver these actions to the
      // receiver.
      registerReceiver(updateReceiver, intentFilter, "de.caltalin.flighttimes.permission.BROADCAST", null);
      
      // Asks a running service to resend its state, since broadcasts sent while paused were not
      // received.
      if(serviceRunning)
          sendBroadcast(new Intent("de.caltalin.flighttimes.GETUPDATE"));
      
      super.onResume();
  }
  
  /**
   * Empty strings are skipped and the later items move down. For example, ["a","","b"] is stored
   * as key_0=a, key_1=b and key_size=2.
   */
  public void saveStringArray(String key, String[] array) {
	    
	    // A null array is stored as size 0.
	    if(array == null)
	        array = new String[]{};

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = prefs.edit();

	    int size = array.length;
	    int entriesIgnored = 0;
	    
	    for (int i = 0; i < size; i++) {
	    	if(array[i].equals(""))
	    	{
	    		entriesIgnored++;
	    		continue;
	    	}
	    	
	        editor.putString(key +  "_" + (i-entriesIgnored), array[i]);
	    }
	    
	    // Keys from a longer earlier save are not removed, but loadStringArray reads only up to
	    // the stored size.
	    editor.putInt(key + "_size", size-entriesIgnored);
	    editor.apply();
  }
	 
  /**
   * Returns an array whose length is the stored size; an index with no stored value comes back as
   * an empty string.
   */
  public String[] loadStringArray(String key) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    int size = prefs.getInt(key + "_size", 0);
	    String array[] = new String[size];
	    
	    for(int i=0; i < size; i++)
	        array[i] = prefs.getString(key + "_" + i, "");
	    return array;
  }
  
  public int getStoredCount(String key) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    return prefs.getInt(key + "_size", 0);
  }
  
  @Override 
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Inflating the layout again gives new views, so the button listener and icon must be set
    // again, and the old progress id no longer points to a visible bar.
    setContentView(R.layout.activity_main);

    FloatingActionButton startstop = findViewById(R.id.action_startstop);
    
    startstop.setOnClickListener(startStopClickListener);
    
    if(serviceRunning)
    	startstop.setImageResource(R.mipmap.ic_action_stop);
	
    activeProgressId = 0;
	
	// While stopped, the table is rebuilt from timesStore; while running, a GETUPDATE makes the
	// service resend its entries and GPS state.
	if(!serviceRunning)
      reloadTimeTable();
	else
      sendBroadcast(new Intent("de.caltalin.flighttimes.GETUPDATE"));
	timesStore.refresh();
  }
  
  /**
   * Converts n to one char and returns it repeated four times; the callers use repeatChar(88) as a
   * marker value for airport and time fields.
   */
  private String repeatChar(int n) {
	    char a = (char) n;
	    return ""+ a + a + a + a;
  }
  
  private String getResourceText(int id)
  {
	  return getResources().getString(id);
  }
  
  /**
   * Appends one row to the table and ties a long-press details dialog to it; the row's tag holds
   * uuid, which later identifies the entry to delete.
   */
  private void addTimeRow(final String type, final String airport, String time, final String uuid, final String airportName, final long timestamp) {
	  
	  hasEntries = true;
	  
	  TableLayout table = findViewById(R.id.timeTable);
	  
	  TableRow tableRow = new TableRow(this);
      LayoutInflater inflater = LayoutInflater.from(this);
      
      View childView = inflater.inflate(R.layout.tablerow, tableRow, false);
      
      TextView textType = childView.findViewById(R.id.textType);
      textType.setText(type);
      
      TextView textAirport = childView.findViewById(R.id.textAirport);
      textAirport.setText(airport);
      
      TextView textTime = childView.findViewById(R.id.textTime);
      textTime.setText(time);
      
      childView.setClickable(true);
      childView.setTag(uuid);
      
      childView.setOnLongClickListener(new View.OnLongClickListener() {
    	  public boolean onLongClick(View v) {
    		  
    		    final String saveIndex = (String) v.getTag();
    		    
    		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
    		    alertDialogBuilder.setCancelable(true);
    		    alertDialogBuilder.setTitle(type + " " + airport);
    		    
    		    String name = airportName; 
    		    
    		    // An airport field equal to the marker value shows the demo airport name instead
    		    // of the stored name.
    		    if(airport.equals(repeatChar(88)))
    		    	name = getResourceText(R.string.demo_airportname);
    		    
    		    if(!name.equals(""))
    		    	name = name + "\n\n";
    		    
    		    // With timestamp 0, the UTC part is empty and the local part is the demo
    		    // block-time text, so only that text follows the name.
    		    name = name + formatUtcTime(timestamp) + formatLocalTime(timestamp);
    		    alertDialogBuilder.setMessage(name);
    		    alertDialogBuilder.setNeutralButton(R.string.button_delete,
    				  new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog,int id) {
    						
    						// While stopped, the activity owns the entries: it removes the first
    						// entry whose text contains the tag, then refreshes the table and
    						// saves the list.
    						if(!serviceRunning)
    						{
    						    List<String> entries = timesStore.getEntryList();
    						    
    						    for(int i = 0; i < entries.size(); i++)
    						    {
    						        if(entries.get(i).contains(saveIndex))
    						        {
    						    	    entries.remove(i);
    						    	    timesStore.setEntries(entries.toArray(new String[entries.size()]));
    						    	    reloadTimeTable();
    						        	saveStringArray("storedtimes", timesStore.getEntries());
    						        	return;
    						        }
    						    }
    						}
    						else
    						    sendBroadcast(new Intent("de.caltalin.flighttimes.REMOVE")
                       			  .putExtra("index", saveIndex));
    					}
    				  });
    		    alertDialogBuilder.setPositiveButton(R.string.button_close, null);
    		    alertDialogBuilder.create().show();
    		    
    	        return true;
    	      }
    	});
     
      table.addView(childView);
  }
  
  private void showGpsDisabledDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.gpsdisabled)
	           .setCancelable(false)
	           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	               }
	           })
	           .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                   dialog.cancel();
	               }
	           });
	    builder.create().show();
	}
  
  private boolean checkGpsEnabled() {
	    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    // Only the GPS provider is checked; network location does not count.
	    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	        showGpsDisabledDialog();
	        return false;
	    }
	    return true;
  }
  
  /**
   * Formats the time as HH:mm:ss in UTC followed by " UTC" and a newline; a timestamp of 0 gives
   * an empty string.
   */
  private static String formatUtcTime(long timestamp) {
	  String blockTime = "";
	  
	  if(timestamp == 0)
	  {
		  blockTime = "";
	  }
	  else
	  {
	      TimeZone utcTime = TimeZone.getTimeZone("UTC");

	      SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
	      formatter.setTimeZone(utcTime);

	      Date date = new Date(timestamp);
          blockTime = formatter.format(date) + " UTC\n";
	  }
	  
      return blockTime;
  }
  
  /**
   * Formats the time as HH:mm:ss in the device's default zone followed by " Local"; a timestamp of
   * 0 gives the demo block-time string instead.
   */
  private String formatLocalTime(long timestamp) {
	  String blockTime = "";
	  
	  if(timestamp == 0)
	  {
		  blockTime = getResourceText(R.string.demo_blocktime);
	  }
	  else
	  {
	      TimeZone localTime = TimeZone.getDefault();

	      SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
	      formatter.setTimeZone(localTime);

	      Date date = new Date(timestamp);
          blockTime = formatter.format(date) + " Local";
	  }
	  
      return blockTime;
  }
  
  private boolean isServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Compares class names among all running services; it tells only whether GpsService is
	    // running, not whether it was started from here.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (GpsService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
  }
  
  private String getTodayDate() 
  {
	      TimeZone localTime = TimeZone.getDefault();
	      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	      formatter.setTimeZone(localTime);
	      Date date = new Date();
	      return formatter.format(date);
  }
  
  /**
   * Rebuilds the table and timesText from timesStore. Each non-empty entry is split on ';' into
   * type, time, airport, tag, airport name and epoch-millis timestamp, so it must have at least
   * six fields with a numeric sixth.
   */
  private void reloadTimeTable() {
	  hasEntries = false;
	  TableLayout table = findViewById(R.id.timeTable);
	  
	  int row_count = table.getChildCount();
	 
	  // The first two children of the table are kept; every child after them is removed from the
	  // end.
	  while(row_count > 2)
	  {
		  table.removeViewAt(row_count-1);
		  row_count = table.getChildCount();
	  }
	  
	  timesText = "";
	  String[] data = timesStore.getEntries();
	  
	  for (int i = 0; i < data.length; i++)
      {
		  if(data[i].equals(""))
		  {
			  continue;
		  }
		  else
		  {
			  hasEntries = true;
			  
			  // A limit of -1 keeps trailing empty fields, so an entry with an empty airport name
			  // still yields six parts.
			  String[] splitData = data[i].split(";", -1);
			  
			  
              // True for airport codes of two or more characters that are not the marker value;
              // such rows get an "@ airport" line in the share text.
              boolean isDemoOrKnownAirport = (splitData[2].length() >= 2) && !(splitData[2].equals(repeatChar(88)));
			  
			  if(isDemoOrKnownAirport)
			  { 
				  String airportName = splitData[4];
				  
				  addTimeRow(splitData[0], splitData[2], splitData[1], splitData[3], airportName, Long.parseLong(splitData[5]));
				  // A ZZZZ placeholder inside the airport field is replaced by the airport name in
				  // the share text only; the table row shows the raw field.
				  timesText = timesText + splitData[0] + "  @  " + (splitData[2].replace("ZZZZ", airportName)) + ":    " + splitData[1] + "\n";
			  }
			  else
			  {
			    String airport = "";
			    // The marker airport stays on the row so the long-press dialog shows the demo
			    // name; shorter codes are shown as blank.
			    if(splitData[2].equals(repeatChar(88)))
				    airport = splitData[2];
			    else
				    airport = "";
			    
			    addTimeRow(splitData[0], airport, splitData[1], splitData[3], "", Long.parseLong(splitData[5]));
			    // Rows whose time field equals the marker value are shown in the table but left
			    // out of the share text.
			    if(!(splitData[1].equals(repeatChar(88))))
				    timesText = timesText + splitData[0] + ":    " + splitData[1] + "\n";
		      }
		  }
      } 
  }
  
  private void showProThankYou() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.pro_found);
        builder.setMessage(R.string.pro_thankyou);
        builder.setPositiveButton(R.string.button_continue, null);
        builder.create().show();
  }
  
  public static boolean isPackageInstalled(Context ctx, String packagename) {
	    boolean installed = false;
	    try {
	        // The lookup throws NameNotFoundException when the package is absent, which turns into
	        // false.
	        ctx.getPackageManager().getApplicationInfo(packagename, 0);
	        installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	    }
	    return installed;
	}

}
