/*
 * Builds the settings screen from R.xml.preferences and adjusts it in onCreate. Each of three
 * runtime permissions has a preference that starts a permission request when clicked, or is
 * removed once that permission is held. Another preference opens UserParameterActivity. On API 21
 * and later, settings covered by a managed-configuration restriction are removed from the screen.
 */
package fr.quavedor.zabbixagent;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Empty because onCreate loads the screen through addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getPreferenceScreen and findPreference, which find nothing until the XML
        // is inflated.
        addPreferencesFromResource(R.xml.preferences);
        final PreferenceScreen root = getPreferenceScreen();

        // This key must exist in R.xml.preferences, since both branches below use the result
        // without a null check.
        final Preference preference = findPreference("request_location_permission");

        //Check if we already have permission
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request codes differ, so the permission result can tell which request it
            // answers. Returning false leaves the click unconsumed.
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The permission result goes to the host activity's
                    // onRequestPermissionsResult, tagged with this request code.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.REQUEST_LOCATION_PERMISSION);
                    return false;
                }
            });
        } else { // Hide preference since app is allowed to access location
            // Checked only at creation; a permission granted later leaves the preference visible
            // until the fragment is rebuilt.
            root.removePreference(preference);
        }

        final Preference permReadPreference = findPreference("request_read_phone_state_permission");
        //Check if we already have permission
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permReadPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, MainActivity.REQUEST_READ_PHONE_STATE_PERMISSION);
                    return false;
                }
            });
        } else { // Hide preference since app is allowed to read phone state
            root.removePreference(permReadPreference);
        }

        // The storage permission follows the same request-or-hide pattern.
        final Preference permStoragePreference = findPreference("request_storage_permission");
        //Check if we already have permission
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permStoragePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MainActivity.REQUEST_STORAGE_PERMISSION);
                    return false;
                }
            });
        } else { // Hide preference since app is allowed to read external storage
            root.removePreference(permStoragePreference);
        }

        final Preference userParameterPreference = findPreference("view_user_parameters");
        // Always shown, whatever permissions or restrictions apply.
        userParameterPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getContext(), UserParameterActivity.class);
                    startActivity(intent);

                return false;
            }
        });


        // RestrictionsManager exists from API 21; on older releases every preference stays on
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RestrictionsManager restrictionsManager =
                    (RestrictionsManager) getActivity().getSystemService(Context.RESTRICTIONS_SERVICE);
            // Managed-configuration values set for this app; an empty bundle leaves every
            // preference in place.
            Bundle restrictions = restrictionsManager.getApplicationRestrictions();
            if (restrictions != null) {
                // The key's presence, not its value, decides removal here; e.g. start_at_boot set
                // to false still hides the preference.
                if (restrictions.containsKey("start_at_boot")) {
                    root.removePreference(findPreference("start_at_boot"));
                }
                // Hidden only when the restricted port is positive, so a value of 0 or below keeps
                // the setting editable.
                if (restrictions.containsKey("listen_port") && restrictions.getInt("listen_port") > 0) {
                    root.removePreference(findPreference("listen_port"));
                }
                if (restrictions.containsKey("restrict_ip")) {
                    root.removePreference(findPreference("restrict_ip"));
                }
                if (restrictions.containsKey("agent_hostname")) {
                    root.removePreference(findPreference("agent_hostname"));
                }
                if (restrictions.containsKey("wake_lock")) {
                    root.removePreference(findPreference("wake_lock"));
                }
                if (restrictions.containsKey("enable_active_checks")) {
                    // This restriction removes the whole active-check category, not a single
                    // preference.
                    root.removePreference(findPreference("active_check_category"));
                }
            }
        }
    }
}
