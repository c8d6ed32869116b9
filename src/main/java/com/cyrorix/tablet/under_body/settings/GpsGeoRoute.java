package com.cyrorix.tablet.under_body.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.SettingsActivity;

import java.util.List;

/**
 * GPS page of SettingsActivity. Values arrive in a Bundle and go back to the caller as the
 * activity result.
 */
public class GpsGeoRoute {
    private SettingsActivity settingsActivity;

    public GpsGeoRoute(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    public void initGPS(Bundle b) {
        ((EditText) settingsActivity.findViewById(R.id.gps_interval_edit)).setText(b.getString("GPSInterval"));
        ((EditText) settingsActivity.findViewById(R.id.geo_route_radius_edit)).setText(b.getString("GeoRouteRadius"));

        // The caller sends only the interval and the radius, so the flags come from the TruckState
        // row; otherwise each Done would clear them.
        ((CheckBox) settingsActivity.findViewById(R.id.draw_map_routes_checkbox)).setChecked(readTruckStateFlag("drawMapRoutes"));
        ((CheckBox) settingsActivity.findViewById(R.id.sygic_disabled_checkbox)).setChecked(readTruckStateFlag("sygicDisabled"));
    }

    private boolean readTruckStateFlag(String column) {
        List values = settingsActivity.sqliteHelper.readSingleColumnFromSQLite("TruckState", column);
        return values.size() > 0 && Boolean.parseBoolean((String) values.get(0));
    }

    public void applyGpsGeoRoute() {
        Intent i = new Intent();
        //bundle up entered values
        Bundle b = new Bundle();
        b.putString("GPSInterval", ((EditText) settingsActivity.findViewById(R.id.gps_interval_edit)).getText().toString());
        b.putString("GeoRouteRadius", ((EditText) settingsActivity.findViewById(R.id.geo_route_radius_edit)).getText().toString());
        b.putString("sygicDisabled", "" + ((CheckBox) settingsActivity.findViewById(R.id.sygic_disabled_checkbox)).isChecked());
        b.putBoolean("drawMapRoutes", ((CheckBox) settingsActivity.findViewById(R.id.draw_map_routes_checkbox)).isChecked());
        i.putExtras(b);

        //return the settings to the calling activity
        settingsActivity.setResult(Activity.RESULT_OK, i);
        settingsActivity.finish();
    }
}
