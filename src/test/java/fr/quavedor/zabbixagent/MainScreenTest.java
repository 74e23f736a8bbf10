/*
 * Drives MainActivity under Robolectric through its main screen: the service toggle, the address
 * list, the settings image and back navigation, a busy listening port, and a chain of
 * permission-result callbacks. Each test clicks views by id, then drains the main looper wherever
 * the reaction is posted rather than immediate. Service starts and stops are read from the
 * shadow's queues, so each getNext call consumes one recorded intent, in the order the clicks
 * produced them.
 */
package fr.quavedor.zabbixagent;

import static fr.quavedor.zabbixagent.ZbxdTestSupport.setPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets a freshly set-up
     * activity and nothing carries over between tests.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void toggleStartsAndStopsTheAgent() {
        ToggleButton toggle = activity.findViewById(R.id.button_toggleservice);

        // The first click checks the toggle and is expected to start the service; the second
        // unchecks it and is expected to stop it.
        toggle.performClick();
        assertEquals(NetworkListenService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        toggle.performClick();
        assertEquals(NetworkListenService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tappingAnAddressReplacesTheListInsteadOfDoublingIt() {
        LinearLayout list = activity.findViewById(R.id.ll_ip_list);
        // The list must hold one row per address reported by Net. There must be at least one, or
        // the click below would have no child to tap.
        int addresses = Net.getLocalIpAddresses().length;
        assertTrue(addresses > 0);
        assertEquals(addresses, list.getChildCount());

        // Tapping a row refreshes the list. The count must stay the same, which catches a refresh
        // that appends rows without clearing the old ones.
        list.getChildAt(0).performClick();
        assertEquals(addresses, list.getChildCount());
    }

    @Test
    public void settingsImageOpensSettingsAndBackReturns() {
        activity.findViewById(R.id.iv_settings).performClick();
        // Fragment transactions run on the main looper, so idling it is what makes the replacement
        // visible to findFragmentById.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SettingsFragment);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MainFragment);
    }

    @Test
    public void busyPortShowsWhyAndTurnsTheToggleOff() throws Exception {
        // Port 0 lets the system pick a free port. Keeping this socket open for the whole block is
        // what keeps the port busy when the service tries to listen on it.
        try (ServerSocket busy = new ServerSocket(0)) {
            setPreference(MainActivity.LISTENING_PORT, busy.getLocalPort());
            ToggleButton toggle = activity.findViewById(R.id.button_toggleservice);
            toggle.performClick();

            // The shadow only records the started intent, so the service is built by hand from it;
            // creating it is what attempts to listen on the busy port.
            Intent started = shadowOf(activity).getNextStartedService();
            Robolectric.buildService(NetworkListenService.class, started).create();
            shadowOf(Looper.getMainLooper()).idle();

            // The toast must name the busy port, and the toggle must fall back to unchecked.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("" + busy.getLocalPort()));
            assertFalse(toggle.isChecked());
        }
    }

    @Test
    public void locationGrantAsksForBackgroundLocationWhenTheSystemWantsARationale() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        // A granted fine-location result, while the system wants no rationale, must show no
        // dialog.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_LOCATION_PERMISSION, permissions, granted);
        assertNull(ShadowDialog.getLatestDialog());

        // From here on, the package manager reports that a rationale for background location
        // should be shown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        // A cancelled request delivers empty arrays, taken as a denial.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_LOCATION_PERMISSION, new String[0], new int[0]);
        // Neither a denied location result nor a phone-state result may open the dialog, even with
        // the rationale flag set.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_READ_PHONE_STATE_PERMISSION, new String[0], new int[0]);
        assertNull(ShadowDialog.getLatestDialog());
        // Only a granted location result with the rationale flag set is expected to show the
        // dialog.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_LOCATION_PERMISSION, permissions, granted);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the dialog must lead to a permission request that carries the
        // background-location request code.
        assertEquals(MainActivity.REQUEST_BACKGROUND_LOCATION_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
