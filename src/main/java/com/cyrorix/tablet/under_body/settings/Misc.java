/*
 * Moves the miscellaneous settings between a Bundle and the page's views. initMisc fills the
 * overweight checkbox and the units spinner from "showOverweight" and "units". finishMisc reads
 * the same two values back into a result Intent and closes the activity. Both methods look views
 * up on the given SettingsActivity, so its layout must already hold these ids.
 */
package com.cyrorix.tablet.under_body.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.SettingsActivity;

public class Misc {
    private SettingsActivity settingsActivity;

    public Misc(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    public void initMisc(Bundle b) {

        // Missing keys read as false and 0, so the spinner then falls back to its first entry.
        boolean showOverweight = b.getBoolean("showOverweight");

        int units = b.getInt("units");

        ((CheckBox) settingsActivity.findViewById(R.id.show_overweight_checkbox)).setChecked(showOverweight);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(settingsActivity.getApplicationContext(), R.array.units, R.layout.default_spinner);
        Spinner spinner = (Spinner) settingsActivity.findViewById(R.id.units_spinner);
        spinner.setAdapter(adapter);
        // units is a position in R.array.units, not a unit value.
        spinner.setSelection(units);
    }

    public void finishMisc() {
        boolean showOverweight = ((CheckBox)settingsActivity.findViewById(R.id.show_overweight_checkbox)).isChecked();

        Intent i = new Intent();
        //bundle up entered values
        Bundle b = new Bundle();
        b.putBoolean("showOverweight", showOverweight);

        //get units
        Spinner spinner = (Spinner) settingsActivity.findViewById(R.id.units_spinner);
        // The position is stored as-is, which is the same index initMisc passes to setSelection.
        int units = spinner.getSelectedItemPosition();
        b.putInt("units", units);
        //set the info
        i.putExtras(b);

        //return the settings to the calling activity
        settingsActivity.setResult(Activity.RESULT_OK, i);
        // setResult is called before finish so that the caller receives these values.
        settingsActivity.finish();
    }
}
