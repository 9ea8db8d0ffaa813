/*
 * Runs a foreground, wake-locked Android service that watches GPS fixes, sorts each fix by ground
 * speed in knots and passes it to a FlightTracker, which keeps the log entries. On creation it
 * reads the airport list from a raw resource off the main thread, and only when that finishes does
 * startTracking build the tracker, register the command receiver and request location updates. The
 * listener, the ground timer and the receiver share the service's speed limits, provider state and
 * last location. Every change is reported to other components through broadcasts that carry the
 * GPS state and the formatted entries.
 */
package de.caltalin.flighttimes;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import de.caltalin.flighttimes.logbook.LogEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GpsService extends Service {

    /**
     * Runs loadEntries on a background thread and then, on the main thread, hands the list to
     * startTracking, so tracking never begins before the airports are read.
     */
    private class EntriesLoader extends AsyncTask {
        List<Airport> entries;

        protected void onEntriesReady(Void param) {
            startTracking(this.entries);
        }

        /**
         * Reads one Airport per line until readLine returns null. If an IOException hits before
         * the list is created, entries stays null and startTracking still receives it. A malformed
         * line throws from the Airport constructor, and the IOException handler does not catch it.
         */
        protected Void loadEntries(Void... params) {
            try {
                InputStream input = getResources().openRawResource(R.raw.weltsorted);
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                String line = reader.readLine();
                this.entries = new ArrayList<>();
                while (line != null) {
                    Airport currentEntry = new Airport(line);
                    this.entries.add(currentEntry);
                    line = reader.readLine();
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadEntries((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onEntriesReady((Void) result);
        }
    }

    /**
     * Holds a placeholder Location for its provider and makes it the service's lastLocation at
     * construction, so the ground timer has a non-null location before any real fix. This works
     * because the listeners field is initialised after lastLocation is set to null.
     */
    private class GpsLocationListener implements LocationListener {
        Location providerLocation;

        public GpsLocationListener(String provider) {
            this.providerLocation = new Location(provider);
            GpsService.this.lastLocation = this.providerLocation;
        }

        public void onLocationChanged(Location location) {
            // The first fix after an unavailable state turns the indicator green once, without
            // waiting for a status callback.
            if (GpsService.this.state != LocationProvider.AVAILABLE) {
                GpsService.this.sendStateBroadcast(true);
                GpsService.this.state = LocationProvider.AVAILABLE;
            }
            // The very first fix is dropped entirely: it neither reaches the tracker nor updates
            // lastLocation.
            if (GpsService.this.firstFix) {
                GpsService.this.firstFix = false;
                return;
            }
            // m/s to knots
            double speed = location.getSpeed() * 1.94384d;
            // Each fix cancels the pending ground timeout, and only a fix in the taxi band
            // restarts it. So the timer fires only after 10 s with no further fix following a
            // taxi-speed one.
            GpsService.this.groundTimer.cancel();
            // Bands in knots with the defaults: below 3 is on the ground, 3 up to under 55 is
            // taxi, and 55 or more is a takeoff check. For example, 10 m/s gives 19.44 knots,
            // which counts as taxi.
            if (speed < GpsService.this.groundSpeed) {
                GpsService.this.tracker.onGroundUpdate(location);
            }
            if (speed >= GpsService.this.groundSpeed && speed < GpsService.this.minSpeed) {
                GpsService.this.groundTimer.start();
                GpsService.this.tracker.onPositionUpdate(location);
            }
            if (speed >= GpsService.this.minSpeed) {
                GpsService.this.tracker.checkTakeoff(location);
            }
            GpsService.this.lastLocation = location;
        }

        public void onProviderDisabled(String provider) {
            GpsService.this.sendStateBroadcast(false);
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            GpsService.this.state = status;
            GpsService.this.applyState();
        }
    }

    /**
     * Only TAXI is compared in this class, by the ground timer.
     */
    enum FlightState {
        ONGROUND,
        TAXI,
        TAKEOFF_PENDING,
        FLYING,
        LANDING_PENDING
    }

    /**
     * Parses a comma-separated line laid out as latitude, longitude, ICAO, IATA, elevation. The -1
     * limit keeps trailing empty fields, so an empty last column reaches parseShort as an empty
     * string and throws rather than shifting the columns.
     */
    static final class Airport {
        final String icao;
        final String iata;
        final float latitude;
        final float longitude;
        final short elevation;

        public Airport(String line) {
            String[] values = line.split(",", -1);
            this.icao = values[2];
            String tempIATA = values[3];
            // An IATA value of "0" is stored as "ZZZZ".
            if (tempIATA.equals("0")) {
                this.iata = "ZZZZ";
            } else {
                this.iata = tempIATA;
            }
            this.latitude = Float.parseFloat(values[0]);
            this.longitude = Float.parseFloat(values[1]);
            this.elevation = Short.parseShort(values[4]);
        }
    }

    static final class TimedEntry {
        final Airport airport;
        final long createdAt;

        public TimedEntry(Airport airport) {
            // Stamped in wall-clock milliseconds when the entry is created.
            this.createdAt = System.currentTimeMillis();
            this.airport = airport;
        }
    }

    FlightTracker tracker;
    String statusText;
    private LocationManager locationManager = null;
    PowerManager.WakeLock wakeLock = null;
    /**
     * Both limits are in knots because the listener converts speed before comparing. minSpeed can
     * be changed by broadcast or by the start intent.
     */
    public int minSpeed = 55;
    public int groundSpeed = 3;
    private boolean firstFix = true;
    private Location lastLocation = null;
    /**
     * Holds LocationProvider status codes and starts as unavailable, so the GPS indicator begins
     * red.
     */
    private int state = LocationProvider.TEMPORARILY_UNAVAILABLE;
    boolean active = false;
    boolean ready = false;
    Location startLocation = null;
    Location lastKnownLocation = null;
    boolean started = false;

    /**
     * The 10 s total is shorter than the 50 s interval, so onTick never does real work and only
     * onFinish matters. It forces ONGROUND only if the tracker is still in TAXI, using the last
     * stored location.
     */
    final CountDownTimer groundTimer = new CountDownTimer(10000, 50000) {
        public void onTick(long l) {
        }

        public void onFinish() {
            if (GpsService.this.tracker.getState().equals(FlightState.TAXI)) {
                GpsService.this.tracker.logDebug("State set to ONGROUND by timer.");
                GpsService.this.tracker.onGroundUpdate(GpsService.this.lastLocation);
            }
        }
    };

    GpsLocationListener[] listeners = new GpsLocationListener[]{new GpsLocationListener(LocationManager.GPS_PROVIDER)};

    /**
     * Only senders holding the permission given at registration reach this receiver. Every
     * accepted action, including GETUPDATE, which has no branch of its own, ends with a fresh
     * update broadcast.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("de.caltalin.flighttimes.REMOVE")) {
                String index = intent.getStringExtra("index");
                if (index != null) {
                    GpsService.this.tracker.deleteEntry(index);
                }
            }
            if (action.equals("de.caltalin.flighttimes.SETMINSPEED") && intent.hasExtra("newspeed")) {
                // If the extra is present but not an int, the value falls back to 55.
                GpsService.this.minSpeed = intent.getIntExtra("newspeed", 55);
            }
            GpsService.this.sendUpdateBroadcast();
        }
    };

    private void sendStateBroadcast(boolean gpsAvailable) {
        if (gpsAvailable) {
            sendBroadcast(new Intent("de.caltalin.flighttimes.GREEN"));
        } else {
            sendBroadcast(new Intent("de.caltalin.flighttimes.RED"));
        }
    }

    private static int notificationIcon() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notification_mm : R.drawable.ic_launcher;
    }

    /**
     * Builds one semicolon-separated row per entry: type code, time text, airfield, uuid, remarks,
     * time. A null airfield or null remarks becomes an empty field, for example
     * "code;timeText;;uuid;remarks;time".
     */
    private String[] formatEntries() {
        String[] res = new String[this.tracker.entries.size()];
        for (int i = 0; i < this.tracker.entries.size(); i++) {
            String airfield = "";
            String remarks = "";
            LogEntry entry = this.tracker.entries.get(i);
            if (entry.airfield != null) {
                airfield = entry.airfield;
            }
            if (entry.remarks != null) {
                remarks = entry.remarks;
            }
            res[i] = entry.type.code + ";" + entry.timeText + ";" + airfield + ";" + entry.uuid.toString() + ";" + remarks + ";" + entry.time;
        }
        return res;
    }

    /**
     * Needs a non-null tracker. Callers reach it only after startTracking has built one, or behind
     * the started flag.
     */
    private void sendUpdateBroadcast() {
        sendBroadcast(new Intent("de.caltalin.flighttimes.UPDATE").putExtra("gps2", this.state).putExtra("times", formatEntries()));
    }

    /**
     * OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both show red, and any unknown status leaves the
     * indicator unchanged.
     */
    private void applyState() {
        switch (this.state) {
            case LocationProvider.OUT_OF_SERVICE:
                sendStateBroadcast(false);
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                sendStateBroadcast(false);
                break;
            case LocationProvider.AVAILABLE:
                sendStateBroadcast(true);
                break;
            default:
                break;
        }
    }

    private void initLocationManager() {
        if (this.locationManager == null) {
            this.locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * The header string becomes the ticker, status becomes the title, and message becomes both the
     * short and the expanded text. The content intent opens MainActivity with its parent stack.
     */
    public Notification buildNotification(Context context, int header, int status, int message) {
        Intent applicationIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(applicationIntent);
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Resources res = context.getResources();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(notificationIcon()).setContentIntent(contentIntent).setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher)).setTicker(context.getString(header)).setWhen(System.currentTimeMillis()).setAutoCancel(false).setContentTitle(context.getString(status)).setContentText(context.getString(message)).setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(message)));
        }
        Notification notification = notificationBuilder.build();
        // ongoing event, not clearable
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        return notification;
    }

    public void stopForegroundNotification(Context context, int ID) {
        // Removes the notification. The context and ID arguments are not used.
        stopForeground(true);
    }

    public void startTracking(List<Airport> preloadedEntries) {
        // Starts red, because no fix has been received yet.
        sendStateBroadcast(false);
        // If the package is installed and the signature result is -3, statusText keeps its earlier
        // value, which is null on the first call.
        if (MainActivity.isPackageInstalled(this, MainActivity.decodeBase64("ZGUuYnVsbGluZy5mbGlnaHR0aW1lcy5wcm8="))) {
            if (getPackageManager().checkSignatures(getPackageName(), MainActivity.decodeBase64("ZGUuYnVsbGluZy5mbGlnaHR0aW1lcy5wcm8=")) != -3) {
                this.statusText = getResources().getString(R.string.gps_notavail);
            }
        } else {
            this.statusText = getResources().getString(R.string.gps_avail);
        }
        this.tracker = new FlightTracker(this.statusText, preloadedEntries, new FlightTracker.Listener() {
            public void onChanged() {
                GpsService.this.sendUpdateBroadcast();
            }
        }, getResources().getString(R.string.gps_notavail));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("de.caltalin.flighttimes.REMOVE");
        intentFilter.addAction("de.caltalin.flighttimes.GETUPDATE");
        intentFilter.addAction("de.caltalin.flighttimes.SETMINSPEED");
        registerReceiver(this.commandReceiver, intentFilter, "de.caltalin.flighttimes.permission.BROADCAST", null);
        initLocationManager();
        try {
            // Asks for GPS updates at most every 1000 ms and 10 m apart. A missing permission or
            // an absent provider is swallowed, so tracking is still marked started, but no fixes
            // arrive.
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10.0f, this.listeners[0]);
        } catch (SecurityException | IllegalArgumentException e) {
        }
        // From here on, onStartCommand may send update broadcasts.
        this.started = true;
        sendUpdateBroadcast();
    }

    /**
     * Returns null, so the service cannot be bound and is only started.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        // A partial wake lock keeps the CPU running with the screen off. It is held for the
        // service's lifetime and released in onDestroy.
        this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlightWakeLock");
        this.wakeLock.acquire();
        if (FlightTracker.checkSignature(this) == null) {
            // stopSelf only requests the stop, so the loader below still starts during this call.
            stopSelf();
        }
        new EntriesLoader().execute(new Void[0]);
    }

    public void onDestroy() {
        super.onDestroy();
        stopForegroundNotification(this, 1337);
        try {
            // Throws if the receiver was never registered, for example when the service is
            // destroyed before loading finished, so the exception is ignored.
            unregisterReceiver(this.commandReceiver);
        } catch (Exception e) {
        }
        if (this.wakeLock != null) {
            this.wakeLock.release();
        }
        if (this.locationManager != null) {
            for (GpsLocationListener listener : this.listeners) {
                try {
                    this.locationManager.removeUpdates(listener);
                } catch (Exception e2) {
                }
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent is null when the system restarts the sticky service
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // The action string is read as the new minimum speed, so "60" sets 60 knots. A
            // non-numeric action throws NumberFormatException.
            this.minSpeed = Integer.parseInt(action);
        }
        if (this.started) {
            sendUpdateBroadcast();
        }
        // Uses the same ID, 1337, that onDestroy passes when removing the notification.
        startForeground(1337, buildNotification(this, R.string.service_running, R.string.app_name_long, R.string.service_running));
        return START_STICKY;
    }
}
