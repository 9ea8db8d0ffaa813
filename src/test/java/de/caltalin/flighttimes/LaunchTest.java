/*
 * Checks that the manifest's launcher intent resolves to MainActivity. It also checks that a first
 * launch shows two table rows, the welcome dialog and three menu items, and that a second launch
 * shows no new welcome.
 */
package de.caltalin.flighttimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The launcher intent from the manifest starts MainActivity: empty table, welcome once, three menu items. */
    @Test
    public void launcherStartsMainActivity() {
        // Limiting the intent to the app's own package keeps another installed launcher activity
        // from being matched.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing stored, the table still has two children, so these two rows are always
        // present and entries are added after them.
        assertEquals(2, ((TableLayout) activity.findViewById(R.id.timeTable)).getChildCount());

        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(welcome);
        assertTrue(welcome.isShowing());
        assertEquals(activity.getString(R.string.intro_welcome), shadowOf(welcome).getTitle().toString());

        Menu menu = ScreenTest.menu(activity);
        assertEquals(3, menu.size());
        assertNotNull(menu.findItem(R.id.action_share));
        assertNotNull(menu.findItem(R.id.action_gopro));
        assertNotNull(menu.findItem(R.id.action_minspeed));

        // After this second launch the latest dialog is still the first welcome, which proves no
        // second welcome was shown.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
    }
}
