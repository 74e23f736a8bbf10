/*
 * Runs the monitoring agent as a started service. onCreate registers the battery and Wi-Fi
 * receivers, starts the sensors, may take a partial wake lock, and binds the listening socket. It
 * then starts the accept thread and, when enabled, the active-check thread. Each accepted
 * connection gets its own thread, which reads one key, resolves it through getItemValue and writes
 * one framed reply. The active-check loop uses the same getItemValue and posts the results through
 * sendToServer. Power, Net and Sensor are shared by all these threads, and onDestroy undoes
 * everything onCreate set up.
 */
package fr.quavedor.zabbixagent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import org.bouncycastle.tls.BasicTlsPSKIdentity;
import org.bouncycastle.tls.PSKTlsClient;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent. While it runs, it answers passive checks on listen_port, each connection on its own
 * thread, and, when active checks are enabled, sends the items the server asks for. Settings come
 * from the managed restrictions, else the default preferences, else the _DEF constants of
 * MainActivity.
 */
public class NetworkListenService extends Service {
    /**
     * Tag of every log line here; ActiveCheckTest waits for logs under this exact tag.
     */
    private static final String TAG = "NetworkListenService";
    /**
     * The item list is fetched again every two minutes, while due items are checked once a second
     * against their own delays.
     */
    private static final long ACTIVE_CHECKS_REFRESH = 120000;
    /**
     * Start of every outgoing frame; frame appends the 4-byte length and 4 reserved zero bytes
     * after it.
     */
    private static final byte[] HEADER = {'Z', 'B', 'X', 'D', 1};

