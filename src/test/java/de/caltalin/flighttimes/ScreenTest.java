/*
 * Drives MainActivity through its own views and menu while no GpsService runs. Entries are
 * semicolon-separated strings: type, time, airfield, id, remarks and a final numeric field. One
 * activity writes them with saveStringArray under "storedtimes", and the next launch reads them
 * back. Each test starts from the launch in firstLaunch and relaunches when it needs stored
 * entries. Preferences, granted permissions and installed packages set earlier in a test carry
 * over across those relaunches.
 */
package de.caltalin.flighttimes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** MainActivity's own jobs, each run as a user would, with no service running. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * TAKEOFF has time 2225 and "XXXX" as airfield, while OFF has "XXXX" as time and an empty
     * airfield. Their id fields differ, so they count as two separate entries.
     */
    static final String TAKEOFF = "T/O;2225;XXXX;6f1c0d3e-0000-4000-8000-000000000001;;1700000700000";
    static final String OFF = "OFF;XXXX;;6f1c0d3e-0000-4000-8000-000000000002;;0";

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void firstLaunch() {
        app = RuntimeEnvironment.getApplication();
        launch();
    }

    /** Launches MainActivity again after the last one saved the given entries. */
    void launch(String... stored) {
        // On the first call there is no previous activity, so nothing is written. Later calls
        // overwrite "storedtimes" with the given entries, or with an empty array when none are
        // passed, before the new launch.
        if (activity != null) {
            activity.saveStringArray("storedtimes", stored);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The options menu, which AppCompat keeps in its action bar. */
    static Menu menu(Activity activity) {
        // AppCompat keeps the options menu on the Toolbar under its action_bar id, so the menu is
        // read from there. LaunchTest and TrackingTest use this helper as well.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    Menu menu() {
        return menu(activity);
    }

    static void click(AlertDialog dialog, int which) {
        // Idling the main looper runs the work the button posted, so callers can assert on its
        // effects at once.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    FloatingActionButton button() {
        return activity.findViewById(R.id.action_startstop);
    }

    TableLayout table() {
        return activity.findViewById(R.id.timeTable);
    }

    @Test
    public void startAsksPermissionThenStartsWithSavedMinSpeed() {
        // The minTO value of 65 should reappear as the started service's action, which shows the
        // start intent carries the saved minimum speed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("minTO", 65).commit();
        button().performClick();
        // Without the location permission, the click only requests it with code 1338 and starts
        // nothing.
        assertEquals(1338, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(activity).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting the permission in the shadow and then delivering the result replays what
        // happens after the user accepts.
        activity.onRequestPermissionsResult(1338, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(GpsService.class.getName(), started.getComponent().getClassName());
        assertEquals("65", started.getAction());
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.success), shadowOf(hint).getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressYellow).getVisibility());
        assertEquals(R.mipmap.ic_action_stop, shadowOf(button().getDrawable()).getCreatedFromResId());

        // After the relaunch the permission is already granted, so one click starts the service
        // directly with 65. The same latest dialog shows the success hint was not shown again.
        launch();
        button().performClick();
        assertEquals("65", shadowOf(activity).getNextStartedService().getAction());
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startWithGpsOffOffersLocationSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted but the GPS provider is off. The click must start no service
        // and instead show the gpsdisabled dialog, whose positive button opens the location
        // settings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        button().performClick();
        assertNull(shadowOf(activity).getNextStartedService());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gpsdisabled), shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void savedEntriesShowAndFirstPressWarnsOfOverwrite() {
        // OFF and TAKEOFF add two entry rows to the two fixed rows, giving 4.
        launch(OFF, TAKEOFF);
        assertEquals(4, table().getChildCount());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        button().performClick();
        // With entries present, the first press only shows the overwrite toast. The second press
        // starts tracking with "55", because this test set no minTO preference.
        assertEquals(activity.getString(R.string.toast_overwrite), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
        button().performClick();
        assertEquals("55", shadowOf(activity).getNextStartedService().getAction());
    }

    /**
     * Row indexes count the two fixed rows, so the first stored entry is row 2.
     */
    String longPressRow(int row) {
        table().getChildAt(row).performLongClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void detailsShowDemoTextsAndDeleteRemovesSavedEntry() {
        launch(OFF, TAKEOFF);
        // Row 2 is OFF, whose message is the demo block-time text. Row 3 is the take-off, titled
        // with its type and airfield. Its message begins with the demo airport text and shows the
        // stored "2225" as 22:25:00 UTC.
        assertEquals(activity.getString(R.string.demo_blocktime), longPressRow(2));
        String details = longPressRow(3);
        assertEquals("T/O XXXX", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(details.startsWith(activity.getString(R.string.demo_airportname) + "\n\n22:25:00 UTC\n"));

        // The neutral button deletes the shown take-off. One row disappears, OFF stays, and
        // storage keeps only the OFF string.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(3, table().getChildCount());
        assertEquals("OFF", ((TextView) table().getChildAt(2).findViewById(R.id.textType)).getText().toString());
        assertArrayEquals(new String[]{OFF}, activity.loadStringArray("storedtimes"));
    }

    String share() {
        // The share item must be handled and must start a chooser. The returned text is the
        // EXTRA_TEXT of the intent the chooser wraps.
        assertTrue(menu().performIdentifierAction(R.id.action_share, 0));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFollowsFilterAndAddsFooter() {
        // Share stays disabled with no entries and also with only OFF, which has no time. It
        // becomes enabled once a timed entry exists. The shared text then lists only the take-off,
        // followed by a footer with today's date.
        assertFalse(menu().findItem(R.id.action_share).isEnabled());
        launch(OFF);
        assertFalse(menu().findItem(R.id.action_share).isEnabled());
        launch(OFF, TAKEOFF);
        assertTrue(menu().findItem(R.id.action_share).isEnabled());
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("T/O:    2225\n\n\nRecorded on " + today + " with Flight Log Timer\n", share());

        // An entry with airfield FRA and EDDF in remarks adds "  @  FRA" to its line, and the
        // footer gains the Pro suffix.
        launch("T/O;2225;FRA;6f1c0d3e-0000-4000-8000-000000000003;EDDF;1700000700000");
        assertEquals("T/O  @  FRA:    2225\n\n\nRecorded on " + today + " with Flight Log Timer Pro\n", share());
    }

    long proThanks() {
        // Counts every shown dialog titled pro_found, not just the latest, so a thank-you repeated
        // on a later launch would be caught.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && activity.getString(R.string.pro_found).equals(shadowOf((AlertDialog) d).getTitle().toString())).count();
    }

    @Test
    public void getProOpensStoreAndInstalledProThanksOnce() {
        // The get-Pro item first shows a dialog. Its positive button opens a market URI for the
        // Pro package.
        assertTrue(menu().performIdentifierAction(R.id.action_gopro, 0));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=de.caltalin.flighttimes.pro", store.getDataString());

        PackageInfo pro = new PackageInfo();
        pro.packageName = "de.caltalin.flighttimes.pro";
        // After a package with the Pro name is installed, the next launch hides the get-Pro item
        // and thanks once. A further launch must not thank again.
        shadowOf(app.getPackageManager()).installPackage(pro);
        launch();
        assertFalse(menu().findItem(R.id.action_gopro).isVisible());
        assertEquals(1, proThanks());
        launch();
        assertEquals(1, proThanks());
    }

    @Test
    public void rotationKeepsTableAndButton() {
        launch(OFF, TAKEOFF);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Widening the screen beyond its height keeps the size fields consistent with the
        // landscape orientation.
        landscape.screenWidthDp = landscape.screenHeightDp + 100;
        controller.configurationChange(landscape);
        // The controller keeps the same instance, so the activity handles the rotation without
        // being recreated. The table keeps its four rows and the first press still warns of
        // overwriting.
        assertSame(activity, controller.get());
        assertEquals(4, table().getChildCount());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        button().performClick();
        assertEquals(activity.getString(R.string.toast_overwrite), ShadowToast.getTextOfLatestToast());
    }
}
