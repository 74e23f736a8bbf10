package fr.quavedor.zabbixagent;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Main screen. It toggles NetworkListenService, opens the settings screen, lists local IP
 * addresses and reacts to the service-finished broadcast.
 */
public class MainFragment extends Fragment {
    /**
     * Receivers match on this exact action string, so any sender must use the same value.
     */
    public static final String SERVICE_FINISHED_ACTION = "com.example.myservice.SERVICE_FINISHED";
    private static final String TAG = "MainFragment";
    private LocalBroadcastManager localBroadcastManager;
    private MyServiceFinishedReceiver serviceFinishedReceiver;
    private ToggleButton tb_service_state;

    public MainFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * This callback is called when the Fragment is visible to the user and actively running. This is
     * generally tied to Activity.onResume of the containing Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();

        serviceFinishedReceiver = new MyServiceFinishedReceiver();
        IntentFilter filter = new IntentFilter(SERVICE_FINISHED_ACTION);
        // onCreateView runs before onResume and sets localBroadcastManager, so it is non-null
        // here. A new receiver is created on every resume.
        localBroadcastManager.registerReceiver(serviceFinishedReceiver, filter);
    }

    /**
     * This method is called when the Fragment is no longer resumed. This is generally tied to
     * Activity.onPause of the containing Activity's lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so no receiver stays registered while the
        // fragment is paused.
        localBroadcastManager.unregisterReceiver(serviceFinishedReceiver);
    }

    /**
     * Called when the Fragment is no longer in use. This is called after onPause and before
     * onDetach.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        localBroadcastManager = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main, container, false);

        tb_service_state = view.findViewById(R.id.button_toggleservice);
        // The initial state comes from the running services list. It is set before the listener is
        // attached, so it neither starts nor stops the service.
        tb_service_state.setChecked(isMyServiceRunning(NetworkListenService.class));
        tb_service_state.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The toggle is enabled
                    Intent intent = new Intent(getActivity(), NetworkListenService.class);
                    getActivity().startService(intent);

                    Log.d(TAG, "Starting service");
                } else {
                    // THe toggle is disabled
                    Intent i=new Intent(getActivity(), NetworkListenService.class);
                    getActivity().stopService(i);

                    Log.d(TAG, "Stoping service");
                }
            }
        });

        ImageView iv = view.findViewById(R.id.iv_settings);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment nextFragment = new SettingsFragment();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content, nextFragment);
                // Back navigation returns to this screen.
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        refreshIpList(view);

        // Create the localBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        return view;
    }

    private void refreshIpList(final View view) {
        String[] ips_list = Net.getLocalIpAddresses();
        LinearLayout ll = view.findViewById(R.id.ll_ip_list);

        // One button per local address. Tapping any of them replaces the list with a fresh one.
        ll.removeAllViews();
        for (int i = 0; i < ips_list.length; i++)
        {
            Button b = new Button(getActivity().getApplicationContext());
            b.setText(ips_list[i]);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshIpList(view);
                }
            });

            ll.addView(b);
        }
    }

    // This is a BroadcastReceiver subclass implementation using an Android context API.
    private class MyServiceFinishedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check the broadcast Intent action.
            if (intent.getAction().equals(SERVICE_FINISHED_ACTION))
            {
                // The "result" extra is the message shown to the user, and it may be absent.
                String serviceResultExtraValue = intent.getStringExtra("result");
                Toast.makeText(getContext(), serviceResultExtraValue, Toast.LENGTH_LONG).show();

                // The service has ended, so the toggle goes off. This also fires the toggle
                // listener, which calls stopService.
                tb_service_state.setChecked(false);
            }
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE keeps the list uncapped, and services are matched by their class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
