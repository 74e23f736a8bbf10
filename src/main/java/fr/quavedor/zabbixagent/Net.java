/*
 * Answers network queries for the agent as strings. Static helpers list interface addresses
 * through java.net.NetworkInterface, parse per-interface counters from /proc/net/dev, and ask the
 * telephony service for network type, operator and roaming; getIps and discovery return JSON text.
 * An instance keeps a TelephonyManager for the signal level, plus Wi-Fi SSID, BSSID and connected
 * state that only mWifiStateReceiver writes. Those getters therefore return empty or false until
 * the receiver is registered and has seen a Wi-Fi broadcast. getStats rereads the file on every
 * call, so counters are never cached.
 */
package fr.quavedor.zabbixagent;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Net extends PhoneStateListener {
    private static final String TAG = "Net";
    /**
     * Used only by getSignalStrength; the static helpers get their own TelephonyManager from a
     * Context.
     */
    private TelephonyManager mTelephonyManager;
    private SignalStrength mSignalStrength = null;
    /**
     * Written by mWifiStateReceiver and read by the plain getters below.
     */
    private String mWifiSsid = "";
    private String mWifiBSSID = "";
    private boolean mWifiConnected = false;

    public Net(TelephonyManager telephonyManager) {
        mTelephonyManager = telephonyManager;
    }

    /**
     * Gathers the non-loopback addresses of every interface, IPv4 and IPv6 alike, into one flat
     * array in enumeration order. If enumeration fails, the error is logged and an empty array is
     * returned instead of throwing.
     */
    public static String[] getLocalIpAddresses() {
        ArrayList<String> ipArray = new ArrayList<>();

        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();

                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        ipArray.add(inetAddress.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, e.toString());
        }

        return ipArray.toArray(new String[0]);
    }

    /**
     * Reads the file in 1024-byte chunks, then maps each interface name to the whitespace-split
     * fields after its colon. The key is the text before the first colon with spaces removed.
     * Example: "  wlan0: 1234 10 0 0 0 0 0 0 5678 20 ..." gives key "wlan0" with index 0 =
     * received bytes and index 8 = transmitted bytes. On IOException the message is logged and the
     * map built so far is returned.
     */
    public static Map<String, String[]> getProcNetDevStats() {
        Map<String, String[]> procStats = new HashMap<>();

        try {
            File file = new File("/proc/net/dev");
            StringBuilder contents = new StringBuilder();
            byte[] byteBuffer = new byte[1024];
            int readChars;

            InputStream is = new FileInputStream(file);
            while ((readChars = is.read(byteBuffer)) != -1) {
                contents.append(new String(byteBuffer, 0, readChars));
            }

            final String[] statlines = contents.toString().split("\n");

            // First two lines are headers; each following line is "iface: rx fields... tx fields..."
            for (int i = 2; i < statlines.length; i++) {
                procStats.put(statlines[i].split(":")[0].replace(" ", ""), statlines[i].split(":")[1].trim().split("\\s+"));
            }
            is.close();
        } catch (IOException ioe) {
            Log.d(TAG, ioe.getMessage());
        }

        return procStats;
    }

    /**
     * direction "out" selects the transmit block and any other value the receive block; item picks
     * field 0-3 within it. Example: ("out", "wlan0", "packets") reads index 1+8 = 9. An interface
     * missing from /proc/net/dev or an unknown item gives "ZBX_NOTSUPPORTED".
     */
    public static String getStats(String direction, String name, String item) {
        Map<String, String[]> procStats = getProcNetDevStats();

        if (procStats.get(name) == null) {
            return "ZBX_NOTSUPPORTED";
        }
        int directionOffset = 0;
        if ("out".equals(direction)) {
            // The transmit fields begin after the eight receive columns.
            directionOffset = 8;
        }
        switch (item) {
            case "bytes":
                return procStats.get(name)[0 + directionOffset];
            case "packets":
                return procStats.get(name)[1 + directionOffset];
            case "errors":
                return procStats.get(name)[2 + directionOffset];
            case "dropped":
                return procStats.get(name)[3 + directionOffset];
            default:
                return "ZBX_NOTSUPPORTED";
        }
    }

    /**
     * Builds discovery JSON by concatenation, one {#IFNAME} object per interface with loopback
     * included. Each object is appended with a trailing comma, which is stripped before the
     * closing brackets. A SocketException yields an empty data list.
     */
    public static String discovery() {
        String disco = "";

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            disco += "{\"data\":[";
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                disco += "{ \"{#IFNAME}\":\"" + networkInterface.getName() + "\"},";
            }
            // Example: "...{ \"{#IFNAME}\":\"lo\"}," loses its final comma and becomes "...{
            // \"{#IFNAME}\":\"lo\"}]}".
            disco = disco.substring(0, disco.length() - 1) + "]}";

        } catch (SocketException e) {
            e.printStackTrace();
            return "{\"data\":[]}";
        }

        return disco;
    }

    /**
     * Throws with a user-facing message unless READ_PHONE_STATE is granted. LTE is the only type
     * reported as "4G"; any type not listed falls to "Unknown".
     */
    public static String getNetworkClass(Context context) throws Exception {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new Exception("Please allow app to access cellular network in app's settings");
        }

        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        switch (mTelephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return "Unknown";
        }
    }

    public static String getCarrier(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return mTelephonyManager.getNetworkOperatorName();
    }

    /**
     * Roaming is returned as "1" or "0", so the item reads as a number.
     */
    public static String roaming(Context context) {
        TelephonyManager mTelephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (mTelephonyManager.isNetworkRoaming()) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * With a null or empty name, maps every interface name to an array of its non-loopback
     * addresses; an interface with only loopback addresses maps to an empty array. With a name,
     * returns a one-key object, or "Invalid interface" when no such interface exists. Failures
     * return the exception message rather than JSON.
     */
    public static String getIps(String interfaceName) {
        JSONObject json = new JSONObject();

        if (interfaceName == null || interfaceName.isEmpty()) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();

                    JSONArray jsonArray = new JSONArray();

                    for (Enumeration<InetAddress> addrs = networkInterface.getInetAddresses(); addrs.hasMoreElements(); ) {
                        InetAddress inetAddress = addrs.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            jsonArray.put(inetAddress.getHostAddress());
                        }
                    }
                    json.put(networkInterface.getName(), jsonArray);
                }
            } catch (SocketException e) {
                return e.getMessage();
            } catch (JSONException e) {
                return e.getMessage();
            }
        } else {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
                if (networkInterface == null) {
                    return "Invalid interface";
                }

                JSONArray jsonArray = new JSONArray();

                for (Enumeration<InetAddress> addrs = networkInterface.getInetAddresses(); addrs.hasMoreElements(); ) {
                    InetAddress inetAddress = addrs.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        jsonArray.put(inetAddress.getHostAddress());
                    }
                }
                json.put(networkInterface.getName(), jsonArray);
            } catch (SocketException e) {
                return e.getMessage();
            } catch (JSONException e) {
                return e.getMessage();
            }
        }

        return json.toString();
    }

    /**
     * Requires API 28 and READ_PHONE_STATE and throws otherwise. Also throws when the telephony
     * service has no signal data. Returns SignalStrength.getLevel(), a 0-4 bar count rather than
     * dBm.
     */
    public int getSignalStrength(Context context) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            throw new Exception("This item requires Android Pie 9.0");
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new Exception("Please allow app to access cellular network in app's settings");
        }

        SignalStrength signalStrengthObject = mTelephonyManager.getSignalStrength();
        if (null == signalStrengthObject) {
            throw new Exception("Unknow signal strength");
        }

        return signalStrengthObject.getLevel();
    }

    public String getWifiSsid() {
        return mWifiSsid;
    }

    public String getWifiBSSID() {
        return mWifiBSSID;
    }

    public boolean isWifiConnected() {
        return mWifiConnected;
    }

    /**
     * Reads the live connection RSSI and scales it into five levels, 0 to 4, so it does not depend
     * on the cached fields.
     */
    public int getWifiSignalLevel(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
    }

    /**
     * Must be registered for NETWORK_STATE_CHANGED_ACTION; other actions are ignored. On each
     * Wi-Fi update it stores the connected flag, then reads SSID and BSSID from the current
     * connection info.
     */
    public BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Any network type other than TYPE_WIFI leaves the cached values unchanged.
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        mWifiConnected = info.isConnected();
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        mWifiSsid = wifiInfo.getSSID();
                        mWifiBSSID = wifiInfo.getBSSID();
                        break;
                }
            }
        }
    };
}
