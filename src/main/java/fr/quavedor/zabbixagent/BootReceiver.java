/*
 * Starts NetworkListenService when the boot-completed broadcast arrives, but only if the
 * start-at-boot setting is on; that setting is read through the service's
 * restriction-then-preference lookup.
 */
package fr.quavedor.zabbixagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts NetworkListenService when the device has booted, if start_at_boot is set.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && NetworkListenService.getBooleanSetting(context, MainActivity.START_AT_BOOT, MainActivity.START_AT_BOOT_DEF)) {
            context.startService(new Intent(context, NetworkListenService.class));
        }
    }
}
