/*
 * Edits the user parameters that getItemValue reads from the same preference. mUserParameters is
 * the working copy, and every add or remove writes the whole object back and rebuilds the list.
 * mKeys follows the adapter's order so that a list position leads back to its key.
 */
package fr.quavedor.zabbixagent;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the user parameters, a JSON object of key to shell command stored under
 * user_parameter_list. The add button stores a new one, and a long press removes one.
 */
public class UserParameterActivity extends AppCompatActivity {
    private JSONObject mUserParameters;
    /**
     * Index i here is the key shown at adapter position i; refreshList fills both lists in the
     * same pass to keep them aligned.
     */
    private final List<String> mKeys = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_parameter);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Unparseable stored text starts an empty object, and the next save overwrites it.
            mUserParameters = new JSONObject(prefs.getString(MainActivity.USER_PARAMETER_LIST, "{}"));
        } catch (JSONException e) {
            mUserParameters = new JSONObject();
        }

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView lv = findViewById(R.id.lv_user_parameters);
        lv.setAdapter(mAdapter);
        refreshList();

        final EditText etKey = findViewById(R.id.et_key);
        final EditText etCommand = findViewById(R.id.et_command);
        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = etKey.getText().toString().trim();
                String command = etCommand.getText().toString().trim();
                // Both fields are trimmed first, so text that is only spaces counts as empty.
                if (key.isEmpty() || command.isEmpty()) {
                    Toast.makeText(UserParameterActivity.this, R.string.empty_user_parameter, Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // Adding an existing key replaces its command, so the list never shows a key
                    // twice.
                    mUserParameters.put(key, command);
                } catch (JSONException e) {
                    return;
                }
                save(prefs);
                etKey.setText("");
                etCommand.setText("");
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is turned into a key through mKeys, because the adapter holds "key:
                // command" text.
                mUserParameters.remove(mKeys.get(position));
                save(prefs);
                return true;
            }
        });
    }

    private void save(SharedPreferences prefs) {
        // The whole object is written each time, and apply writes it in the background.
        prefs.edit().putString(MainActivity.USER_PARAMETER_LIST, mUserParameters.toString()).apply();
        refreshList();
    }

    /**
     * Both lists are cleared and refilled in the order the JSON keys iterate.
     */
    private void refreshList() {
        mKeys.clear();
        mAdapter.clear();
        for (Iterator<String> keys = mUserParameters.keys(); keys.hasNext(); ) {
            String key = keys.next();
            mKeys.add(key);
            mAdapter.add(key + ": " + mUserParameters.optString(key));
        }
    }
}
