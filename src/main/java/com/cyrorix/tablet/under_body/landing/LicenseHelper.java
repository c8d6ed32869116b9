/*
 * Downloads a device license, checks it and stores it for the landing screen, and restores the
 * screen state when a license is already stored. downloadLicense fetches the text for the typed
 * code through a Volley queue. handleLicenseData then checks the header, decodes the word-encoded
 * body into key/value entries plus a list of meter serial numbers, and compares the license serial
 * with this device's serials. On a match it clears the old license, truck, trailer and truck-state
 * tables, then writes the new license row and one truck row per meter. Decoding keeps a rolling
 * key in the iKey and iMix fields, so lines must be decoded in order from the reset state.
 */
package com.cyrorix.tablet.under_body.landing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.LandingActivity;
import com.cyrorix.tablet.under_body.interfaces.VolleyCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseHelper {

    /**
     * Key under which getLicenseData wraps the raw response text and downloadLicense reads it
     * back, so both sides depend on this one value.
     */
    private final String LICENSE_VOLLEY_KEY = "LICENSE";
    private LandingActivity landingActivity;
    private RequestQueue queue;
    /**
     * Rolling decode key shared by decodeLine, DecodeWrap and NextWrap. It changes after every
     * decoded byte, so output is only correct when getDecodedLicense has reset it and lines are
     * fed in order.
     */
    private int iKey = 37;
    /**
     * Step value that NextWrap raises by 37 (mod 256) before each key update; it is reset together
     * with iKey.
     */
    private int iMix = 0;

    public LicenseHelper(LandingActivity landingActivity){
        this.landingActivity = landingActivity;
        // One request queue per helper, made from the application context; every license download
        // goes through it.
        this.queue = Volley.newRequestQueue(landingActivity.getApplicationContext());
    }

    /**
     * Sets licenseDownloaded from the intent and picks the first view. Without the extra the flag
     * stays false and no view changes. With false, the back button is hidden. With true, the
     * license form is skipped and the screen goes to login or to meter scanning.
     */
    public void checkLicenseDownloaded(Intent intent) {
        Bundle extras = intent.getExtras();
        landingActivity.licenseDownloaded = false;

        // First check to see if license was already downloaded
        if (intent.hasExtra(landingActivity.getString(R.string.opened_from_splash))) {
            // The extra is read through toString and parseBoolean, so any value other than a
            // case-insensitive "true" counts as false.
            landingActivity.licenseDownloaded = Boolean.parseBoolean(Objects.requireNonNull(extras.get(landingActivity.getString(R.string.opened_from_splash))).toString());
            if (!landingActivity.licenseDownloaded) {
                landingActivity.findViewById(R.id.go_back_button).setVisibility(View.INVISIBLE);
            }
            else {
                try {

                    // Only the string "true" as the first stored DataCollection value leads to the
                    // login view; any other value goes straight to meter scanning.
                    boolean dataCollection = landingActivity.sqliteUtil.readSingleColumnFromSQLite("LicenseData", "DataCollection").get(0).equals("true");
                    landingActivity.findViewById(R.id.license).setVisibility(View.INVISIBLE);

                    if (dataCollection) {
                        landingActivity.findViewById(R.id.login).setVisibility(View.VISIBLE);
                    } else {
                        landingActivity.scanForMeters();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Hides the license form and shows the downloading status and spinner, then requests the
     * license for the code typed in license_code; everything after that runs in the callback once
     * Volley answers.
     */
    public void downloadLicense(){

        EditText codeEdit = landingActivity.findViewById(R.id.license_code);

        landingActivity.findViewById(R.id.license).setVisibility(View.INVISIBLE);
        ((TextView)landingActivity.findViewById(R.id.login_status)).setText(landingActivity.getResources().getString(R.string.downloading_license));
        landingActivity.findViewById(R.id.loading).setVisibility(View.VISIBLE);


        getLicenseData(new VolleyCallback() {

            @Override
            public void onVolleySuccess(JSONArray licenseDataArray) {

                JSONObject licenseDataJson;
                try {

                    // getLicenseData puts the body in a single object at index 0, so that is the
                    // only element read here.
                    licenseDataJson = (JSONObject) licenseDataArray.get(0);
                    handleLicenseData(licenseDataJson.get(LICENSE_VOLLEY_KEY).toString());


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(VolleyError error) {
                // A network failure, once Volley's retries are used up, brings the license form
                // back so the code can be entered again.
                landingActivity.setErrorMessage("ERROR #101: Check your internet connection");
                landingActivity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                landingActivity.findViewById(R.id.error_text).setVisibility(View.VISIBLE);
                landingActivity.findViewById(R.id.license).setVisibility(View.VISIBLE);

            }
        }, codeEdit.getText().toString());
    }

    /**
     * Validates and stores a downloaded license. The text must have at least two header lines, the
     * first an exact version string, and the decoded DeviceSn must equal the device serial or the
     * manufacturer serial. Old tables are reset and new data written only after those checks pass,
     * so a license for another device leaves the stored data as it was.
     */
    @SuppressLint("HardwareIds")
    private  void handleLicenseData(String licenseData){

        List<String> licenseDataList = getLicenseList(licenseData);

        // An empty list means the text had fewer than two lines or only the two header lines; both
        // cases report error 104.
        if (licenseDataList.size() > 0) {

            String[] licenseDataLines = licenseData.split("\\r?\\n");
            // The first line is compared exactly, so a different header or extra spaces fail with
            // error 102.
            if (!licenseDataLines[0].equals("V2: Cyrorix Android license file")){
                landingActivity.setErrorMessage("ERROR #102: invalid or corrupted license");
                landingActivity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                landingActivity.findViewById(R.id.error_text).setVisibility(View.VISIBLE);
                landingActivity.findViewById(R.id.license).setVisibility(View.VISIBLE);
                return;
            }
            try {


                // Throws if any data line lacks exactly five words or a settings entry has no '='.
                // The catch below then only prints the error, and nothing is written.
                Map<String, List<String>> decodedLicense = getDecodedLicense(licenseDataList);

                String manufacturerSerialNumber = getManufacturerSerialNumber();
                String deviceSerialNumber;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android O and later Build.getSerial needs READ_PHONE_STATE. Without that
                    // permission the method returns here with the loading view still shown and
                    // nothing stored.
                    if (ActivityCompat.checkSelfPermission(landingActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    deviceSerialNumber = Build.getSerial();
                }
                else {
                    deviceSerialNumber = getSerialNumber();
                }

                // A case-insensitive match with either serial is enough. Only one DeviceSn value
                // exists, since getDecodedLicense stores one value per settings key.
                if (!Objects.requireNonNull(decodedLicense.get("DeviceSn")).get(0).toLowerCase().equals(deviceSerialNumber.toLowerCase())
                        && !Objects.requireNonNull(decodedLicense.get("DeviceSn")).get(0).toLowerCase().equals(manufacturerSerialNumber.toLowerCase())){
                    landingActivity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                    landingActivity.findViewById(R.id.error_text).setVisibility(View.VISIBLE);
                    landingActivity.findViewById(R.id.license).setVisibility(View.VISIBLE);
                    landingActivity.dialogUtil.showAlert("INCORRECT SERIAL NUMBER\n\nDevice Serial Number:\n " + deviceSerialNumber + "\n\nManufacturer Serial Number:\n " + manufacturerSerialNumber,
                            "OK", landingActivity.getResources().getDimension(R.dimen.alert_button_font_size), null, false);

                }
                else {

                    JSONObject licenseDataObject = getLicenseDataObject(decodedLicense);

                    // Reset data from previous license data if getting a new license
                    resetDataForNewLicense();

                    // The writes come after the reset, so the reset does not wipe the new license
                    // and truck rows.
                    writeLicenseDataToSQLite(licenseDataObject);

                    writeMeterSerialNumbersToSQLite(decodedLicense);

                    // On success the spinner, back button and error text are hidden, and the
                    // license form stays hidden from downloadLicense.
                    landingActivity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                    landingActivity.findViewById(R.id.go_back_login_button).setVisibility(View.INVISIBLE);
                    landingActivity.findViewById(R.id.error_text).setVisibility(View.INVISIBLE);

                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            landingActivity.setErrorMessage("ERROR #104: Check your internet connection");
            landingActivity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            landingActivity.findViewById(R.id.error_text).setVisibility(View.VISIBLE);
            landingActivity.findViewById(R.id.license).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls the hidden SystemProperties.get(key, default) by reflection for ril.serialnumber. It
     * returns "unknown" when the property is unset and null when the reflective call fails. The
     * target argument of invoke is ignored because the method is static.
     */
    private static String getManufacturerSerialNumber() {
        String serial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class );
            serial = (String) (get.invoke(c, "ril.serialnumber", "unknown" ));
        } catch (Exception ignored) {
        }
        return serial;
    }

    /**
     * Sends a GET to the configured license base URL with the code appended as typed. The
     * plain-text body goes to the callback wrapped as [{LICENSE: body}] so it fits the JSONArray
     * callback.
     */
    private void getLicenseData(final VolleyCallback callback, String code){

        String url = landingActivity.getResources().getString(R.string.license_url) + code;

        StringRequest jsObjRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                        try {
                            JSONObject responseJson = new JSONObject();
                            responseJson.put(LICENSE_VOLLEY_KEY, response);
                            JSONArray responseJsonArray = new JSONArray();
                            responseJsonArray.put(responseJson);
                            callback.onVolleySuccess(responseJsonArray);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }, callback::onVolleyError);

        // The first attempt waits 30000 ms. With one retry and multiplier 1.0, Volley adds the
        // current timeout again, so the second attempt may wait 60000 ms before onVolleyError
        // fires.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        jsObjRequest.setRetryPolicy(policy);

        queue.add(jsObjRequest);
    }

    /**
     * Splits on LF or CRLF and drops the first two lines, which handleLicenseData checks on its
     * own; for example, a four-line text yields its last two lines.
     */
    private List<String> getLicenseList(String license){

        List<String> licenseList;
        String[] lines = license.split("\\r?\\n");
        // A response without the two header lines holds no license data
        if (lines.length < 2) {
            return new ArrayList<>();
        }
        licenseList= new ArrayList<>(Arrays.asList(lines).subList(2, lines.length));
        return licenseList;
    }

    /**
     * Copies the first value of five known keys into one JSON row. A key missing from the license
     * is stored as an empty string, so the row always has all five columns.
     */
    private JSONObject getLicenseDataObject (Map<String, List<String>> decodedLicense){

        String rushApp = "";
        String organization = "";
        String location = "";
        String dataCollection = "";
        String scaleApiUrl = "";


        if (decodedLicense.containsKey("Organization"))
            organization = Objects.requireNonNull(decodedLicense.get("Organization")).get(0);
        if (decodedLicense.containsKey("Location"))
            location = Objects.requireNonNull(decodedLicense.get("Location")).get(0);
        if (decodedLicense.containsKey("DataCollection"))
            dataCollection = Objects.requireNonNull(decodedLicense.get("DataCollection")).get(0);
        if (decodedLicense.containsKey("ScaleApiUrl"))
            scaleApiUrl = Objects.requireNonNull(decodedLicense.get("ScaleApiUrl")).get(0);
        if (decodedLicense.containsKey("Rush"))
            rushApp = Objects.requireNonNull(decodedLicense.get("Rush")).get(0);


        JSONObject licenseData = new JSONObject();
        try {
            licenseData.put("Organization", organization);
            licenseData.put("Location",location);
            licenseData.put("DataCollection",dataCollection);
            licenseData.put("ScaleApiUrl", scaleApiUrl);
            licenseData.put("Rush", rushApp);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return licenseData;
    }

    /**
     * Empties the license, truck, trailer and truck-state tables before a new license is saved,
     * then has the activity rebuild its truck state.
     */
    private void resetDataForNewLicense(){



        landingActivity.sqliteUtil.resetSQLiteTable("LicenseData");
        landingActivity.sqliteUtil.resetSQLiteTable("Trucks");
        landingActivity.sqliteUtil.resetSQLiteTable("Trailers");
        landingActivity.sqliteUtil.resetSQLiteTable("TruckState");
        landingActivity.initTruckState();
        
    }

    /**
     * Stores the license as a one-element JSONArray, so it is written as a single LicenseData row.
     */
    private void writeLicenseDataToSQLite(JSONObject newLicenseData) {
        // write license data to sqlite database

        try {
            JSONArray newLicenseDataForSQLite = new JSONArray();
            newLicenseDataForSQLite.put(newLicenseData);
            landingActivity.sqliteUtil.writeDataToSQLite(newLicenseDataForSQLite, "LicenseData", true);

            // save version number
            landingActivity.versionNumber = "0";

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns each meter serial into a Trucks row whose Name and Meter are both that serial; for
     * example, serial 12345 gives {Name: 12345, Meter: 12345}.
     */
    private void writeMeterSerialNumbersToSQLite(Map<String, List<String>> decodedLicense){

        try{
            List<String> meterSerialNumbers = decodedLicense.get(landingActivity.getString(R.string.meters));

            JSONArray serialNumbersSQLFormat = new JSONArray();

            for (int i=0; i < meterSerialNumbers.size(); i++){
                JSONObject serialNumberRow = new JSONObject();
                serialNumberRow.put("Name", meterSerialNumbers.get(i));
                serialNumberRow.put("Meter", meterSerialNumbers.get(i));
                serialNumbersSQLFormat.put(serialNumberRow);
            }

            landingActivity.sqliteUtil.writeDataToSQLite(serialNumbersSQLFormat, "Trucks", true);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Decodes each line into a 32-bit value and reads it as up to four characters, low byte first.
     * A zero byte ends an entry. Before the meters key, each entry becomes key -> [value] by
     * splitting on '='. Once the meters key has been seen, each later entry adds one serial number
     * instead. The first two lines add no text.
     */
    private Map<String, List<String>> getDecodedLicense(List<String> encodedLicense) throws Exception {

        // Every license is decoded from the initial key state
        iKey = 37;
        iMix = 0;

        StringBuilder currentDecodedLine = new StringBuilder();
        boolean listeningForMeters = false;
        boolean gotMeter = false;

        List<String> meterSerialNumbers = new ArrayList<>();
        Map<String, List<String>> decodedLicense = new HashMap<>();

        for (int i = 0; i < encodedLicense.size(); i++){

            // Every line is decoded, including the two skipped below, so iKey and iMix stay in
            // step. Skipping decodeLine for those lines would shift the key for every later line.
            int iVal = decodeLine(encodedLicense.get(i));

            if (i > 1) {
                for (int j = 0; j < 4; j++) {

                    // Bytes come out low byte first, so the last word of a line gives that line's
                    // first character.
                    int iByte = iVal & 255; // e.g. 255 = 00000000000000000000000011111111

                    // if the decoded byte is 0, then that means end of sub line
                    if (iByte == 0 && currentDecodedLine.length() > 0) {

                        // reached the meters section of the license
                        if (currentDecodedLine.toString().split("=")[0].equals(landingActivity.getString(R.string.meters))) {
                            listeningForMeters = true;
                        }

                        // Inside the meters section, every finished entry other than the meters
                        // key itself clears gotMeter, so the next entry records a new serial.
                        if (listeningForMeters && !currentDecodedLine.toString().split("=")[0].equals(landingActivity.getString(R.string.meters))) {
                            gotMeter = false;
                        }
                        else if (!listeningForMeters) {
                            List<String> dataList = new ArrayList<>();
                            // Keeps only the text between the first and second '='; an entry with
                            // no '=' throws here.
                            dataList.add(currentDecodedLine.toString().split("=")[1]);
                            decodedLicense.put(currentDecodedLine.toString().split("=")[0], dataList);
                        }
                        currentDecodedLine = new StringBuilder();
                    } else if (iByte != 0) {

                        // The serial is the whole remaining iVal in decimal, taken at the entry's
                        // first non-zero byte. For example, an entry that starts a line whose
                        // value is 0x00003039 records "12345", reads bytes 0x39 and 0x30, then
                        // ends at the zero byte.
                        if (listeningForMeters && !gotMeter) {
                            // add serial number to array
                            meterSerialNumbers.add("" + iVal);

                            gotMeter = true;
                        }

                        // iVal shifts only after a non-zero byte, so a zero leaves it unchanged.
                        // After a zero, every remaining byte of this line reads as zero and is
                        // skipped.
                        iVal = iVal >> 8;

                        currentDecodedLine.append((char) iByte);
                    }

                }
            }
        }

        // Add meters to decoded license map
        decodedLicense.put(landingActivity.getString(R.string.meters), meterSerialNumbers);

        return decodedLicense;

    }

    /**
     * Turns one line of five words into an int. Each word scores the sum of (position × letter
     * value) with 'a' = 1, minus 30. For example, "abc" scores 1·1 + 2·2 + 3·3 − 30 = −16. The
     * first score is dropped, and the other four are unmasked by DecodeWrap and packed into the
     * int.
     */
    private int decodeLine(String line) throws Exception {

        String[] words = line.split(" ");
        if (words.length != 5) {
            // Any line that does not split into exactly five words on single spaces aborts the
            // whole decode.
            throw new Exception();
        }

        int lineValue = 0;
        char[] letters;

        for (int i = 0; i < 5; i++) {

            String word = words[i];

            letters = word.toCharArray();

            int iByte = 0;

            for (int j = 0; j < letters.length; j++) {
                int letterIntVal = (int) letters[j] - 96;
                iByte += (j + 1) * letterIntVal;
            }

            iByte -= 30;

            // The first word is scored but neither used nor fed into the key.
            if (i > 0) {

                iByte = DecodeWrap(iByte);
                // Bytes are packed high first: after four words the first decoded byte sits in
                // bits 24–31.
                lineValue = (lineValue << 8) + iByte;
                NextWrap(iByte);
            }
        }

        return lineValue;
    }

    /**
     * Masks to 0–255 so a negative difference wraps; with iKey 37, a score of −16 gives (−16 − 37)
     * & 255 = 203.
     */
    private int DecodeWrap(int iByte) {

        return (iByte - iKey) & 255;
    }

    /**
     * Advances the key using the decoded byte. From the reset state, byte 203 sets iMix to 37 and
     * iKey to (37 + 37 + 203) & 255 = 21.
     */
    private void NextWrap(int iByte) {

        iMix = (iMix + 37) & 255;
        iKey = (iKey + iMix + iByte) & 255;
    }

    // Returns the serial number from system properties, falling back to Build.SERIAL
    public static String getSerialNumber() {
        String serialNumber;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");

            Method get = c.getMethod("get", String.class);

            // Tries the properties in a fixed order and keeps the first non-empty one;
            // SystemProperties.get returns "" for an unset key, which moves on to the next
            // fallback.
            serialNumber = (String) get.invoke(c, "gsm.sn1");
            if (serialNumber.equals(""))
                serialNumber = (String) get.invoke(c, "ril.serialnumber");
            if (serialNumber.equals(""))
                serialNumber = (String) get.invoke(c, "ro.serialno");
            if (serialNumber.equals(""))
                serialNumber = (String) get.invoke(c, "sys.serialnumber");
            if (serialNumber.equals(""))
                serialNumber = Build.SERIAL;

            // If none of the methods above worked
            if (serialNumber.equals(""))
                serialNumber = null;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed reflective call gives null, as does the case where every source came back
            // empty.
            serialNumber = null;
        }

        return serialNumber;
    }
}
