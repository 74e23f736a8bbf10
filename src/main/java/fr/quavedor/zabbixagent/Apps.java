/*
 * Reads running processes and the foreground app through ActivityManager and returns them as text
 * for agent items. Both methods query ActivityManager before checking the Android version, and on
 * Android 5.0 or newer each returns a fixed explanation string instead of data; only older
 * versions produce real values.
 */
package fr.quavedor.zabbixagent;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

class Apps {
    @SuppressWarnings("unused")
    private static final String TAG = "Agent";

    @SuppressWarnings("deprecation")
    public static String getRunning(Context ctx) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return "Since Android 5.0 Lollipop, this item is unsupported, see https://blog.example/2017/09/13/android-processes/. We can't get around this issue in the Zabbix agent.";
        } else {
            String process_list = "[";

            for(int i=0; i < processes.size(); i++) {
                ActivityManager.RunningAppProcessInfo appInfo = processes.get(i);

                process_list += "\"" + appInfo.processName + "\",";
            }

            // Each quoted name is appended with a trailing comma, so the last character is cut
            // before the closing bracket: for processes a and b the buffer is ["a","b", and the
            // result is ["a","b"].
            return process_list.substring(0, process_list.length() - 1) + "]";

        }
    }

    @SuppressWarnings("deprecation")
    public static String getForeground(Context ctx) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo>  task = am.getRunningTasks(1);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return "Since Android 5.0 Lollipop, this item is unsupported, see https://blog.example/2017/09/13/android-processes/. We can't get around this issue in the Zabbix agent.";
        } else {
            // getRunningTasks(1) returned at most one task, the most recent, and the package of
            // its top activity names the foreground app.
            return task.get(0).topActivity.getPackageName();
        }
    }
}
