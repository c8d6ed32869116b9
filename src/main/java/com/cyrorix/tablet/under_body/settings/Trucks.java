/*
 * Fills the settings screen's truck list from the Trucks table. It works entirely through the
 * SettingsActivity it was built with: it reads that activity's helpers and dataCollection flag,
 * and it stores the new adapter back on it.
 */
package com.cyrorix.tablet.under_body.settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Button;
import android.widget.ListView;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.SettingsActivity;
import com.cyrorix.tablet.under_body.adapters.TruckNamesListAdapter;
import com.cyrorix.tablet.under_body.models.DBHelper;

import org.json.JSONArray;

public class Trucks {

    private SettingsActivity settingsActivity;

    public Trucks(SettingsActivity activity) {
        this.settingsActivity = activity;
    }

    public void initTruckNames() {
        String query = "SELECT * FROM Trucks";
        SQLiteOpenHelper mDbHelper = new DBHelper(settingsActivity.getApplicationContext());
        // The cursor covers every row and column of Trucks and is handed to the adapter; the JSON
        // read below is a second pass over the same table.
        Cursor cursor = mDbHelper.getWritableDatabase().rawQuery(query, null);

        final ListView listview = settingsActivity.findViewById(R.id.vehicle_bt_names_list);

        String[] columns = new String[]{"Meter", "Name"};
        // The null selection and arguments read all rows, limited to Meter and Name; this array,
        // not the cursor, decides whether the list is shown.
        JSONArray allData = settingsActivity.sqliteHelper.readValuesFromSQLite("Trucks", columns, null, null, settingsActivity.getApplicationContext());
        settingsActivity.truckAdapter = new TruckNamesListAdapter(settingsActivity.getApplicationContext(), cursor, settingsActivity.dataCollection);
        if (settingsActivity.dataCollection) {
            Button btn = settingsActivity.findViewById(R.id.truck_names_btn);
            btn.setText("DONE");
        }

        // The adapter gets the rows only after construction, so anything it does in its
        // constructor cannot see them.
        settingsActivity.truckAdapter.allData = allData;

        // With no rows, setAdapter is skipped, so the list keeps whatever adapter it already had
        // and only the alert appears.
        if (allData.length() > 0) {
            listview.setAdapter(settingsActivity.truckAdapter);
        }
        else {
            settingsActivity.dialogHelper.showAlert("No Scales Found", "OK", settingsActivity.getResources().getDimension(R.dimen.alert_title_font_size), null, false);
        }
    }

}
