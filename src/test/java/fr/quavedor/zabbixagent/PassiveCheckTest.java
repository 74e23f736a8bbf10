/*
 * Runs NetworkListenService on a real local port and queries it over TCP through ZbxdTestSupport.
 * The tests cover built-in items, GPS, unknown keys, IP restriction, managed restrictions, user
 * parameters and the boot receiver. Every test sets up its preferences, restrictions, permissions
 * or broadcasts before calling startAgent, then queries the port it returns. Replies arrive as raw
 * text; an unsupported item comes back as ZBX_NOTSUPPORTED, a NUL and a reason. The @After hook
 * destroys whatever service startAgent created.
 */
package fr.quavedor.zabbixagent;

import static fr.quavedor.zabbixagent.ZbxdTestSupport.freePort;
import static fr.quavedor.zabbixagent.ZbxdTestSupport.query;
import static fr.quavedor.zabbixagent.ZbxdTestSupport.setPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class PassiveCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startAgent. It stays null in tests that never start the agent, such as the boot test,
     * which is why stopAgent checks it.
     */
    private ServiceController<NetworkListenService> service;

    /**
     * Picks a free port, stores it as the listening-port preference, creates the service, then
     * idles the main looper so work the service posted there during creation runs before the first
     * query.
     */
    private int startAgent() throws Exception {
        int port = freePort();
        setPreference(MainActivity.LISTENING_PORT, port);
        service = Robolectric.buildService(NetworkListenService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        return port;
    }

    @After
    public void stopAgent() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void answersAnItemOfEachHelperFamily() throws Exception {
        // The battery level comes from a sticky broadcast, so battery.level is expected to echo
        // 77.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 77));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        int port = startAgent();

        assertEquals("1", query(port, "agent.ping"));
        assertEquals("77", query(port, "battery.level"));
        // Packet counts on lo and the memory of proc.mem[java] vary from run to run, so only their
        // form is checked: digits, and a positive number.
        assertTrue(query(port, "net.if.in[lo,packets]").matches("\\d+"));
        assertTrue(Long.parseLong(query(port, "proc.mem[java]")) > 0);

        // The fix arrives on the main looper, which this thread turns while the agent waits.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> gps = executor.submit(() -> query(port, "gps[10]"));
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        // The fix is fed again on every pass rather than once, so it still arrives if the agent
        // starts listening only after an earlier simulateLocation; the loop ends when the query
        // returns.
        while (!gps.isDone()) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The reply is the fix's latitude and longitude joined by a comma: 48.5 and 2.25 give
        // "48.5,2.25".
        assertEquals("48.5,2.25", gps.get());
        executor.shutdown();
    }

    @Test
    public void gpsInBackgroundBeforeAndroid10NeedsOnlyForegroundPermission() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The app's process is reported with service importance, so the agent sees itself as
        // running in the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        int port = startAgent();
        // With only fine location granted, on the current SDK the reply must mention background
        // location.
        assertTrue(query(port, "gps[1]").contains("background"));

        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT lowered to P, the same permissions are expected to let the request go
        // ahead. Since no fix is fed, it ends in the timeout reply instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals("ZBX_NOTSUPPORTED\0unable to get location (timeout)", query(port, "gps[1]"));
        } finally {
            // SDK_INT is a static field shared with later tests, so it is restored even when the
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void unknownKeyIsNotSupported() throws Exception {
        int port = startAgent();

        assertEquals("ZBX_NOTSUPPORTED\0Unsupported item key.", query(port, "no.such.key"));
    }

    @Test
    public void peerOutsideRestrictIpGetsNoAnswer() throws Exception {
        setPreference(MainActivity.RESTRICT_IP, "192.0.2.1, 198.51.100.1");
        int port = startAgent();

        assertNull(query(port, "agent.ping"));
    }

    @Test
    public void managedRestrictionWinsOverPreference() throws Exception {
        // This port is picked apart from the one startAgent stores as a preference, so an answer
        // on it shows the restriction won. The hostname checks the same rule for a string setting.
        int restrictedPort = freePort();
        Bundle restrictions = new Bundle();
        restrictions.putInt(MainActivity.LISTENING_PORT, restrictedPort);
        restrictions.putString(MainActivity.AGENT_HOSTNAME, "managed");
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        setPreference(MainActivity.AGENT_HOSTNAME, "preference");
        startAgent();

        assertEquals("managed", query(restrictedPort, "agent.hostname"));
    }

    @Test
    public void userParameterAnswersItsCommandOutput() throws Exception {
        // The setting is a JSON object mapping an item key to a shell command. The expected reply
        // is the echoed text with its surrounding spaces trimmed.
        setPreference(MainActivity.USER_PARAMETER_LIST, "{\"custom.echo\":\"echo '  hello '\"}");
        int port = startAgent();

        assertEquals("hello", query(port, "custom.echo"));
    }

    @Test
    public void bootStartsTheAgentOnlyWhenStartAtBootIsSet() {
        // Without START_AT_BOOT set, boot completion must start nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        setPreference(MainActivity.START_AT_BOOT, true);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(NetworkListenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
