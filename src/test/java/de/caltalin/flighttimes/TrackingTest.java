/*
 * Runs MainActivity and GpsService together. Setup presses start, builds the service from the
 * intent the activity started, and then feeds it GPS fixes through the shadow LocationManager. The
 * service reports back by broadcasts: UPDATE carries a "times" array of entry strings, and RED and
 * GREEN give the GPS state. Tests read these from the application's broadcast log or from the
 * activity's views. All fixes share EDDF's longitude and step north in latitude. Broadcasts from
 * another installed package check that the receivers ignore outside senders.
 */
package de.caltalin.flighttimes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

/** GpsService as MainActivity starts it, fed with GPS fixes, talking to MainActivity by broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    static final double LAT = 50.026421, LON = 8.543125; // EDDF, FRA, 111 m

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    GpsService service;
    /**
     * Each call to fix raises this elapsed-realtime stamp by two seconds, so fixes are strictly
     * ordered and never share a timestamp.
     */
    long fixNanos;

    @Before
    public void startTracking() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device's signing certificate, one the app's check does not accept (CN=test).
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
        // Replaces the signatures with the certificate read from the test resource and reinstalls
        // the package, so the service's check sees that certificate.
        info.signatures = new Signature[]{new Signature(getClass().getResourceAsStream("/test-cert.der").readAllBytes())};
        shadowOf(pm).installPackage(info);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Runs async tasks inline on the calling thread, so their results are in place when setup
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.action_startstop).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        // The service is built from the exact intent the activity started, so its action carries
        // the minimum speed. It then receives create and one start command.
        service = Robolectric.buildService(GpsService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void fix(double lat, double knots, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(LON);
        // Location speed is in metres per second. Dividing by 1.94384 converts knots, so 120 knots
        // becomes about 61.7 m/s.
        location.setSpeed((float) (knots / 1.94384));
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(fixNanos += 2_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String[] lastUpdate() {
        // Searches from the end so the most recent UPDATE wins, and returns null when none was
        // sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("de.caltalin.flighttimes.UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getStringArrayExtra("times");
            }
        }
        return null;
    }

    /** Another installed app: its broadcasts are not taken. */
    Context otherApp() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "org.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // Broadcasts sent through this context come from "org.other" rather than from the app
        // itself.
        return app.createPackageContext("org.other", 0);
    }

    List<String> sentActions() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).toList();
    }

    /**
     * Reduces each entry to its type, "XXXX" or "time" for the time field, and its airfield, each
     * ending with '|'. For example, TAKEOFF becomes "T/O time XXXX|". The -1 limit keeps empty
     * fields, so an empty airfield prints as nothing.
     */
    static String codes(String[] entries) {
        StringBuilder text = new StringBuilder();
        for (String entry : entries) {
            String[] field = entry.split(";", -1);
            text.append(field[0]).append(field[1].equals("XXXX") ? " XXXX" : " time").append(' ').append(field[2]).append('|');
        }
        return text.toString();
    }

    @Test
    public void tracksFlightAsDemo() throws Exception {
        // The signing check refuses the test certificate; Robolectric keeps the service running after stopSelf().
        assertTrue(shadowOf(service).isStoppedBySelf());
        // 55 is the speed when no preference is set, and RED was sent because no fix has arrived
        // yet.
        assertEquals(55, service.minSpeed);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(sentActions().contains("de.caltalin.flighttimes.RED"));

        // The fixes go from standstill, to 10 kt taxiing, to two 120 kt climbing fixes over four
        // seconds apart, to a slow descent, to 1 kt. The expected codes show this produces OFF,
        // T/O, LDG and ON. With the certificate refused, block entries keep "XXXX" as time and
        // flight entries keep "XXXX" as airfield.
        fix(LAT, 0, 111);
        assertTrue(sentActions().contains("de.caltalin.flighttimes.GREEN"));
        fix(LAT + 0.001, 10, 111);
        fix(LAT + 0.002, 120, 150);
        Thread.sleep(4100);
        fix(LAT + 0.003, 120, 200);
        fix(LAT + 0.004, 20, 120);
        Thread.sleep(4100);
        fix(LAT + 0.005, 20, 111);
        fix(LAT + 0.006, 1, 111);
        assertEquals("OFF XXXX |T/O time XXXX|LDG time XXXX|ON XXXX |", codes(lastUpdate()));

        // A take-off within 60 s of the landing turns it into a touch-and-go.
        fix(LAT + 0.007, 120, 150);
        Thread.sleep(4100);
        fix(LAT + 0.008, 120, 200);
        assertEquals("OFF XXXX |T/O time XXXX|T/G time XXXX|", codes(lastUpdate()));
    }

    @Test
    public void liveTableShowsServiceEntriesAndGpsState() throws Exception {
        // Before any fix, only the red indicator is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressRed).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressYellow).getVisibility());
        fix(LAT, 0, 111);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressGreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressRed).getVisibility());
        fix(LAT + 0.001, 10, 111);
        TableLayout table = activity.findViewById(R.id.timeTable);
        // Two fixed rows plus the OFF entry produced by the taxi fix.
        assertEquals(3, table.getChildCount());
        // An empty times array from another package leaves the table at three rows, so only the
        // app's own updates are shown.
        otherApp().sendBroadcast(new Intent("de.caltalin.flighttimes.UPDATE").putExtra("times", new String[0]));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, table.getChildCount());
    }

    @Test
    public void deleteWhileTrackingRemovesEntryInService() {
        fix(LAT, 0, 111);
        fix(LAT + 0.001, 10, 111);
        TableLayout table = activity.findViewById(R.id.timeTable);
        // Row 2 is the only entry. Deleting it from the activity while tracking reaches the
        // service, which broadcasts an empty list back.
        table.getChildAt(2).performLongClick();
        ScreenTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertArrayEquals(new String[0], lastUpdate());
        assertEquals(2, table.getChildCount());
        // Still taxiing with no entries left: the ground timer's debug log must not fail on the empty list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(GpsService.FlightState.ONGROUND, service.tracker.getState());
    }

    @Test
    public void stopSavesEntriesForNextLaunch() {
        fix(LAT, 0, 111);
        fix(LAT + 0.001, 10, 111);
        FloatingActionButton button = activity.findViewById(R.id.action_startstop);
        // A second press stops the service, hides the green indicator and restores the start icon.
        button.performClick();
        assertEquals(GpsService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.progressGreen).getVisibility());
        assertEquals(R.mipmap.ic_action_start, shadowOf(button.getDrawable()).getCreatedFromResId());
        // A fresh launch after the stop still shows the OFF row, so stopping saved the service's
        // entries for later.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, ((TableLayout) next.findViewById(R.id.timeTable)).getChildCount());
    }

    void setMinSpeed(String text) {
        ScreenTest.menu(activity).performIdentifierAction(R.id.action_minspeed, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        ScreenTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void minSpeedReachesRunningService() throws Exception {
        // The entered 70 reaches both the service and the minTO preference. Empty text changes
        // neither, and a SETMINSPEED of 1 from another package is ignored.
        setMinSpeed("70");
        assertEquals(70, service.minSpeed);
        setMinSpeed("");
        assertEquals(70, service.minSpeed);
        assertEquals(70, PreferenceManager.getDefaultSharedPreferences(app).getInt("minTO", 0));
        otherApp().sendBroadcast(new Intent("de.caltalin.flighttimes.SETMINSPEED").putExtra("newspeed", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(70, service.minSpeed);
    }

    @Test
    public void resumeAsksServiceForUpdate() {
        // Clearing the log first leaves only what the resume triggers. The activity sends
        // GETUPDATE and the service answers with UPDATE, in that order.
        shadowOf(app).clearBroadcastIntents();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("de.caltalin.flighttimes.GETUPDATE", "de.caltalin.flighttimes.UPDATE"), sentActions());
    }
}
