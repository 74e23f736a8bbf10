/*
 * Exercises UserParameterActivity by typing a key and a command and pressing the add button. Each
 * test then checks both the ListView adapter and the JSON stored under USER_PARAMETER_LIST in the
 * default shared preferences. Rows read "key: command", and the stored object keeps keys in the
 * order they were added.
 */
package fr.quavedor.zabbixagent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserParameterTest {
    private final UserParameterActivity activity = Robolectric.buildActivity(UserParameterActivity.class).setup().get();
    /**
     * Looked up after the activity field above, which works because field initializers run in
     * order.
     */
    private final ListView list = activity.findViewById(R.id.lv_user_parameters);

    private void add(String key, String command) {
        ((EditText) activity.findViewById(R.id.et_key)).setText(key);
        ((EditText) activity.findViewById(R.id.et_command)).setText(command);
        activity.findViewById(R.id.button_add).performClick();
    }

    private String stored() {
        // Null means nothing has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(MainActivity.USER_PARAMETER_LIST, null);
    }

    @Test
    public void addedParametersAreListedAndStored() {
        add("custom.one", "echo 1");
        add("custom.two", "echo 2");

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("custom.two: echo 2", list.getAdapter().getItem(1));
        assertEquals("{\"custom.one\":\"echo 1\",\"custom.two\":\"echo 2\"}", stored());
    }

    @Test
    public void longPressRemovesAParameter() {
        add("custom.one", "echo 1");
        add("custom.two", "echo 2");

        // The listener is called directly for position 0 with a null view. Removing that row must
        // also drop custom.one from the stored JSON.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("{\"custom.two\":\"echo 2\"}", stored());
    }

    @Test
    public void emptyFieldIsRefused() {
        // A command of only a space counts as empty: a toast explains it, and nothing is listed or
        // stored.
        add("custom.one", " ");

        assertEquals(activity.getString(R.string.empty_user_parameter), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(null, stored());
    }
}
