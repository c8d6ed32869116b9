/*
 * Shows a settings menu whose buttons each open SettingsActivity for a result, passing the name of
 * the layout to show and a per-screen request code. The truck settings are read from the first row
 * of the TruckState table into one JSONObject during onCreate. The GPS, misc and CAN coder screens
 * are handed current values from that object. Values returned by the GPS and misc screens are
 * written back into it, and the table is then replaced with that single row. One Intent and one
 * Bundle are shared by every launch, so extras from earlier launches travel along with later ones.
 */
package com.cyrorix.tablet.under_body.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.utils.SQLiteUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends AppCompatActivity {

    /**
     * Passed to SQLiteUtil as this screen's identifier; the field is public and not final.
     */
    public static int MENU_ACTIVITY_ID = 6;
    /**
     * Created once in onCreate and reused by every start*Activity method; each call merges the
     * shared extras into it.
     */
    private Intent intent;
    private SQLiteUtil sqliteUtil;
    /**
     * Accumulates keys across launches: after startGPSActivity, a later startCalibrationActivity
     * still carries GPSInterval and GeoRouteRadius, while settings_layout is overwritten each
     * time.
     */
    private Bundle extras;
    /**
     * First row of the TruckState table; stays null when that table is empty.
     */
    private JSONObject truckState;

    protected void onCreate(Bundle savedInstanceState) {
        // Must exist before checkForCustomTheme and initTruckState, both of which read the
        // database through it.
        sqliteUtil = new SQLiteUtil(this, MENU_ACTIVITY_ID);

        // Screens that are not classed as large are locked to portrait; large screens keep their
        // default orientation.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The style is applied before super.onCreate, so it is in effect when the activity sets
        // itself up.
        checkForCustomTheme();
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
               getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        intent = new Intent(this, SettingsActivity.class);

        extras = new Bundle();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initTruckState();
        // Only the first value in the DataCollection column counts, and only the exact string
        // "true" selects menu_dc; an empty result keeps the plain menu layout.
        List dataCollectionList = sqliteUtil.readSingleColumnFromSQLite("LicenseData", "DataCollection");
        Boolean dataCollection = false;

        if (dataCollectionList.size() > 0) {

            dataCollection = dataCollectionList.get(0).equals("true");
        }

        if (dataCollection) {

            setContentView(R.layout.menu_dc);
        }
        else {
            setContentView(R.layout.menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so "bluetooth-data" broadcasts reach the
        // receiver only while this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("bluetooth-data"));
    }

    @Override
    protected void onPause(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button reports RESULT_OK with an empty bundle, so the caller treats leaving the
        // menu as success.
        if (item.getItemId() == android.R.id.home) {

            Intent resultIntent = new Intent();
            Bundle extras = new Bundle();
            resultIntent.putExtras(extras);
            setResult(RESULT_OK, resultIntent);
            finish();

            return true;
        }
        else {

            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent returnedIntent) {

        // Any result other than RESULT_OK, such as a cancelled screen, leaves truckState and the
        // table untouched.
        if(resultCode == RESULT_OK){

            try {
                Bundle extras = returnedIntent.getExtras();
                
                // GPS_INTENT_CODE comes from startGPSActivity and MISC_INTENT_CODE from
                // startMiscActivity. Any other code still rewrites TruckState with unchanged
                // values.
                switch (requestCode) {
                    case MainActivity.GPS_INTENT_CODE:
                        truckState.put("GPSInterval", extras.getString("GPSInterval"));
                        truckState.put("GeoRouteRadius", extras.getString("GeoRouteRadius"));
                        truckState.put("sygicDisabled", extras.getString("sygicDisabled"));
                        truckState.put("drawMapRoutes", extras.getBoolean("drawMapRoutes"));
                        break;
                    case MainActivity.MISC_INTENT_CODE:
                        truckState.put("showAxles", extras.getBoolean("showAxles"));
                        truckState.put("units", extras.getInt("units"));
                        truckState.put("showOverweight", extras.getBoolean("showOverweight"));
                        break;
                }

                // Persists after every OK result, whichever request code produced it.
                updateTruckState();
            }
            catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    private void initTruckState() {

        // Only element 0 is used; an empty array leaves truckState as it was.
        JSONArray truckStateArr = sqliteUtil.getDataFromSQLiteTable("TruckState", false);

        if (truckStateArr.length() > 0) {

            try {
                truckState = (JSONObject) truckStateArr.get(0);
            }
            catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    public void startCalibrationActivity(View view) {

        extras.putString(getString(R.string.settings_layout), getString(R.string.troubleshoot_calibration));
        intent.putExtras(extras);
        startActivityForResult(intent, MainActivity.CALIBRATION_INTENT_CODE);
    }

    public void startLoadcellsActivity(View view) {

        extras.putString(getString(R.string.settings_layout), getString(R.string.troubleshoot_loadcells));
        intent.putExtras(extras);
        startActivityForResult(intent, MainActivity.LOADCELLS_INTENT_CODE);
    }

    public void startCanCodersActivity(View view) throws JSONException {

        extras.putString(getString(R.string.settings_layout), getString(R.string.settings_cancoders));
        // getInt throws JSONException when "units" is missing, and the exception propagates out of
        // this click handler.
        extras.putInt("units", truckState.getInt("units"));
        intent.putExtras(extras);
        startActivityForResult(intent, MainActivity.CANCODERS_INTENT_CODE);
    }

    public void startGPSActivity(View view) throws JSONException {

        extras.putString(getString(R.string.settings_layout), getString(R.string.troubleshoot_gps));
        // Concatenating with "" turns whatever JSON type is stored into a string, so a stored 30
        // becomes the extra "30".
        extras.putString("GPSInterval", "" + truckState.get("GPSInterval"));
        extras.putString("GeoRouteRadius", "" + truckState.get("GeoRouteRadius"));
        intent.putExtras(extras);
        startActivityForResult(intent, MainActivity.GPS_INTENT_CODE);
    }

    public void startVoltageActivity(View view) {

        extras.putString(getString(R.string.settings_layout), getString(R.string.troubleshoot_voltage));
        intent.putExtras(extras);
        startActivityForResult(intent, MainActivity.VOLTAGE_INTENT_CODE);
    }

    public void startDisplayActivity(View view) {

        extras.putString(getString(R.string.settings_layout), getString(R.string.settings_set_display));
        intent.putExtras(extras);
        startActivityForResult(intent, MainActivity.SET_DISPLAY_INTENT_CODE);
    }

    public void startTruckNamesActivity(View view) {

        extras.putString(getString(R.string.settings_layout), getString(R.string.settings_truck_names));
        intent.putExtras(extras);
        startActivityForResult(intent, MainActivity.TRUCK_NAMES_INTENT_CODE);
    }

    public void startRecordsActivity(View view) {

        extras.putString(getString(R.string.settings_layout), getString(R.string.troubleshoot_load_records));
        intent.putExtras(extras);
        startActivityForResult(intent, MainActivity.RECORDS_INTENT_CODE);
    }

    public void startMiscActivity(View view) throws JSONException {

        extras.putString(getString(R.string.settings_layout), getString(R.string.settings_misc));
        addMiscValuesToExtras();
        intent.putExtras(extras);
        startActivityForResult(intent, MainActivity.MISC_INTENT_CODE);
    }

    public void startTrailerActivity(View view) throws JSONException {

        extras.putString(getString(R.string.settings_layout), getString(R.string.settings_trailers));
        intent.putExtras(extras);
        startActivityForResult(intent, MainActivity.TRAILERS_INTENT_CODE);
    }

    /**
     * Copies the misc values out of truckState; skipTruckSelectIfPaired goes out here, but
     * onActivityResult does not read it back.
     */
    public void addMiscValuesToExtras() throws JSONException {

        extras.putBoolean("skipTruckSelectIfPaired", truckState.getBoolean("skipTruckSelectIfPaired"));
        extras.putBoolean("showAxles", truckState.getBoolean("showAxles"));
        extras.putBoolean("showOverweight", truckState.getBoolean("showOverweight"));
        extras.putInt("units", truckState.getInt("units"));
    }

    /**
     * Drops the table and then writes a one-element array, so TruckState ends up holding exactly
     * the current truckState as its single row.
     */
    public void updateTruckState() {

        JSONArray json = new JSONArray();
        json.put(truckState);
        sqliteUtil.dropSQLiteTable("TruckState");
        sqliteUtil.writeDataToSQLite(json, "TruckState", true);
    }

    /**
     * Walks the keys of each "bluetooth-data" broadcast and, for a "meter-data" key, reads that
     * extra as a String-to-String HashMap.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent inIntent) {

            Bundle b = inIntent.getExtras();
            Set s = b.keySet();
            Iterator itr = s.iterator();

            while(itr.hasNext()) {
                String str = (String)itr.next();

                if (str.equals("meter-data")) {

                    HashMap<String, String> meterData = (HashMap<String, String>) inIntent.getSerializableExtra("meter-data");
                }
            }
        }
    };

    /**
     * Applies RushAppThemeActionBar over the current theme only when the first Rush value is
     * "true"; any exception, including an empty column result, is printed and the default theme
     * stays.
     */
    public void checkForCustomTheme() {

        Resources.Theme theme = super.getTheme();

        try {

            boolean rushApp = sqliteUtil.readSingleColumnFromSQLite("LicenseData", "Rush").get(0).equals("true");

            if (rushApp) {

                theme.applyStyle(R.style.RushAppThemeActionBar, true);
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }
}
