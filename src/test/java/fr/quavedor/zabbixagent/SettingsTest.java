/*
 * Opens SettingsFragment through the main screen's settings image and checks which entries it
 * shows and what they launch. openSettings builds a fresh activity on every call and keeps it in
 * the field for later shadow lookups. It drains the main looper so the fragment transaction has
 * run before the fragment is fetched from R.id.content. Permissions and managed restrictions are
 * set before the screen opens, because the tests read its entries as soon as it is built.
 */
package fr.quavedor.zabbixagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;

    private SettingsFragment openSettings() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.iv_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void permissionEntryRequestsItUntilGrantedThenHides() {
        SettingsFragment settings = openSettings();
        // Clicking the entry must request fine location with the location request code.
        settings.findPreference("request_location_permission").performClick();
        assertEquals(MainActivity.REQUEST_LOCATION_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // After the grant, a newly opened screen must no longer contain the entry.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(openSettings().findPreference("request_location_permission"));
    }

    @Test
    public void managedRestrictionHidesItsEntry() {
        Bundle restrictions = new Bundle();
        restrictions.putString(MainActivity.RESTRICT_IP, "192.0.2.1");
        restrictions.putBoolean(MainActivity.ACTIVE_CHECK_ENABLED, true);
        // A restriction on RESTRICT_IP must hide that entry, and one on ACTIVE_CHECK_ENABLED the
        // whole active-check category. The listening-port entry is still expected despite its
        // restriction.
        restrictions.putInt(MainActivity.LISTENING_PORT, 0);
        RestrictionsManager restrictionsManager = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(restrictionsManager).setApplicationRestrictions(restrictions);

        SettingsFragment settings = openSettings();
        assertNull(settings.findPreference(MainActivity.RESTRICT_IP));
        assertNull(settings.findPreference("active_check_category"));
        assertNotNull(settings.findPreference(MainActivity.LISTENING_PORT));
    }

    @Test
    public void userParametersEntryOpensItsScreen() {
        openSettings().findPreference("view_user_parameters").performClick();

        // The entry must start UserParameterActivity.
        assertEquals(UserParameterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