    /**
     * Stays null when binding failed in onCreate, which is why onDestroy checks it.
     */
    private ServerSocket mServerSocket;
    /**
     * Null unless active checks were enabled at creation; interrupting it ends runActiveChecks at
     * its next sleep.
     */
    private Thread mActiveChecksThread;
    private Power mPower;
    private Net mNet;
    private Sensor mSensor;
    /**
     * Held only when the wake-lock setting was on at creation, and released in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These registrations come before any early return, because stopSelf still leads to
        // onDestroy, which unregisters both receivers and stops the sensor unconditionally.
        mPower = new Power();
        registerReceiver(mPower.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mNet = new Net((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        registerReceiver(mNet.mWifiStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        mSensor = new Sensor(this);
        mSensor.start();

        // Read once, so a changed wake-lock setting takes effect only when the service is created
        // again.
        if (getBooleanSetting(this, MainActivity.WAKE_LOCK, MainActivity.WAKE_LOCK_DEF)) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZabbixAgent:service");
            mWakeLock.acquire();
        }

        // The port is read once; a new port needs the service to be recreated.
        int port = getIntSetting(this, MainActivity.LISTENING_PORT, MainActivity.LISTENING_PORT_DEF);
        try {
            mServerSocket = new ServerSocket(port);
        } catch (IOException e) {
            // MainFragment shows the reason and turns its toggle off.
            Intent intent = new Intent(MainFragment.SERVICE_FINISHED_ACTION);
            intent.putExtra("result", "Unable to listen on port " + port + ": " + e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // Returning here means no thread ever touches the null mServerSocket.
            stopSelf();
            return;
        }

        // Runs listen on its own thread, because accept blocks and onCreate runs on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }).start();

        // Read only at creation, like the wake lock and the port.
        if (getBooleanSetting(this, MainActivity.ACTIVE_CHECK_ENABLED, MainActivity.ACTIVE_CHECK_ENABLED_DEF)) {
            mActiveChecksThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runActiveChecks();
                }
            });
            mActiveChecksThread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing the socket makes the blocked accept throw, which is the only exit from listen.
        try {
            if (mServerSocket != null) {
                // Ends the accept loop.
                mServerSocket.close();
            }
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }
        if (mActiveChecksThread != null) {
            // Interrupting makes the sleep in runActiveChecks throw, which ends the loop there.
            mActiveChecksThread.interrupt();
        }
        unregisterReceiver(mPower.mBatInfoReceiver);
        unregisterReceiver(mNet.mWifiStateReceiver);
        mSensor.stop();
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    /**
     * The loop returns only on an IOException from accept, and closing the socket in onDestroy
     * causes exactly that.
     */
    private void listen() {
        while (true) {
            final Socket socket;
            try {
                socket = mServerSocket.accept();
            } catch (IOException e) {
                return;
            }

            // One thread per connection, so a slow item such as gps does not hold up other peers.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    answer(socket);
                }
            }).start();
        }
    }

    /**
     * Answers one passive check. A peer that restrict_ip does not list is closed without an answer.
     */
    private void answer(Socket socket) {
        // try-with-resources closes the connection after the reply, after a refusal, or after any
        // I/O failure.
        try (Socket s = socket) {
            String restrictIp = getStringSetting(this, MainActivity.RESTRICT_IP, MainActivity.RESTRICT_IP_DEF);
            if (!restrictIp.trim().isEmpty()
                    && !Arrays.asList(restrictIp.replace(" ", "").split(",")).contains(s.getInetAddress().getHostAddress())) {
                Log.d(TAG, "Refused " + s.getInetAddress().getHostAddress());
                return;
            }

            String key = readMessage(s.getInputStream());
            String value;
            // Any failure, including an unsupported key or a bad numeric parameter, becomes
            // ZBX_NOTSUPPORTED, a NUL and the message, so the peer still gets a framed answer.
            try {
                value = getItemValue(key);
            } catch (Exception e) {
                value = "ZBX_NOTSUPPORTED\0" + e.getMessage();
            }
            s.getOutputStream().write(frame(value));
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Returns the value of an item key, name[p1,p2]. Throws when the key is not supported or its
     * helper fails.
     */
    String getItemValue(String key) throws Exception {
        // Example: "net.if.in[wlan0,packets]" gives name "net.if.in" and params ["wlan0",
        // "packets"]. A key with "[" at index 0, or with no closing "]", keeps the whole key as
        // the name. "proc.mem[]" gives params [""], which param then treats as missing.
        String name = key;
        String[] params = new String[0];
        int bracket = key.indexOf('[');
        if (bracket > 0 && key.endsWith("]")) {
            name = key.substring(0, bracket);
            params = key.substring(bracket + 1, key.length() - 1).split(",");
        }

        switch (name) {
            case "agent.ping":
                return "1";
            case "agent.version":
                return BuildConfig.VERSION_NAME;
            case "agent.hostname":
                return getStringSetting(this, MainActivity.AGENT_HOSTNAME, MainActivity.AGENT_HOSTNAME_DEF);
            case "battery.level":
                return "" + mPower.getBatteryLevel();
            case "battery.temperature":
                return "" + mPower.getBatteryTemperature();
            case "battery.status":
                return mPower.getChargingStatus();
            case "battery.health":
                return mPower.getBatteryHealth();
            case "battery.source":
                return mPower.getPowerSource();
            case "screen.interactive":
                return Power.isInteractive(this) ? "1" : "0";
            case "display.count":
                return Display.getCount(this);
            case "display.state":
                // A non-numeric first parameter makes parseInt throw, so the reply becomes
                // ZBX_NOTSUPPORTED.
                return Display.getState(this, Integer.parseInt(param(params, 0, "0")));
            case "sensor.temperature":
                return mSensor.getTemperature();
            case "sensor.light":
                return mSensor.getLight();
            case "sensor.proximity":
                return mSensor.getProximity();
            case "gps":
                // The first parameter, default 30, goes to waitForLocation. The call runs on the
                // caller's thread, so in active checks every other due item waits behind it.
                android.location.Location location = new Location(this).waitForLocation(Integer.parseInt(param(params, 0, "30")));
                return location.getLatitude() + "," + location.getLongitude();
            case "apps.running":
                return Apps.getRunning(this);
            case "apps.foreground":
                return Apps.getForeground(this);
            case "proc.cpu.util":
                return Proc.cpuUtil(param(params, 0, ""));
            case "proc.mem":
                return Proc.mem(param(params, 0, ""));
            case "net.if.discovery":
                return Net.discovery();
            case "net.if.in":
                return Net.getStats("in", param(params, 0, ""), param(params, 1, "bytes"));
            case "net.if.out":
                return Net.getStats("out", param(params, 0, ""), param(params, 1, "bytes"));
            case "net.if.ip":
                return Net.getIps(param(params, 0, ""));
            case "net.mobile.type":
                return Net.getNetworkClass(this);
            case "net.mobile.carrier":
                return Net.getCarrier(this);
            case "net.mobile.roaming":
                return Net.roaming(this);
            case "net.mobile.signal":
                return "" + mNet.getSignalStrength(this);
            case "net.wifi.ssid":
                return mNet.getWifiSsid();
            case "net.wifi.bssid":
                return mNet.getWifiBSSID();
            case "net.wifi.connected":
                return mNet.isWifiConnected() ? "1" : "0";
            case "net.wifi.signal":
                return "" + mNet.getWifiSignalLevel(this);
        }

        // Looked up by the full key, brackets included, and read again on each call, so entries
        // added in UserParameterActivity apply at once. Stored text that is not JSON throws here
        // and is reported like an unsupported key.
        JSONObject userParameters = new JSONObject(getStringSetting(this, MainActivity.USER_PARAMETER_LIST, "{}"));
        if (userParameters.has(key)) {
            return runCommand(userParameters.getString(key));
        }

        // This exact text is what ActiveCheckTest expects as the value of an unknown key.
        throw new Exception("Unsupported item key.");
    }

    /**
     * Returns the trimmed parameter, or def when the index is past the end or the entry is blank;
     * for example, index 1 of ["wlan0", " "] gives def.
     */
    private static String param(String[] params, int index, String def) {
        return index < params.length && !params[index].trim().isEmpty() ? params[index].trim() : def;
    }

    /**
     * Runs the text through sh -c and collects only standard output. That output is read to EOF
     * before waitFor, the exit code is not examined, and the result is trimmed.
     */
    private static String runCommand(String command) throws Exception {
        Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        process.waitFor();
        return output.trim();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads a ZBXD message: "ZBXD", flag 0x01, 4-byte little-endian length, 4 reserved bytes and
     * the data. Anything without that header is read as one line of text.
     */
    static String readMessage(InputStream in) throws IOException {
        // Collects bytes up to a newline or EOF. The ZBXD test happens only when exactly four
        // bytes are held, so "ZBXD" later in a line stays text. For example, "agent.ping\n"
        // returns "agent.ping".
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            text.write(b);
            if (text.size() == 4 && "ZBXD".equals(text.toString("UTF-8"))) {
                DataInputStream data = new DataInputStream(in);
                // These nine bytes are the flag, the length and the reserved bytes that follow
                // "ZBXD".
                byte[] header = new byte[9];
                data.readFully(header);
                // Index 0 is the flag, so the length is bytes 1 to 4. A length of 10 makes
                // readFully take exactly 10 body bytes, and the body is not trimmed.
                byte[] body = new byte[ByteBuffer.wrap(header, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                data.readFully(body);
                return new String(body, StandardCharsets.UTF_8);
            }
        }
        return text.toString("UTF-8").trim();
    }

    /**
     * Example: "1" becomes 5 + 8 + 1 = 14 bytes, which are the header, the length 1 as 01 00 00
     * 00, four zero bytes, and '1'.
     */
    static byte[] frame(String value) {
        byte[] body = value.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(HEADER.length + 8 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(HEADER).putInt(body.length).putInt(0).put(body).array();
    }

    /**
     * Asks the server for the active checks at start and every ACTIVE_CHECKS_REFRESH ms, and sends
     * each item when its delay has passed. Runs until interrupted by onDestroy.
     */
    private void runActiveChecks() {
        // The hostname is read once, so the whole loop reports under the name set at start.
        String hostname = getStringSetting(this, MainActivity.AGENT_HOSTNAME, MainActivity.AGENT_HOSTNAME_DEF);
        // delays maps each key to its interval in ms from the last list received. nextChecks keeps
        // each key's due time across refreshes, so a key listed again keeps its schedule.
        Map<String, Long> delays = new HashMap<>();
        Map<String, Long> nextChecks = new HashMap<>();
        // Zero makes the first pass fetch the list at once.
        long nextRefresh = 0;

        try {
            while (true) {
                long now = System.currentTimeMillis();
                if (now >= nextRefresh) {
                    // Set before the request, so after a failed request the next attempt still
                    // waits the full interval.
                    nextRefresh = now + ACTIVE_CHECKS_REFRESH;
                    JSONObject answer = sendToServer(new JSONObject().put("request", "active checks").put("host", hostname));
                    JSONArray checks = answer == null ? null : answer.optJSONArray("data");
                    // A null answer or one without a data array leaves the previous list in force.
                    // A check lacking key or delay throws JSONException, which ends the loop.
                    if (checks != null) {
                        delays.clear();
                        for (int i = 0; i < checks.length(); i++) {
                            JSONObject check = checks.getJSONObject(i);
                            // getString also accepts a number, so a delay of 10 becomes "10" and
                            // then 10000 ms.
                            delays.put(check.getString("key"), parseDelay(check.getString("delay")));
                        }
                    }
                }

                JSONArray data = new JSONArray();
                for (Map.Entry<String, Long> check : delays.entrySet()) {
                    Long next = nextChecks.get(check.getKey());
                    // A key never sent before has no entry and is sent on this pass.
                    if (next != null && now < next) {
                        continue;
                    }
                    // The next due time counts from this pass; for example, a 10000 ms delay at
                    // time T makes the key due at T + 10000.
                    nextChecks.put(check.getKey(), now + check.getValue());

                    // clock is in whole seconds.
                    JSONObject item = new JSONObject().put("host", hostname).put("key", check.getKey()).put("clock", now / 1000);
                    try {
                        item.put("value", getItemValue(check.getKey()));
                    } catch (Exception e) {
                        // The concatenation turns a null exception message into the text "null",
                        // and state 1 marks the value as unsupported.
                        item.put("value", "" + e.getMessage()).put("state", 1);
                    }
                    data.put(item);
                }
                // Nothing is sent on a pass with no due item. The server's answer is used only to
                // show a failure.
                if (data.length() > 0) {
                    sendToServer(new JSONObject().put("request", "agent data").put("data", data).put("clock", now / 1000));
                }

                // This one-second tick is the finest timing any item gets.
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "Active checks stopped");
        } catch (JSONException e) {
            showActiveCheckError(e.getMessage());
        }
    }

    /**
     * Turns a delay in seconds, or with a unit s, m, h, d or w, into ms. What follows ";" (flexible
     * and scheduling intervals) is ignored.
     */
    static long parseDelay(String delay) {
        // Example: "1m;50s/1-7,00:00-24:00" is cut to "1m", which is unit 1, so 1 × 60 × 1000 =
        // 60000. "10" has no unit and gives 10000.
        String value = delay.split(";")[0].trim();
        int unit = "smhdw".indexOf(value.charAt(value.length() - 1));
        long[] seconds = {1, 60, 3600, 86400, 604800};
        if (unit < 0) {
            return Long.parseLong(value) * 1000;
        }
        return Long.parseLong(value.substring(0, value.length() - 1)) * seconds[unit] * 1000;
    }

    /**
     * Sends one message to server_host:server_port, over TLS PSK when enable_psk is set, and
     * returns the answer, or null after showing why it failed.
     */
    private JSONObject sendToServer(JSONObject request) {
        // Server settings are read on every send, unlike the hostname in runActiveChecks.
        String host = getStringSetting(this, MainActivity.SERVER_HOST, MainActivity.SERVER_HOST_DEF);
        int port = getIntSetting(this, MainActivity.SERVER_PORT, MainActivity.SERVER_PORT_DEF);

        try (Socket socket = new Socket()) {
            // Connecting waits at most 10 s, and each read waits at most 30 s.
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(30000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            // The TLS handshake runs over the raw streams. After it, every read and write must use
            // the TLS streams, with the identity as text and the key decoded from hex.
            if (getBooleanSetting(this, MainActivity.ENABLE_PSK, MainActivity.ENABLE_PSK_DEF)) {
                TlsClientProtocol tls = new TlsClientProtocol(in, out);
                tls.connect(new PSKTlsClient(new BcTlsCrypto(new SecureRandom()), new BasicTlsPSKIdentity(
                        getStringSetting(this, MainActivity.PSK_IDENTITY, MainActivity.PSK_IDENTITY_DEF),
                        Hex.decode(getStringSetting(this, MainActivity.PSK_PASSWORD, MainActivity.PSK_PASSWORD_DEF)))));
                in = tls.getInputStream();
                out = tls.getOutputStream();
            }

            out.write(frame(request.toString()));
            out.flush();
            // One framed answer is read. An answer that is not JSON throws and is handled below,
            // which returns null.
            JSONObject answer = new JSONObject(readMessage(in));
            // A failed response is shown but still returned to the caller.
            if ("failed".equals(answer.optString("response"))) {
                showActiveCheckError(answer.optString("info"));
            }
            return answer;
        } catch (Exception e) {
            // Any failure, whether from connect, the TLS handshake or parsing, is reported with
            // host:port in front; ActiveCheckTest looks for that prefix.
            showActiveCheckError(host + ":" + port + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Always logs, even when the toast is hidden. The toast is posted to the main looper because
     * callers run on the active-check thread.
     */
    private void showActiveCheckError(final String message) {
        Log.d(TAG, "Active checks: " + message);
        if (getBooleanSetting(this, MainActivity.HIDE_ERROR_MESSAGES_ACTIVE_CHECKS, MainActivity.HIDE_ERROR_MESSAGES_ACTIVE_CHECKS_DEF)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NetworkListenService.this, "Active checks: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Below Lollipop, or when the manager gives null, an empty Bundle comes back, so callers never
     * need a null check.
     */
    private static Bundle getRestrictions(Context context) {
        Bundle restrictions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            restrictions = ((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE)).getApplicationRestrictions();
        }
        return restrictions != null ? restrictions : new Bundle();
    }

    /**
     * A managed restriction with the key wins over the user's preference.
     */
    static String getStringSetting(Context context, String key, String def) {
        Bundle restrictions = getRestrictions(context);
        if (restrictions.containsKey(key)) {
            return restrictions.getString(key);
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
    }

    static boolean getBooleanSetting(Context context, String key, boolean def) {
        Bundle restrictions = getRestrictions(context);
        if (restrictions.containsKey(key)) {
            return restrictions.getBoolean(key);
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }

    /**
     * Ports: a restriction counts only when it is above 0, as SettingsFragment hides listen_port
     * only then; a preference holds the number as text.
     */
    static int getIntSetting(Context context, String key, int def) {
        Bundle restrictions = getRestrictions(context);
        // getInt returns 0 for an absent key, so an absent or 0 restriction falls back. The
        // preference is stored as text, so "10050" becomes 10050.
        if (restrictions.getInt(key) > 0) {
            return restrictions.getInt(key);
        }
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(key, "" + def));
    }
}
