/*
 * Turns DisplayManager data into text for agent items: how many displays exist, and the power
 * state of one display picked by index. Each method checks the Android version first and returns
 * an explanation message when it is too old, so every path yields a string rather than throwing
 * for an old platform.
 */
package fr.quavedor.zabbixagent;

import android.content.Context;
import android.hardware.display.DisplayManager;

public class Display {
    public static String getCount(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return String.valueOf(((DisplayManager) context.getSystemService(android.content.Context.DISPLAY_SERVICE)).getDisplays().length);
        } else {
            return "This item needs Android Jelly Bean 4.2 or newer (API 17)";
        }
    }

    /**
     * display_index is zero-based into getDisplays(), and an index equal to or past the array
     * length returns a message instead of a state. For example, with 2 displays index 1 reads the
     * second one and index 2 gives Invalid display index.
     */
    public static String getState(Context context, int display_index) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            android.view.Display[] displays = ((DisplayManager) context.getSystemService(android.content.Context.DISPLAY_SERVICE)).getDisplays();
            int state;

            if (displays.length > display_index) {
                state = displays[display_index].getState();
            } else {
                return "Invalid display index";
            }

            // Each known state constant maps to its name; any other value returns Unknown state,
            // which differs from the UNKNOWN string returned for STATE_UNKNOWN.
            switch (state) {
                case android.view.Display.STATE_DOZE:
                    return "DOZE";

                case android.view.Display.STATE_DOZE_SUSPEND:
                    return "DOZE_SUSPEND";

                case android.view.Display.STATE_OFF:
                    return "OFF";

                case android.view.Display.STATE_ON:
                    return "ON";

                case android.view.Display.STATE_UNKNOWN:
                    return "UNKNOWN";

                case android.view.Display.STATE_ON_SUSPEND:
                    return "ON_SUSPEND";

                case android.view.Display.STATE_VR:
                    return "VR";

                default:
                    return "Unknown state";
            }
        } else {
            return "This item needs Android Kitkat Watch 4.4W or newer (API 20)";
        }
    }
}
