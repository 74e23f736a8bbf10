/*
 * Drives a real agent run inside Robolectric by replaying a user's start. The system properties
 * are applied first, because MainActivity and the service read the default preferences. The toggle
 * click only records the service intent, and the launcher then creates and starts that service
 * itself. It returns after destroying the service, which closes the socket and stops the threads.
 */
package fr.quavedor.zabbixagent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start, with Robolectric as its host (README); not part of the default test run.
 * Writes each -Dpref.KEY=VALUE into the default preferences (true and false as booleans), opens
 * MainActivity, taps the toggle, starts the service it asked for and keeps the main looper turning
 * for -Dagent.seconds (default 300).
 */
@RunWith(RobolectricTestRunner.class)
public class AgentLauncher {
    @Test
    public void run() throws Exception {
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("pref.")) {
                String value = System.getProperty(name);
                // Only the exact texts true and false become Booleans; numbers stay strings, which
                // is the form getIntSetting parses.
                boolean isBoolean = value.equals("true") || value.equals("false");
                ZbxdTestSupport.setPreference(name.substring(5), isBoolean ? (Object) Boolean.valueOf(value) : value);
            }
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_toggleservice).performClick();
        ServiceController<NetworkListenService> service =
                Robolectric.buildService(NetworkListenService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 1000 * Long.getLong("agent.seconds", 300);
        // The main looper is idled every 100 ms so that toasts and other main-thread posts run.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        service.destroy();
    }
}
