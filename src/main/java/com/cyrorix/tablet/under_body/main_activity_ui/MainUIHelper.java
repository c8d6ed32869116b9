/*
 * Keeps the navigation header in step with the current meter. updateTruckName looks through
 * currentMeterData for the entry whose Meter equals meterSerialNumber and takes its Name. With a
 * name, the header reads, for example, "T1  (#42)"; with an empty name it shows just the serial.
 * When meterSerialNumber is null, nothing changes and setTruckName is left alone.
 */
package com.cyrorix.tablet.under_body.main_activity_ui;

import android.widget.TextView;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.MainActivity;

import org.json.JSONObject;

public class MainUIHelper {

    private MainActivity mainActivity;
    /**
     * A single shared instance; getInstance rebinds it to whichever MainActivity called last, so
     * earlier activities are no longer referenced by it.
     */
    private static MainUIHelper instance = null;

    private MainUIHelper(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * One instance is kept; it always works for the MainActivity passed last.
     */
    public static MainUIHelper getInstance(MainActivity mainActivity) {
        if(instance == null) {
            instance = new MainUIHelper(mainActivity);
            return instance;
        } else {
            instance.mainActivity = mainActivity;
            return instance;
        }
    }

    public void updateTruckName() {
        try {
            if (mainActivity.meterSerialNumber != null) {
                // The loop does not break and does not clear currentTruckName first. If no entry
                // matches, the previous name stays; with several matches, the last one wins.
                for (int i = 0; i < mainActivity.currentMeterData.length(); i++) {
                    JSONObject meter = (JSONObject) mainActivity.currentMeterData.get(i);
                    String tempMeterSerialNumber = meter.get("Meter").toString();
                    if (mainActivity.meterSerialNumber.equals(tempMeterSerialNumber)) {
                        mainActivity.currentTruckName = meter.get("Name").toString();
                    }
                }

                TextView navBarHeaderView = mainActivity.findViewById(R.id.navHeader);
                if (mainActivity.currentTruckName.equals(""))
                    navBarHeaderView.setText(mainActivity.meterSerialNumber);
                else {
                    String navBarText = mainActivity.currentTruckName + "  (#" + mainActivity.meterSerialNumber + ")";
                    navBarHeaderView.setText(navBarText);
                }

                mainActivity.setTruckName = true;
            }
        } catch (Exception e) {
            // An exception here, such as a non-JSONObject entry, is only printed, and setTruckName
            // is not set to true.
            e.printStackTrace();
        }
    }

}
