/*
 * Caches the latest battery broadcast and turns its codes into readable items. mBatInfoReceiver
 * overwrites all five fields on each intent, and the getters only read them. Until it has fired,
 * they return the defaults: level 50 and -1 for the rest. isInteractive is a separate, stateless
 * PowerManager query.
 */
package fr.quavedor.zabbixagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

public class Power {
    /**
     * -1 matches no BatteryManager constant, so before any broadcast the getters return "unknown",
     * "no data" and "unplugged".
     */
    private int batteryLevel = 50;
    private int chargingStatus = -1;
    private int powerSource = -1;
    private int batteryTemperature = -1;
    private int batteryHealth = -1;

    /**
     * The raw EXTRA_LEVEL value, not divided by EXTRA_SCALE.
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * The extra is in tenths of a degree Celsius; e.g. 312 becomes 31.2, and the -1 default gives
     * -0.1.
     */
    public float getBatteryTemperature() {
        return batteryTemperature / 10f;
    }

    public String getChargingStatus() {
        switch (chargingStatus) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "discharging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "full";
            default:
                return "unknown";
        }
    }

    public String getBatteryHealth() {
        switch (batteryHealth) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                return "cold";
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return "dead";
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return "good";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return "overheat";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return "over voltage";
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                return "unknown";
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return "unspecified failure";
            default:
                return "no data";
        }
    }

    /**
     * Both 0 (on battery) and -1 fall through to "unplugged".
     */
    public String getPowerSource() {
        switch (powerSource) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                return "ac";
            case BatteryManager.BATTERY_PLUGGED_USB:
                return "usb";
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return "wireless";
            default:
                return "unplugged";
        }
    }

    public BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent batteryStatus) {
            // A missing extra becomes 0 for level and temperature but -1 for the coded fields.
            batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            // Are we charging / charged?
            chargingStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // How are we charging?
            powerSource = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            // Battery temperature
            batteryTemperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

            // Battery health
            batteryHealth = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        }
    };

    public static boolean isInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // isInteractive exists from API 20 (KITKAT_WATCH); older releases use isScreenOn, and the
        // version check keeps each call on a release that has it.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && pm.isInteractive()) ||
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && pm.isScreenOn()));
    }
}
