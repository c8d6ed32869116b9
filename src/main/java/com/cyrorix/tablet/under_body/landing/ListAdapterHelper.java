/*
 * Shows the meters found by a scan and turns the user's choice into the serial number the main
 * screen starts with. updateMeterList reads the TempMeterData table. If the table holds the
 * last-used truck, that serial is taken and the main activity starts without asking; otherwise the
 * rows fill a MeterListAdapter list. A tap on a name containing 'x' asks the Bluetooth service to
 * connect. Other names are looked up in the activity's currentMeterData, and the main activity
 * starts directly. The activity's connectingToMeter flag blocks list refreshes while a connection
 * is pending.
 */
package com.cyrorix.tablet.under_body.landing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.LandingActivity;
import com.cyrorix.tablet.under_body.adapters.MeterListAdapter;
import com.cyrorix.tablet.under_body.models.DBHelper;
import com.cyrorix.tablet.under_body.services.BluetoothService;

import org.json.JSONObject;

public class ListAdapterHelper {

    private LandingActivity landingActivity;


    public ListAdapterHelper(LandingActivity landingActivity){
        this.landingActivity = landingActivity;
    }

    /**
     * Does nothing while connectingToMeter is set, so refreshes are ignored until that flag is
     * cleared.
     */
    public void updateMeterList(){

        if (!landingActivity.connectingToMeter) {
            try {

                DBHelper mDbHelper = new DBHelper(landingActivity.getApplicationContext());
                SQLiteDatabase db = mDbHelper.getReadableDatabase();

                // Get a reference to the ListView
                ListView listview = landingActivity.findViewById(R.id.meters_list);

                if (!landingActivity.truckState.getBoolean("dontScanForTrucks"))
                    landingActivity.findViewById(R.id.rescan_icon).setVisibility(View.VISIBLE);
                landingActivity.findViewById(R.id.rescan_button).setVisibility(View.INVISIBLE);
                landingActivity.findViewById(R.id.error_text).setVisibility(View.INVISIBLE);
                landingActivity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                landingActivity.findViewById(R.id.trucks).setVisibility(View.VISIBLE);
                landingActivity.findViewById(R.id.meter_list_label).setVisibility(View.VISIBLE);
                landingActivity.findViewById(R.id.rescan_button).setVisibility(View.INVISIBLE);
                landingActivity.findViewById(R.id.rescan_icon).setVisibility(View.VISIBLE);
                landingActivity.findViewById(R.id.meters_list).setVisibility(View.VISIBLE);

                // Makes sure TempMeterData exists before the query below runs against it.
                landingActivity.sqliteUtil.createSQLiteTablesIfNotExist();

                // Detaches the old adapter; a new one is set only when the last truck is not among
                // the scanned rows.
                listview.setAdapter(null);

                Thread.sleep(100);

                String SQL = "SELECT _id, meterBTName, meterSerialNumber, meterStrength, meterAddress FROM TempMeterData";

                boolean foundTruck = false;

                Cursor cursor = db.rawQuery(SQL, null);

                if (cursor.getCount() > 0) {

                    while (cursor.moveToNext()) {

                        String meterSerialNumber = cursor.getString(cursor.getColumnIndexOrThrow("meterSerialNumber"));

                        // Compares each scanned serial with lastNonScaleTruck. The loop reads
                        // every row, and a match sets the activity's meterSerialNumber.
                        if (meterSerialNumber.equals(landingActivity.truckState.getString("lastNonScaleTruck"))) {

                            foundTruck = true;
                            landingActivity.meterSerialNumber = meterSerialNumber;

                        }
                    }
                }

                cursor.close();

                // last selected truck was not found - init the meter adapter to show list of trucks
                if (!foundTruck){

                    // The first cursor is already closed, so the same query runs again; this
                    // second cursor goes to the adapter and is not closed here.
                    Cursor truckCursor = db.rawQuery(SQL, null);
                    initMeterListView(truckCursor);

                    // the last selected truck was found among the scanned meters
                } else {

                    // Last truck found: the list is hidden and loading starts at once, with no tap
                    // needed.
                    landingActivity.findViewById(R.id.trucks).setVisibility(View.INVISIBLE);
                    landingActivity.findViewById(R.id.error_text).setVisibility(View.INVISIBLE);
                    startLoadingMainActivity();
                }

                Thread.sleep(100);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Binds the cursor rows to the meters list, passes currentMeterData to the adapter, and wires
     * the tap handling.
     */
    private void initMeterListView(Cursor cursor){

        ListView listview = landingActivity.findViewById(R.id.meters_list);
        MeterListAdapter meterAdapter = new MeterListAdapter(landingActivity, cursor);
        meterAdapter.setCurrentMeterData(landingActivity.currentMeterData);
        listview.setAdapter(meterAdapter);
        meterAdapter.notifyDataSetChanged();

        listview.setOnItemClickListener((parent, view, position, id) -> {

            try {

                String btName = ((TextView)view.findViewById(R.id.meterBTName)).getText().toString();

                // The message carries CONNECT_TO_METER as its what and the Bluetooth name as its
                // obj.
                Message btMessage = Message.obtain(null, BluetoothService.CONNECT_TO_METER, btName);


                // A name containing 'x' is treated as a meter. The text after the first 'x' is
                // read as hexadecimal and stored in decimal; for example, "name x1A" gives "26".
                if (btName.contains("x")) {

                    String meterSerialNumberStr = btName.split("x")[1];

                    landingActivity.meterSerialNumber = "" + Integer.parseInt(meterSerialNumberStr.trim(),16);

                    // Set once the name has parsed, so a bad name does not leave the list frozen.
                    landingActivity.connectingToMeter = true;

                    ((TextView) landingActivity.findViewById(R.id.login_status)).setText(landingActivity.getResources().getString(R.string.connecting));

                    landingActivity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    landingActivity.findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
                    landingActivity.findViewById(R.id.trucks).setVisibility(View.INVISIBLE);
                    landingActivity.findViewById(R.id.error_text).setVisibility(View.INVISIBLE);



                    try {
                        // connectingToMeter stays set after a successful send; a failed send
                        // clears it so updateMeterList works again.
                        landingActivity.bluetoothService.send(btMessage);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        landingActivity.connectingToMeter = false;
                    }
                }
                else {
                    // Other names are matched against currentMeterData by Name. A later match
                    // overwrites an earlier one, and no match leaves meterSerialNumber as it was.
                    for (int i = 0; i < landingActivity.currentMeterData.length(); i++) {
                        String truckName = ((JSONObject) landingActivity.currentMeterData.get(i)).get("Name").toString();

                        if (truckName.equals(btName)) {
                            landingActivity.meterSerialNumber = ((JSONObject) landingActivity.currentMeterData.get(i)).get("Meter").toString();
                        }
                    }

                    landingActivity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    landingActivity.findViewById(R.id.trucks).setVisibility(View.INVISIBLE);
                    landingActivity.findViewById(R.id.error_text).setVisibility(View.INVISIBLE);

                    // This path makes no Bluetooth connection and starts the main activity at
                    // once.
                    startLoadingMainActivity();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Shows the loading status and hides the routes view before calling the activity's
     * startMainActivity.
     */
    private void startLoadingMainActivity(){

        ((TextView)landingActivity.findViewById(R.id.login_status)).setText(landingActivity.getResources().getString(R.string.loading));
        landingActivity.findViewById(R.id.routes).setVisibility(View.INVISIBLE);
        landingActivity.findViewById(R.id.loading).setVisibility(View.VISIBLE);

        landingActivity.startMainActivity();
    }

}
