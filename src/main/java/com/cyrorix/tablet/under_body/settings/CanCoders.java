/*
 * Drives the calibration page of the settings screen. updateDataForCanCoders decodes each
 * trailer's readings and calibration values from the meter data, which is laid out in 60-byte
 * blocks, and writes a value into that trailer's view box only when it differs from the cached
 * copy. applyCalibration, applySteer and saveMaxWeights read the edited fields back, send
 * comma-separated messages to the services and store axle maximum weights in the Trailers table.
 * initCancoders must run before the first update, because the unit factor reads currentUnits.
 * currentTrailer picks the box that the apply and steer methods act on, and
 * changeTrailerVisibility switches the visible box.
 */
package com.cyrorix.tablet.under_body.settings;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.activities.SettingsActivity;
import com.cyrorix.tablet.under_body.utils.IOHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class CanCoders {

    /**
     * Absolute addresses in the meter data, not offsets inside a trailer block. 420 equals 7 × 60,
     * so they sit right after seven 60-byte blocks. Calibration takes three bytes, tare three and
     * config one.
     */
    public static final int
            STEER_CAL_ADDRESS = 420,
            STEER_TARE_ADDRESS = 423,
            STEER_CONFIG_ADDRESS = 426;

    private SettingsActivity settingsActivity;

    private String currentUnits;
    /**
     * Last value written to the screen for each trailer index. Integer.MIN_VALUE means nothing has
     * been shown yet, so the first pass always fills the field.
     */
    private int[]
            currentCH1 = getNewTrailerIntArray(),
            currentCH2 = getNewTrailerIntArray(),
            currentCH1Raw = getNewTrailerIntArray(),
            currentCH2Raw = getNewTrailerIntArray();

    /**
     * Start at -2147483648.0, the double form of Integer.MIN_VALUE, so the first comparison always
     * differs. currentChannels is compared against an int read as one byte.
     */
    private double[] currentVoltage = getNewTrailerDoubleArray();
    private double[] currentChannels = getNewTrailerDoubleArray();

    /**
     * Unlike the live readings, most of these caches are filled once and then left alone, so the
     * user's edits are not overwritten on every poll. The span and zero caches are refreshed again
     * only while justSetSpan is set.
     */
    private int[]
            currentCH1Span = getNewTrailerIntArray(),
            currentCH1Zero = getNewTrailerIntArray(),
            currentCH2Span = getNewTrailerIntArray(),
            currentCH2Zero = getNewTrailerIntArray(),
            currentA1Tare = getNewTrailerIntArray(),
            currentA2Tare = getNewTrailerIntArray(),
            currentCH1Max = getNewTrailerIntArray(),
            currentCH2Max = getNewTrailerIntArray(),
            currentL1 = getNewTrailerIntArray(),
            currentL2 = getNewTrailerIntArray(),
            currentL3 = getNewTrailerIntArray();
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number. A value read from
     * the data is an int divided by 100, so it never equals it, and the first pass always writes
     * the steer fields.
     */
    private double currentSteerCal = Double.MIN_VALUE;
    private int
        currentSteerConfig = Integer.MIN_VALUE,
        currentSteerTare = Integer.MIN_VALUE;

    private String[] currentTrailerAlias = getNewTrailerStringArray();
    /**
     * Count span/zero refreshes while justSetSpan is set. The ch1 counter is shared by both ch1
     * fields across all trailers, and the ch2 counter likewise for ch2.
     */
    private int
            ch1SetSpanCount = 0,
            ch2SetSpanCount = 0;
    /**
     * Remember which layout was last applied per trailer, so setAxleViewsWeight runs only when a
     * trailer switches between having and lacking L data, not on every poll.
     */
    private boolean[]
            hidRawChannel = new boolean[MainActivity.MAX_NUMBER_OF_TRAILERS],
            showedRawChannel = new boolean[MainActivity.MAX_NUMBER_OF_TRAILERS];
    private boolean steerEnabled = false;
    /**
     * Fraction applied to steer CH1. 100 is replaced on the first pass by the stored calibration
     * divided by 100.
     */
    private double steerCalPercent = 100;
    /**
     * Box number, not an array index, used to build the "trailer_N" view id in applyCalibration
     * and setSteerVisibility. Callers set it directly.
     */
    public int currentTrailer = 1;
    /**
     * justSetSpan is raised by callers to let span and zero fields be refreshed from new data.
     * nextTrailerNotValid reports the outcome of the last changeTrailerVisibility call.
     */
    public boolean justSetSpan, nextTrailerNotValid;

    public CanCoders(SettingsActivity settingsActivity){
        this.settingsActivity = settingsActivity;
    }

    /**
     * The "units" extra is an index into the R.array.units string array. The entry picked is
     * compared against "LB" on every update, so calling updateDataForCanCoders before this method
     * throws a NullPointerException on the null currentUnits.
     */
    public void initCancoders(Bundle bundle){
        int
                unitsIndex = bundle.getInt("units");

        String[] unitsArray = settingsActivity.getResources().getStringArray(R.array.units);
        currentUnits = unitsArray[unitsIndex];
    }

    public void updateDataForCanCoders(){
        // for calibration page
        settingsActivity.setCalibrationButtonVisibility();

        // axleViews maps a trailer index i to a zero-based box number. SparseIntArray.get returns
        // 0 for a missing key, so an unmapped index resolves to box trailer_1.
        SparseIntArray axleViews = MainActivity.getVoltages(settingsActivity.getMeterData());
        // 2.20462 converts to pounds and is applied to CH1, CH2 and the tares. Spans, zeros,
        // voltage and L values stay raw. Example: a stored 1000 becomes (int) 2204.62 = 2204.
        double units = (currentUnits.equals("LB")) ? 2.20462 : 1.0;

        // each trailer occupies a block of 60 bytes in the meter data
        for (int i = 0; i < MainActivity.MAX_NUMBER_OF_TRAILERS; i ++){
            // The view id is looked up by name at run time. For example, axleViews.get(2) = 1
            // gives "trailer_2".
            String trailerBoxIDStr = "trailer_" + (axleViews.get(i) + 1);
            int trailerBoxID = settingsActivity.getResources().getIdentifier(trailerBoxIDStr, "id", settingsActivity.getPackageName());
            LinearLayout
                    trailerBox = settingsActivity.findViewById(trailerBoxID);

            // Steer settings are read from the fixed addresses whenever index i maps to box 1.
            // Each is pushed to the steer fields only when it changes.
            if(axleViews.get(i) + 1 == 1) {
                // The stored value is in hundredths of a percent. For example, 9550 becomes 95.5
                // for display and 0.955 for steerCalPercent.
                double steerCal = IOHelper.threeBytesToInt(STEER_CAL_ADDRESS, settingsActivity.getMeterData()) / 100.0;
                if (steerCal != currentSteerCal){
                    currentSteerCal = steerCal;
                    steerCalPercent = steerCal / 100.0;
                    settingsActivity.updateEditText(R.id.steer_percentage, currentSteerCal + "");
                }
                int steerTare = IOHelper.threeBytesToInt(STEER_TARE_ADDRESS, settingsActivity.getMeterData());
                if (steerTare != currentSteerTare){
                    currentSteerTare = steerTare;
                    settingsActivity.updateEditText(R.id.steer_tare, currentSteerTare + "");
                }
                int steerConfig = IOHelper.oneByteToInt(STEER_CONFIG_ADDRESS, settingsActivity.getMeterData());
                if(steerConfig != currentSteerConfig){
                    currentSteerConfig = steerConfig;
                    steerEnabled = MainActivity.steerEnabled(steerConfig);
                    ((CheckBox)settingsActivity.findViewById(R.id.steer_on_checkbox)).setChecked(steerEnabled);
                }
            }

            // The alias is six bytes at offset 6 of the block. The cache starts as "", so an alias
            // that reads as an empty string never refreshes the title or alias views.
            String trailerAlias = IOHelper.sixBytesToString(i * 60 + 6, settingsActivity.getMeterData());
            if(!trailerAlias.equals(currentTrailerAlias[i])){
                currentTrailerAlias[i] = trailerAlias;
                settingsActivity.updateCalibrationTextView(
                        R.id.trailer_can_coder_title,
                        SettingsActivity.getAxleGroupName(
                                trailerAlias,
                                settingsActivity.sqliteHelper,
                                settingsActivity.getApplicationContext(),
                                "Name"
                        ),
                        trailerBox
                );
                settingsActivity.updateCalibrationTextView(R.id.trailer_alias, trailerAlias, trailerBox);
            }

            // CH1 sits at offset 0 and CH2 at offset 3 of the block, each three bytes, scaled by
            // the unit factor and truncated by the int cast.
            int ch1 = (int)(IOHelper.threeBytesToInt(i * 60, settingsActivity.getMeterData()) * units);
            // using steer when it is the axle view passed in and steer is enabled
            if (
                    axleViews.get(i) + 1 == 1 &&
                    steerEnabled
            ){
                // Steer scaling applies only to CH1 of box 1 while steer is on. For example, ch1
                // 2000 with a 95.5 % calibration shows (int) 1910.0 = 1910.
                ch1 = (int)(ch1 * steerCalPercent);
            }
            if(ch1 != currentCH1[i]) {
                currentCH1[i] = ch1;
                settingsActivity.updateCalibrationTextView(R.id.ch1_text, ch1 + "", trailerBox);
            }

            int ch2 = (int)(IOHelper.threeBytesToInt(i * 60 + 3, settingsActivity.getMeterData()) * units);
            if(ch2 != currentCH2[i]) {
                currentCH2[i] = ch2;
                settingsActivity.updateCalibrationTextView(R.id.ch2_text, ch2 + "", trailerBox);
            }

            // The voltage is stored in hundredths, so 1250 shows as "VOLTAGE: 12.5".
            double voltage = IOHelper.threeBytesToInt(i * 60 + 41, settingsActivity.getMeterData()) / 100.0;
            if(voltage != currentVoltage[i]) {
                currentVoltage[i] = voltage;
                settingsActivity.updateCalibrationTextView(R.id.voltage, "VOLTAGE: " + voltage, trailerBox);
            }

            int channels = IOHelper.oneByteToInt(i * 60 + 39, settingsActivity.getMeterData());
            if(channels != currentChannels[i]) {
                currentChannels[i] = channels;
                settingsActivity.updateCalibrationTextView(R.id.channels_edit, channels + "", trailerBox);
            }

            int span1 = IOHelper.threeBytesToInt(i * 60 + 27, settingsActivity.getMeterData());
            // After the first fill, a span or zero field is rewritten only when its value changed
            // and justSetSpan is set. When either counter reaches 2 it clears justSetSpan, so any
            // later field in this pass, and every later pass, keeps its cached value until a
            // caller sets the flag again.
            if (currentCH1Span[i] == Integer.MIN_VALUE || (currentCH1Span[i] != span1 && justSetSpan)) {
                if (justSetSpan) {
                    ch1SetSpanCount++;
                    if (ch1SetSpanCount == 2) {
                        justSetSpan = false;
                        ch1SetSpanCount = 0;
                    }
                }
                currentCH1Span[i] = span1;
                settingsActivity.updateCalibrationEditText(R.id.ch1_span_edit, span1 + "", trailerBox);
            }

            int zero1 = IOHelper.threeBytesToInt(i * 60 + 30, settingsActivity.getMeterData());
            if (currentCH1Zero[i] == Integer.MIN_VALUE || (currentCH1Zero[i] != zero1 && justSetSpan)) {
                if (justSetSpan) {
                    ch1SetSpanCount++;
                    if (ch1SetSpanCount == 2) {
                        justSetSpan = false;
                        ch1SetSpanCount = 0;
                    }
                }
                currentCH1Zero[i] = zero1;
                settingsActivity.updateCalibrationEditText(R.id.ch1_zero_edit, zero1 + "", trailerBox);
            }

            int span2 = IOHelper.threeBytesToInt(i * 60 + 33, settingsActivity.getMeterData());
            if (currentCH2Span[i] == Integer.MIN_VALUE || (currentCH2Span[i] != span2 && justSetSpan)) {
                if (justSetSpan) {
                    ch2SetSpanCount++;
                    if (ch2SetSpanCount == 2) {
                        justSetSpan = false;
                        ch2SetSpanCount = 0;
                    }
                }
                currentCH2Span[i] = span2;
                settingsActivity.updateCalibrationEditText(R.id.ch2_span_edit, +span2 + "", trailerBox);
            }

            int zero2 = IOHelper.threeBytesToInt(i * 60 + 36, settingsActivity.getMeterData());
            if (currentCH2Zero[i] == Integer.MIN_VALUE || (currentCH2Zero[i] != zero2 && justSetSpan)) {
                if (justSetSpan) {
                    ch2SetSpanCount++;
                    if (ch2SetSpanCount == 2) {
                        justSetSpan = false;
                        ch2SetSpanCount = 0;
                    }
                }
                currentCH2Zero[i] = zero2;
                settingsActivity.updateCalibrationEditText(R.id.ch2_zero_edit, zero2 + "", trailerBox);
            }

            // Tares at offsets 50 and 53 are converted by the unit factor and written only on the
            // first pass. Later changes in the data do not overwrite the user's field.
            int a1Tare = (int)(IOHelper.threeBytesToInt(i * 60 + 50, settingsActivity.getMeterData()) * units);
            if (currentA1Tare[i] == Integer.MIN_VALUE) {
                currentA1Tare[i] = a1Tare;
                settingsActivity.updateCalibrationEditText(R.id.a1_tare_edit, a1Tare + "", trailerBox);
            }

            int a2Tare = (int)(IOHelper.threeBytesToInt(i * 60 + 53, settingsActivity.getMeterData()) * units);
            if (currentA2Tare[i] == Integer.MIN_VALUE) {
                currentA2Tare[i] = a2Tare;
                settingsActivity.updateCalibrationEditText(R.id.a2_tare_edit, a2Tare + "", trailerBox);
            }

            // The maximum weights come from the Trailers table, not the meter data.
            // Integer.parseInt throws if the stored text is not a whole number.
            if(
                    currentCH1Max[i] == Integer.MIN_VALUE
            ){
                // getMaxWeight yields "0" when no row matches; saveMaxWeights stores whole numbers.
                int ch1Max = Integer.parseInt(getMaxWeight(
                        trailerAlias,
                        "axle1Max"
                ));
                currentCH1Max[i] = ch1Max;
                settingsActivity.updateCalibrationEditText(
                        R.id.ch1_max_edit,
                        ch1Max + "",
                        trailerBox
                );
            }
            if(
                    currentCH2Max[i] == Integer.MIN_VALUE
            ){
                int ch2Max = Integer.parseInt(getMaxWeight(
                        trailerAlias,
                        "axle2Max"
                ));
                currentCH2Max[i] = ch2Max;
                settingsActivity.updateCalibrationEditText(
                        R.id.ch2_max_edit,
                        ch2Max + "",
                        trailerBox
                );
            }

            // L1, L2 and L3 are single bytes at offsets 47 to 49. If oneByteToInt yields a
            // negative value, adding 256 maps it into 0 to 255; for example, -1 becomes 255.
            int L1 = IOHelper.oneByteToInt(i * 60 + 47, settingsActivity.getMeterData());
            if (L1 < 0) L1 += 256;
            if (currentL1[i] == Integer.MIN_VALUE) {
                currentL1[i] = L1;
                settingsActivity.updateCalibrationEditText(R.id.l1_edit, L1 + "", trailerBox);
            }

            int L2 = IOHelper.oneByteToInt(i * 60 + 48, settingsActivity.getMeterData());
            if (L2 < 0) L2 += 256;
            if (currentL2[i] == Integer.MIN_VALUE) {
                currentL2[i] = L2;
                settingsActivity.updateCalibrationEditText(R.id.l2_edit, L2 + "", trailerBox);
            }

            int L3 = IOHelper.oneByteToInt(i * 60 + 49, settingsActivity.getMeterData());
            if (L3 < 0) L3 += 256;
            if (currentL3[i] == Integer.MIN_VALUE) {
                currentL3[i] = L3;
                settingsActivity.updateCalibrationEditText(R.id.l3_edit, L3 + "", trailerBox);
            }

            // hiding raw data if there is no L1, L2, L3 data
            if (
                    (L1 == 0 && L2 == L3)
            ){
                // Weight 25 hides the raw rows and weight 20 shows them. Each flag pair makes the
                // layout change happen once per transition.
                showedRawChannel[i] = false;
                if (!hidRawChannel[i]) {
                    hidRawChannel[i] = true;
                    setAxleViewsWeight(25, axleViews.get(i) + 1);
                }
            } else {
                hidRawChannel[i] = false;
                if (!showedRawChannel[i]) {
                    showedRawChannel[i] = true;
                    setAxleViewsWeight(20, axleViews.get(i) + 1);
                }

                // raw axle values from CH1, CH2 and L1, L2, L3;
                // Integer.MAX_VALUE marks a zero denominator (shown as "NaN")
                int raw1 = Integer.MAX_VALUE;
                // The two denominators reduce to L1·L2 − L2·L3 and its negative, so they are zero
                // together and both raw values show "NaN" together. The math is integer, so the
                // division truncates toward zero.
                if(
                    ((L1 * (L2 - L3) - L3 * (L2 - L1))) != 0
                ){
                    // Uses CH1 and CH2 after unit and steer scaling. Example: L1 = 10, L2 = 20, L3
                    // = 30, ch1 = 100, ch2 = 200 gives (−40000 − 60000) / −400 = 250.
                    raw1 = ((L2 * ch2 * (L2 - L3) - L2 * L3 * ch1) / (L1 * (L2 - L3) - L3 * (L2 - L1)));
                }
                if(raw1 != currentCH1Raw[i]) {
                    currentCH1Raw[i] = raw1;
                    String raw1Str = "NaN";
                    if (raw1 < Integer.MAX_VALUE) {
                        raw1Str = raw1 + "";
                    }
                    settingsActivity.updateCalibrationTextView(R.id.ch1_raw_text, raw1Str, trailerBox);
                }

                int raw2 = Integer.MAX_VALUE;

                if(
                        (L3 * (L2 - L1) - L1 * (L2 - L3)) != 0
                ){
                    // Same example: (20·200·10 − 20·10·100) / (30·10 − 10·(−10)) = 20000 / 400 =
                    // 50.
                    raw2 = ((L2 * ch2 * (L2 - L1) - L2 * L1 * ch1) / (L3 * (L2 - L1) - L1 * (L2 - L3)));
                }
                if(raw2 != currentCH2Raw[i]) {
                    currentCH2Raw[i] = raw2;
                    String raw2Str = "NaN";
                    if (raw2 < Integer.MAX_VALUE) {
                        raw2Str = raw2 + "";
                    }
                    settingsActivity.updateCalibrationTextView(R.id.ch2_raw_text, raw2Str, trailerBox);
                }
            }
        }
    }

    /**
     * Switches only when the new box exists and its title text is non-empty; otherwise visibility
     * is left as it is and nextTrailerNotValid is true. updateDataForCanCoders fills the title
     * when it reads an alias. Both numbers come in as parameters, and the currentTrailer field is
     * not changed here.
     */
    public void changeTrailerVisibility(int currentTrailer, int newTrailer){
        nextTrailerNotValid = false;
        String currentTrailerBoxIDStr = "trailer_" + currentTrailer;
        int currentTrailerBoxID = settingsActivity.getResources().getIdentifier(currentTrailerBoxIDStr, "id", settingsActivity.getPackageName());
        LinearLayout
                trailerBox = settingsActivity.findViewById(currentTrailerBoxID);

        String newTrailerBoxIDStr = "trailer_" + newTrailer;
        int newTrailerBoxID = settingsActivity.getResources().getIdentifier(newTrailerBoxIDStr, "id", settingsActivity.getPackageName());
        LinearLayout
                newTrailerBox = settingsActivity.findViewById(newTrailerBoxID);
        // findViewById returns null when no view has that id, for example when the "trailer_N"
        // name resolves to no view.
        nextTrailerNotValid = (newTrailerBox == null);

        if (!nextTrailerNotValid) {
            if (!((TextView) newTrailerBox.findViewById(R.id.trailer_can_coder_title)).getText().toString().equals("")) {
                trailerBox.setVisibility(View.GONE);
                newTrailerBox.setVisibility(View.VISIBLE);
            } else nextTrailerNotValid = true;
        }
    }
    /**
     * Seven slots, one per trailer index, all set to Integer.MIN_VALUE as the "not yet shown"
     * mark.
     */
    private int[] getNewTrailerIntArray(){
        return new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
    }

    private double[] getNewTrailerDoubleArray(){
        return new double[]{-2147483648.0, -2147483648.0, -2147483648.0, -2147483648.0, -2147483648.0, -2147483648.0, -2147483648.0};
    }

    /**
     * Starts aliases as "" so that any non-empty alias read later counts as a change.
     */
    private String[] getNewTrailerStringArray(){
        return new String[]{"", "", "", "", "", "", ""};
    }

    /**
     * Reads one column of the first Trailers row whose TrailerAlias matches. Any exception,
     * including an empty result or a missing column, is printed, and the default "0" is returned.
     */
    private String getMaxWeight(String trailerAlias, String axle){
        String max = "0";
        try{
            JSONObject trailerData = (JSONObject) settingsActivity.sqliteHelper.readValuesFromSQLite(
                "Trailers",
                new String[]{axle},
                "TrailerAlias LIKE ? ",
            new String[]{trailerAlias},
                    settingsActivity.getApplicationContext()
            ).get(0);
            max = trailerData.getString(axle);
        } catch (Exception e){
            e.printStackTrace();
        }
        return max;
    }

    /**
     * Reads every calibration field of the current box, shows a progress label, sends one
     * CALIBRATION message and then saves the max weights. Any exception is printed and swallowed.
     * A failure in saveMaxWeights comes after the send, so the message has already gone.
     */
    public void applyCalibration(){
        try {
            String trailerBoxIDStr = "trailer_" + currentTrailer;
            int trailerBoxID = settingsActivity.getResources().getIdentifier(trailerBoxIDStr, "id", settingsActivity.getPackageName());
            LinearLayout
                    trailerBox = settingsActivity.findViewById(trailerBoxID);

            String
                    ch1Span = ((EditText) trailerBox.findViewById(R.id.ch1_span_edit)).getText().toString(),
                    ch1Zero = ((EditText) trailerBox.findViewById(R.id.ch1_zero_edit)).getText().toString(),
                    ch2Span = ((EditText) trailerBox.findViewById(R.id.ch2_span_edit)).getText().toString(),
                    ch2Zero = ((EditText) trailerBox.findViewById(R.id.ch2_zero_edit)).getText().toString(),
                    a1Tare = ((EditText) trailerBox.findViewById(R.id.a1_tare_edit)).getText().toString(),
                    a2Tare = ((EditText) trailerBox.findViewById(R.id.a2_tare_edit)).getText().toString(),
                    l1 = ((EditText) trailerBox.findViewById(R.id.l1_edit)).getText().toString(),
                    l2 = ((EditText) trailerBox.findViewById(R.id.l2_edit)).getText().toString(),
                    l3 = ((EditText) trailerBox.findViewById(R.id.l3_edit)).getText().toString(),
                    channels = ((EditText) trailerBox.findViewById(R.id.channels_edit)).getText().toString(),
                    applyingChanges = "APPLYING CHANGES\nFOR " + ((TextView) trailerBox.findViewById(R.id.trailer_can_coder_title)).getText().toString();

            ((TextView) settingsActivity.findViewById(R.id.calibration_applying_changes)).setText(applyingChanges);

            // Eleven comma-separated fields in a fixed order: trailer index, CH1 span, CH1 zero,
            // CH2 span, CH2 zero, A1 tare, A2 tare, L1, L2, L3, channels. The texts are inserted
            // as typed, without parsing.
            String message =
                    SettingsActivity.getTrailerIndex(currentTrailer, settingsActivity.meterData) + "," +
                            ch1Span + "," + ch1Zero + "," +
                            ch2Span + "," + ch2Zero + "," +
                            a1Tare + "," + a2Tare + "," +
                            l1 + "," + l2 + "," + l3 +
                            "," + channels;

            settingsActivity.sendMessageToServices(IOHelper.CALIBRATION, message);

            // save max weights of the trailer
            saveMaxWeights(trailerBox);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Looks up the row by the alias shown in the box, replaces the two max columns and writes the
     * whole row back. An unparsable max field throws NumberFormatException to applyCalibration.
     */
    private void saveMaxWeights(LinearLayout trailerBox) throws Exception{
        String
            ch1Max = ((EditText)trailerBox.findViewById(R.id.ch1_max_edit)).getText().toString(),
            ch2Max = ((EditText)trailerBox.findViewById(R.id.ch2_max_edit)).getText().toString();

        String trailerAlias = ((TextView)trailerBox.findViewById(R.id.trailer_alias)).getText().toString();

        // The full column list is read so that the row written back carries every column,
        // including _id, alongside the two changed values.
        String[] columns = new String[]{"_id", "Name", "Axle1", "Axle2", "TrailerAlias", "Axle1Alias",
                "Axle2Alias", "hideAxle1", "hideAxle2", "axle1Max", "axle2Max", "isTruck"};

        JSONObject
            trailerData = (JSONObject) settingsActivity.sqliteHelper.readValuesFromSQLite(
                "Trailers",
                columns,
                "TrailerAlias LIKE ? ",
                new String[]{trailerAlias},
                    settingsActivity.getApplicationContext()
            ).get(0);

        // Stored as whole numbers, because this screen and the main screen read them back with
        // Integer.parseInt. An empty field stores 0, and a decimal is cut to its whole part.
        trailerData.put("axle1Max", ch1Max.isEmpty() ? "0" : String.valueOf((int) Double.parseDouble(ch1Max)));
        // For example, "12.7" is stored as "12", and "" as "0".
        trailerData.put("axle2Max", ch2Max.isEmpty() ? "0" : String.valueOf((int) Double.parseDouble(ch2Max)));

        // SQLite method wants an array of JSONObjects
        JSONArray trailerDataArr = new JSONArray();
        trailerDataArr.put(trailerData);

        // insert into SQLite database
        settingsActivity.sqliteHelper.writeDataToSQLite(trailerDataArr, "Trailers", false);
    }

    /**
     * Posts to the UI thread, since updateDataForCanCoders calls it during polling. newTrailerNum
     * is a box number as used in "trailer_N".
     */
    private void setAxleViewsWeight(int newValue, int newTrailerNum){
        settingsActivity.runOnUiThread(()->{
            String trailerBoxIDStr = "trailer_" + newTrailerNum;
            int trailerBoxID = settingsActivity.getResources().getIdentifier(trailerBoxIDStr, "id", settingsActivity.getPackageName());
            LinearLayout trailerBox = settingsActivity.findViewById(trailerBoxID);
            // Width MATCH_PARENT, height 0 and the given weight, so each row's height comes from
            // its weight share in the parent. One params object is reused for all eight views.
            LinearLayout.LayoutParams
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, newValue);

            // change weight of ax1 and ch1 and all their children
            trailerBox.findViewById(R.id.ax1).setLayoutParams(params);
            trailerBox.findViewById(R.id.ch1_span).setLayoutParams(params);
            trailerBox.findViewById(R.id.ch1_zero).setLayoutParams(params);
            trailerBox.findViewById(R.id.ch1_set_span).setLayoutParams(params);

            // change weight of ax2 and ch2 and all their children
            trailerBox.findViewById(R.id.ax2).setLayoutParams(params);
            trailerBox.findViewById(R.id.ch2_span).setLayoutParams(params);
            trailerBox.findViewById(R.id.ch2_zero).setLayoutParams(params);
            trailerBox.findViewById(R.id.ch2_set_span).setLayoutParams(params);

            // show raw channels if warranted, hide otherwise
            if (newValue == 25){
                // Weight 25 is the hide value chosen in updateDataForCanCoders. Any other weight
                // shows the raw rows.
                trailerBox.findViewById(R.id.ch1_raw).setVisibility(View.GONE);
                trailerBox.findViewById(R.id.ch2_raw).setVisibility(View.GONE);
            } else {
                trailerBox.findViewById(R.id.ch1_raw).setVisibility(View.VISIBLE);
                trailerBox.findViewById(R.id.ch2_raw).setVisibility(View.VISIBLE);
            }

            // steer button is only shown for the first trailer
            if (newTrailerNum > 1){
                // Nothing here makes the steer button visible again for a box numbered above 1.
                trailerBox.findViewById(R.id.steer_button).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Toggles the current box between its main calibration panel and its steer panel, using the
     * main panel's visibility as the state. INVISIBLE keeps each hidden panel's layout space. The
     * shared calibration buttons are hidden while the steer panel is open.
     */
    public void setSteerVisibility(){
        settingsActivity.runOnUiThread(()-> {
            String trailerBoxIDStr = "trailer_" + currentTrailer;
            int trailerBoxID = settingsActivity.getResources().getIdentifier(trailerBoxIDStr, "id", settingsActivity.getPackageName());
            LinearLayout trailerBox = settingsActivity.findViewById(trailerBoxID);

            if (trailerBox.findViewById(R.id.can_coder_main).getVisibility() == View.VISIBLE){
                ((Button)trailerBox.findViewById(R.id.steer_button)).setText(settingsActivity.getResources().getString(R.string.go_back));
                trailerBox.findViewById(R.id.can_coder_main).setVisibility(View.INVISIBLE);
                trailerBox.findViewById(R.id.steer_settings).setVisibility(View.VISIBLE);
                settingsActivity.findViewById(R.id.calibration_buttons).setVisibility(View.INVISIBLE);
            } else {
                ((Button)trailerBox.findViewById(R.id.steer_button)).setText(settingsActivity.getResources().getString(R.string.set_steer));
                trailerBox.findViewById(R.id.can_coder_main).setVisibility(View.VISIBLE);
                trailerBox.findViewById(R.id.steer_settings).setVisibility(View.INVISIBLE);
                settingsActivity.findViewById(R.id.calibration_buttons).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The percentage is sent in hundredths, rounded: 95.5 becomes 9550 and 95.57 becomes 9557.
     * Text that does not parse as a number throws NumberFormatException out of this method. The
     * tare is sent exactly as typed.
     */
    public void applySteer(){
        double steerCal = Double.parseDouble(
                ((EditText)settingsActivity.findViewById(R.id.steer_percentage)).getText().toString()
        );
        // Math.round avoids float error; for example, 95.57 × 100 may land just below 9557 and
        // would be cut to 9556 by a plain cast.
        int steerCalInt = (int) Math.round(steerCal * 100);
        String steerTare = ((EditText)settingsActivity.findViewById(R.id.steer_tare)).getText().toString();
        ((TextView) settingsActivity.findViewById(R.id.calibration_applying_changes)).setText("APPLYING STEER SETTINGS");
        // Three fields: hundredths of a percent, tare text, config byte. The byte is widened with
        // sign extension, so a config with its top bit set goes out negative; for example,
        // 10010000 is sent as -112.
        String message =
                        steerCalInt + "," + steerTare + "," + (int) getNewSteerConfigByte();

        settingsActivity.sendMessageToServices(IOHelper.STEER_SETTINGS, message);
    }

    /**
     * Copies the stored config byte and overwrites only bit 0x10, the fourth from the left, with
     * the checkbox state. Example: stored 5 gives "100000101", whose last eight digits "00000101"
     * become "00010101" = 21 when steer is checked.
     */
    public byte getNewSteerConfigByte(){
        // The checkbox is read at call time, so it reflects unsent user edits, while the other
        // seven bits come from the latest meter data.
        boolean steerOn = ((CheckBox)settingsActivity.findViewById(R.id.steer_on_checkbox)).isChecked();

        // get current steer configuration byte as int from memory
        int steerConfig = IOHelper.oneByteToInt(STEER_CONFIG_ADDRESS, settingsActivity.getMeterData());

        // get current steer config byte as binary string, padded to at least 8 bits
        String binaryConfig = Integer.toBinaryString((steerConfig & 0xFF) | 0x100);
        // get the last 8 bits of the string
        StringBuilder sb = new StringBuilder(binaryConfig.substring(binaryConfig.length() - 8));
        // set the fourth bit from the left to the steer checkbox state
        sb.setCharAt(3, (steerOn) ? '1' : '0');
        // parse 8 bit binary string to byte
        byte newConfigByte = (byte)Integer.parseInt(sb.toString(), 2);

        // Integer.parseInt can return up to 255, and the byte cast maps values from 128 upward to
        // negatives.
        return newConfigByte;
    }
}
