package com.cyrorix.tablet.under_body.settings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.activities.SettingsActivity;
import com.cyrorix.tablet.under_body.utils.IOHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trailer names page. It shows the aliases read from the meter for up to seven trailers, and
 * writes edits back to the database and, via ALIAS_NAMES, to the meter.
 */
public class Trailers {

    /**
     * last aliases read from the meter for each trailer,
     * for trailer alias, axle 1 alias and axle 2 alias
     */
    private String[] currentTrailerAlias = {"", "", "", "", "", "", ""};
    /**
     * These arrays are indexed by trailer slot 0..6 and must keep seven entries to match the
     * loops.
     */
    private String[] currentAxle1Alias = {"", "", "", "", "", "", "" };
    private String[] currentAxle2Alias = {"", "", "", "", "", "", ""};
    /**
     * Per slot, holds the aliases appended as they were read, in the shape "trailer,axle1,axle2"
     * that applyAliasNames compares against. A new trailer alias in the slot starts it afresh.
     */
    private String[] origAliases = {"", "", "", "", "", "", ""};

    private SettingsActivity settingsActivity;

    public Trailers(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    public void updateDataForTrailers() {
        String aliasName;
        try {
            //get a sparsearray of the trailer ids
            SparseIntArray voltages = MainActivity.getVoltages(settingsActivity.getMeterData());

            for (int i = 0; i < MainActivity.MAX_NUMBER_OF_TRAILERS; i++) {
                // Each trailer occupies 60 bytes of meter data, with the trailer alias at offset 6
                // and the axle aliases at 13 and 20. For i = 2 that is 126, 133 and 140.
                aliasName = IOHelper.sixBytesToString((i * 60) + 6, settingsActivity.getMeterData());
                int trailerValue = (i + 1);
                  if (MainActivity.isAsciiPrintable(aliasName)) {
                      // The box is chosen by voltage slot. SparseIntArray.get returns 0 for a
                      // missing key, so an absent slot maps to trailer_1. Without a printable
                      // alias the box stays trailer_{i+1}.
                      trailerValue = voltages.get(i) + 1;
                  }

                //get the ID of the trailer box
                String string = "trailer_" + trailerValue;
                // trailerValue must name an existing trailer_N id, otherwise getIdentifier returns
                // 0.
                int id = settingsActivity.getResources().getIdentifier(string, "id", settingsActivity.getPackageName());
                //get the trailer box
                LinearLayout trailerBox = (LinearLayout) settingsActivity.findViewById(id);

                //only update the text fields, if we are on a new trailer alias name
                if (MainActivity.isAsciiPrintable(aliasName)) {
                    // Axle aliases are read only when the trailer alias is printable. Fields are
                    // rewritten only when a value changes, so user edits survive later calls.
                    if (!aliasName.equals(currentTrailerAlias[i])) {
                        currentTrailerAlias[i] = aliasName;
                        //update the Name field and the Alias field
                        //if it doesn't equal the current one,
                        //then its a new trailer
                        settingsActivity.updateCalibrationEditText(R.id.trailer_name_edit, settingsActivity.getAxleGroupName(aliasName, settingsActivity.sqliteHelper, settingsActivity.getApplicationContext(), "Name"), trailerBox);
                        settingsActivity.updateCalibrationEditText(R.id.trailer_alias_edit, aliasName, trailerBox);

                        //start the slot's original aliases with this trailer's
                        //this is done for when the edittext is applied
                        //and the database has to be updated
                        origAliases[i] = aliasName + ",";
                        //a new trailer's axles are read and appended again, blank or not
                        currentAxle1Alias[i] = null;
                        currentAxle2Alias[i] = null;

                        //set the trailer box visible
                        settingsActivity.setTrailerBoxVisible(trailerBox);
                    }

                    //update axle1 alias and name
                    String axle1Alias = IOHelper.sixBytesToString(((i * 60) + 13), settingsActivity.getMeterData());
                    //update the text field only if we are on a new alias name
                    if (!axle1Alias.equals(currentAxle1Alias[i])) {
                        // This is updated even when the axle alias is not printable, unlike the
                        // trailer alias.
                        currentAxle1Alias[i] = axle1Alias;
                        settingsActivity.updateCalibrationEditText(R.id.axle1_edit, settingsActivity.getAxleGroupName(aliasName, settingsActivity.sqliteHelper, settingsActivity.getApplicationContext(), "Axle1"), trailerBox);

                        settingsActivity.updateCalibrationEditText(R.id.axle1_alias_edit, axle1Alias, trailerBox);

                        //add original alias to origAlias[]
                        //this is done for when the edittext is applied
                        //and the database has to be updated
                        origAliases[i] += axle1Alias + ",";
                    }

                    //update axle2 alias and name
                    String axle2Alias = IOHelper.sixBytesToString(((i * 60) + 20), settingsActivity.getMeterData());
                    //update the text field only if we are on a new alias name
                    if (!axle2Alias.equals(currentAxle2Alias[i])) {
                        currentAxle2Alias[i] = axle2Alias;
                        //set the text fields for the name and the trailer aliases
                        settingsActivity.updateCalibrationEditText(R.id.axle2_edit, settingsActivity.getAxleGroupName(aliasName, settingsActivity.sqliteHelper, settingsActivity.getApplicationContext(), "Axle2"), trailerBox);

                        settingsActivity.updateCalibrationEditText(R.id.axle2_alias_edit, axle2Alias, trailerBox);

                        //add original alias to origAlias[]
                        //this is done for when the edittext is applied
                        //and the database has to be updated
                        origAliases[i] += axle2Alias;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and ends the whole pass, so later trailers are not updated.
            ex.printStackTrace();
        }
    }

    public void applyAliasNames() {
        //get rid of the keyboard
        //have a loading screen
        try {
            settingsActivity.hideSoftKeyboard(settingsActivity);
            settingsActivity.findViewById(R.id.trailer_names_loading).setVisibility(View.VISIBLE);
            settingsActivity.findViewById(R.id.trailer_names_main).setVisibility(View.GONE);

            JSONArray allData = settingsActivity.sqliteHelper.getDataFromSQLiteTable("Trailers", true);
            SparseIntArray voltages = MainActivity.getVoltages(settingsActivity.getMeterData());
            for (int i = 0; i < MainActivity.MAX_NUMBER_OF_TRAILERS; i++) {
            // Unlike updateDataForTrailers, the box is always chosen by voltage slot, whether or
            // not an alias was read.
            int currentTrailer = voltages.get(i) + 1;

            String string = "trailer_" + currentTrailer;
            int id = settingsActivity.getResources().getIdentifier(string, "id", settingsActivity.getPackageName());
            //get the layout
            LinearLayout box = (LinearLayout) settingsActivity.findViewById(id);
            //get alias names
            String trailer = ((EditText)box.findViewById(R.id.trailer_alias_edit)).getText().toString();
            String axle1 = ((EditText)box.findViewById(R.id.axle1_alias_edit)).getText().toString();
            String axle2 = ((EditText) box.findViewById(R.id.axle2_alias_edit)).getText().toString();

            //get names
            String name = ((EditText)box.findViewById(R.id.trailer_name_edit)).getText().toString();
            String axle1_name = ((EditText)box.findViewById(R.id.axle1_edit)).getText().toString();
            String axle2_name = ((EditText)box.findViewById(R.id.axle2_edit)).getText().toString();

            //only update the database if aliases were read from the meter
            if (!origAliases[i].equals("")) {
                // Only rows whose TrailerAlias equals the slot's current trailer alias, as read, are
                // rewritten, with all six edited fields. Each match is written on its own.
                for (int j = 0; j < allData.length(); j++) {
                    JSONObject tempObj = allData.getJSONObject(j);
                    //if it equals the corresponding original alias
                    int aliasIndex = 0;
                    // aliasIndex is always 0, so only the trailer alias is matched.
                    String[] aliasSplit = origAliases[i].split(",");
                    if (tempObj.get("TrailerAlias").equals(aliasSplit[aliasIndex])) {
                        // Stored padded to six characters, as setAliasNames sends them and the
                        // meter reports them.
                        tempObj.put("TrailerAlias", String.format("%-6s", trailer));
                        tempObj.put("Axle1Alias", String.format("%-6s", axle1));
                        tempObj.put("Axle2Alias", String.format("%-6s", axle2));
                        tempObj.put("Name", name);
                        tempObj.put("Axle1", axle1_name);
                        tempObj.put("Axle2", axle2_name);

                        //create a new JSONArray with tempObject so it can
                        //be used for writeDataToSQLite
                        JSONArray sqliteTrailerObj = new JSONArray();
                        sqliteTrailerObj.put(tempObj);
                        //write to sqlite
                        settingsActivity.sqliteHelper.writeDataToSQLite(sqliteTrailerObj, "Trailers", false);
                    }
                    }
                }

                //check if any of the aliases need to change
                String combinedAliases = trailer + "," + axle1 + "," + axle2;
                //if they changed and either there were original aliases or the combined aliases aren't empty
                if (!combinedAliases.equals(origAliases[i]) && (!origAliases[i].equals("") || !combinedAliases.equals(",,"))) {
                    // This is sent with code 42 as "index,trailer,axle1,axle2", and USBService
                    // parses the first field as a byte address. Nothing is sent when the aliases
                    // are unchanged, or when nothing was read and all three fields are blank
                    // (",,").
                    String trailerIndex = settingsActivity.getTrailerIndex(currentTrailer, settingsActivity.meterData) + "," + combinedAliases;
                    settingsActivity.sendMessageToServices(IOHelper.ALIAS_NAMES, trailerIndex);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
