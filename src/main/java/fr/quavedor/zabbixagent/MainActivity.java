/*
 * Hosts the main screen and handles the answers to runtime permission requests. onCreate places
 * MainFragment in R.id.content, and the static constants give setting keys with their defaults
 * plus the request codes that onRequestPermissionsResult matches. When foreground location is
 * granted on Android 6.0 or newer, the activity may show a dialog that asks for background
 * location, keeps that dialog in a field, and closes it when the background request is answered.
 */
package fr.quavedor.zabbixagent;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * Each setting key below pairs by name with a _DEF constant holding its default; 10050 and
     * 10051 are the standard Zabbix agent and server ports.
     */
    public static final String AGENT_HOSTNAME = "agent_hostname";
    public static final String AGENT_HOSTNAME_DEF = "Android";

    public static final String LISTENING_PORT = "listen_port";
    public static final int LISTENING_PORT_DEF = 10050;

    /**
     * Unlike the other keys, this one has no _DEF default beside it.
     */
    public static final String USER_PARAMETER_LIST = "user_parameter_list";

    public static final String RESTRICT_IP = "restrict_ip";
    public static final String RESTRICT_IP_DEF = "";

    public static final String START_AT_BOOT = "start_at_boot";
    public static final boolean START_AT_BOOT_DEF = false;

    public static final String WAKE_LOCK = "wake_lock";
    public static final boolean WAKE_LOCK_DEF = false;

    public static final String ACTIVE_CHECK_ENABLED = "enable_active_checks";
    public static final boolean ACTIVE_CHECK_ENABLED_DEF = false;

    public static final String HIDE_ERROR_MESSAGES_ACTIVE_CHECKS = "hide_error_messages_active_checks";
    public static final boolean HIDE_ERROR_MESSAGES_ACTIVE_CHECKS_DEF = false;

    public static final String SERVER_HOST = "server_host";
    public static final String SERVER_HOST_DEF = "";

    public static final String SERVER_PORT = "server_port";
    public static final int SERVER_PORT_DEF = 10051;

    public static final String ENABLE_PSK = "enable_psk";
    public static final boolean ENABLE_PSK_DEF = false;

    public static final String PSK_IDENTITY = "psk_identity";
    public static final String PSK_IDENTITY_DEF = "";

    public static final String PSK_PASSWORD = "psk_password";
    public static final String PSK_PASSWORD_DEF = "";

    /**
     * Request codes tell onRequestPermissionsResult which request answered, so they must stay
     * distinct; only location, background location and phone state have a branch there.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 200;
    public static final int REQUEST_STORAGE_PERMISSION = 201;
    public static final int REQUEST_BACKGROUND_LOCATION_PERMISSION = 202;
    public static final int REQUEST_READ_PHONE_STATE_PERMISSION = 203;

    /**
     * The background location rationale dialog, kept so the background permission answer can close
     * it; it stays null until that dialog is first shown.
     */
    private AlertDialog mDialogBackgroundLocationPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // A null bundle means a fresh start. After recreation the fragment manager restores
        // MainFragment itself, so adding it again would put a second copy in R.id.content.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            MainFragment mainFragment = new MainFragment();

            ft.add(R.id.content, mainFragment, null);

            ft.commit();
        }


    }

    /**
     * Dispatches on requestCode; answers for any code without a branch below have no effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[],  int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Only the first result is examined, so the location request is expected to put its
            // permission first. A cancelled request has no result and counts as denied.
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Log.d(TAG, "Permission denied for location");
            } else {
                // After requesting foreground location permission, request background location permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The dialog appears only when the system reports that a rationale should be
                    // shown for background location; otherwise no background request is made from
                    // here.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                .setTitle("Background location access")
                                .setMessage("Zabbix agent needs background location access if you want to use gps item while the app is not in foreground (another app is running in foreground or your screen is off for exemple)")
                                .setPositiveButton("Update settings", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String[] permissions = { Manifest.permission.ACCESS_BACKGROUND_LOCATION };
                                        // Code 202 routes the answer back to the background branch
                                        // of onRequestPermissionsResult, which closes this dialog.
                                        ActivityCompat.requestPermissions( MainActivity.this, permissions, REQUEST_BACKGROUND_LOCATION_PERMISSION);
                                    }
                                })
                                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.create();
                        // show() builds and displays the dialog, and the returned instance is
                        // stored so the later permission answer can dismiss it.
                        mDialogBackgroundLocationPermission = builder.show();
                    }
                }
            }
        } else if (requestCode == REQUEST_BACKGROUND_LOCATION_PERMISSION) {
            // The dialog may never have been shown, for example when no rationale was needed, so
            // the field is checked for null before dismissing.
            if (mDialogBackgroundLocationPermission != null) {
                mDialogBackgroundLocationPermission.dismiss();
            }
        } else if (requestCode == REQUEST_READ_PHONE_STATE_PERMISSION) {
            // A denial or a cancelled request is only logged, and nothing else changes.
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Log.d(TAG, "Permission denied for read phone state");
            }
        }
    }
}
