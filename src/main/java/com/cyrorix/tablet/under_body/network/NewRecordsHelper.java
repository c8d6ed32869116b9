/*
 * Builds JSON records from the activity's current position, meter and truck state, posts them to
 * the server through the activity's data sender, and stores them in local SQLite when a send is
 * held back or fails. Each public send method gets an array from a private builder that starts
 * with getBasicRecordParams, then hands it to sendNewRecord with a label for the toast and an
 * endpoint taken from string resources. One shared instance holds the activity reference, which
 * each getInstance call replaces, plus a Handler and runnable that post GPS records over and over
 * at the truckState interval. A success reply with a higher VersionNumber starts a full data
 * download.
 */
package com.cyrorix.tablet.under_body.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.interfaces.VolleyCallback;
import com.cyrorix.tablet.under_body.utils.IOHelper;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewRecordsHelper {
    /**
     * Created by the first getInstance call and reused after that; only the mainActivity field is
     * replaced later.
     */
    private static NewRecordsHelper instance = null;

    private Handler gpsRecordsHandler;
    /**
     * Kept so a later scheduleGPSRecords or removeCallbacks can cancel the pending post.
     */
    private Runnable gpsRecordsRunnable;

    private MainActivity mainActivity;
    /**
     * Indexed by the trailer's voltage value in getLoadRecordParams; for example value 2 selects
     * "Extra2", and any value of 5 or more gets no column.
     */
    private String[] extraColumns = {"ContainerWeight", "Extra1", "Extra2", "Extra3", "Extra4"};

    // Constructor
    private NewRecordsHelper(MainActivity activity) {
        this.mainActivity = activity;
    }

    /**
     * One instance is kept; it always works for the activity passed last.
     */
    public static NewRecordsHelper getInstance(MainActivity activity) {
        if (instance == null) {
            instance = new NewRecordsHelper(activity);
            return instance;
        }
        instance.mainActivity = activity;
        return instance;
    }

    /**
     * params must hold at least one object because params.get(0) is read below; an empty array
     * throws there, and the outer catch logs it, so nothing is sent or saved.
     */
    public void sendNewRecord(JSONArray params, final String recordType, final String endpoint) {
        try {
            final String tempRecordsString = " Record";
            String tempPluralString = "";
            // The suffix only feeds the toasts; for example three bulk pickups give the toast
            // "Confirm Pickup Records Sent".
            if (params.length() > 1) {
                tempPluralString = "s";
            }
            final String recordString = tempRecordsString + tempPluralString;

            // Records with an Album go straight to SQLite, with no request, when only mobile data
            // is up and the truck is set to send pictures over Wi-Fi only. The && chain reads the
            // truckState flag last, so a missing key only throws in that case, and then the record
            // is neither sent nor saved.
            if (isConnectedMobile() && !isConnectedWifi() && ((JSONObject) params.get(0)).has("Album") && mainActivity.truckState.getBoolean("onlySendPicturesOverWifi")) {
                saveRecordToSQLite(params, recordType, recordString, endpoint);
            } else {
                if (((JSONObject) params.get(0)).has("Album")) {
                    // The dialog is dismissed on success only for the events endpoint, and also by
                    // saveRecordToSQLite for that endpoint.
                    mainActivity.dialogUtil.showLoadingDialog("Sending Event Record");
                }
                mainActivity.dataSender.postRecordsToServer(params, mainActivity.driverID, endpoint, new VolleyCallback() {
                    @Override
                    public void onVolleySuccess(JSONArray result) {

                        // GPS records never show a toast; messages use the label alone, and every
                        // other endpoint adds " Record" or " Records".
                        if (!endpoint.equals(mainActivity.getResources().getString(R.string.gps_api_endpoint))) {
                            if (endpoint.equals(mainActivity.getResources().getString(R.string.api_messages_endpoint))) {
                                Toast.makeText(mainActivity, recordType + " Sent", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mainActivity, recordType + recordString + " Sent", Toast.LENGTH_LONG).show();
                            }
                            if (endpoint.equals(mainActivity.getResources().getString(R.string.events_api_endpoint)) && mainActivity.loadingDialog != null) {
                                mainActivity.loadingDialog.dismiss();
                            }
                        }

                        int versionNumber;
                        try {
                            if (result.length() > 0) {
                                // Only the first reply element's VersionNumber is compared with
                                // the activity's version; a missing field or a bad number is
                                // caught and logged, and no download starts.
                                versionNumber = Integer.parseInt(((JSONObject) result.get(0)).get("VersionNumber").toString());
                                if (versionNumber > Integer.parseInt(mainActivity.versionNumber)) {
                                    mainActivity.dataRequester.downloadAllData(mainActivity.versionNumber, "");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onVolleyError(VolleyError error) {
                        try {
                            if (error.networkResponse != null) {
                                // A reply body that holds SQL Server's duplicate-key text means
                                // the server already has the row, so the record is dropped instead
                                // of stored.
                                if (!new String(error.networkResponse.data, StandardCharsets.UTF_8).contains("Violation of PRIMARY KEY constraint")) {
                                    saveRecordToSQLite(params, recordType, recordString, endpoint);
                                }
                            } else {
                                // With no HTTP response at all, such as a timeout or no
                                // connection, the record is always stored.
                                saveRecordToSQLite(params, recordType, recordString, endpoint);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the caller's array in place: every element gets DriverID and ApiEndpoint, so each
     * stored row carries its driver and its target endpoint.
     */
    private void saveRecordToSQLite(JSONArray params, String recordType, String recordString, String endpoint) {
        try {
            if (!endpoint.equals(mainActivity.getResources().getString(R.string.gps_api_endpoint))) {
                Toast.makeText(mainActivity, "Could not send " + recordType + recordString, Toast.LENGTH_LONG).show();
            }
            if (endpoint.equals(mainActivity.getResources().getString(R.string.events_api_endpoint))) {
                // For event records the Album value is replaced with an empty string before
                // writing, so the stored row does not keep the album data.
                if (((JSONObject) params.get(0)).has("Album")) {
                    ((JSONObject) params.get(0)).put("Album", "");
                }
                if (mainActivity.loadingDialog != null) {
                    mainActivity.loadingDialog.dismiss();
                }
            }
            for (int i = 0; i < params.length(); i++) {
                ((JSONObject) params.get(i)).put("DriverID", mainActivity.driverID);
                ((JSONObject) params.get(i)).put("ApiEndpoint", endpoint);
            }
            // A failure anywhere above is caught and logged, so the record is simply not stored.
            mainActivity.sqliteUtil.writeDataToSQLite(params, "Record", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendLearnLocation() {
        final JSONArray params = getBasicWithCustomerParams();
        // The record goes through sendNewRecord before the scoutRouteMode read below; a missing
        // flag only logs and does not change the send.
        sendNewRecord(params, "Learn Location", mainActivity.getResources().getString(R.string.learn_location_api_endpoint));

        try {
            mainActivity.truckState.getBoolean("scoutRouteMode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendLandfillRecord(String grossWeight, String tareWeight) {
        final JSONArray params = getLandfillParams(grossWeight, tareWeight);
        final String recordType = "Landfill";
        sendNewRecord(params, recordType, mainActivity.getResources().getString(R.string.landfill_api_endpoint));
    }

    public void sendZeroRecord() {
        final JSONArray params = getZeroNVWParams();
        final String recordType = "Zero Truck";
        sendNewRecord(params, recordType, mainActivity.getResources().getString(R.string.zero_api_endpoint));
    }

    public void sendMeterConnection(boolean powerON) {
        final JSONArray params = getMeterConnectionParams(powerON);
        String recordType;
        // The label only changes the toast text; both states use the same meter power endpoint.
        if (powerON) {
            recordType = "Power On";
        } else {
            recordType = "Power Off";
        }
        sendNewRecord(params, recordType, mainActivity.getResources().getString(R.string.meter_power_api_endpoint));
    }

    public void sendPickupConfirmationRecord() {
        final JSONArray params = getBasicWithCustomerParams();
        final String recordType = "Confirm Pickup";
        sendNewRecord(params, recordType, mainActivity.getResources().getString(R.string.confirm_pickup_endpoint));
    }

    /**
     * Each account gets its own object whose DateTime is moved forward by its index in seconds, so
     * three accounts get now, now+1s and now+2s. An empty list gives an empty array, which
     * sendNewRecord rejects when it reads the first element.
     */
    public void sendBulkPickupConfirmationRecord(List<String> accountNumbers) {
        final String recordType = "Confirm Pickup";
        JSONArray confirmPickupRecords = new JSONArray();
        for (int i = 0; i < accountNumbers.size(); i++) {
            confirmPickupRecords.put(getBasicWithCustomerParams(accountNumbers.get(i), i));
        }

        sendNewRecord(confirmPickupRecords, recordType, mainActivity.getResources().getString(R.string.confirm_pickup_endpoint));
    }

    public void sendArriveRecord() {
        final JSONArray params = getBasicWithCustomerParams();
        final String recordType = "Arrive";
        sendNewRecord(params, recordType, mainActivity.getResources().getString(R.string.arrive_endpoint));
    }

    public void sendDepartRecord() {
        final JSONArray params = getBasicWithCustomerParams();
        final String recordType = "Depart";
        sendNewRecord(params, recordType, mainActivity.getResources().getString(R.string.depart_endpoint));
    }

    /**
     * DateTime is local device time, with no zone suffix, shifted by secondsModifier seconds. If
     * TruckNet is missing, the keys put before it stay and NetVehicleWeight is left out.
     */
    private JSONObject getBasicRecordParams(int secondsModifier) {
        JSONObject param = new JSONObject();
        final Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        calendar.add(Calendar.SECOND, secondsModifier);
        String dateTime = sdf.format(calendar.getTime());
        // RouteId and ProductId are always sent as the string "0".
        final String routeId = "0";
        final String productId = "0";
        try {
            param.put("DateTime", dateTime);
            param.put("Latitude", mainActivity.currentLatitude);
            param.put("Longitude", mainActivity.currentLongitude);
            param.put("MeterSerialNumber", mainActivity.meterSerialNumber);
            param.put("RouteId", routeId);
            param.put("ProductId", productId);
            param.put("NetVehicleWeight", mainActivity.truckState.getString("TruckNet"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    public JSONArray getEventParams() {
        JSONArray params = new JSONArray();
        JSONObject param = getBasicRecordParams(0);
        try {
            // getProblemId always returns 0, so every event record carries ProblemId 0.
            param.put("ProblemId", getProblemId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put(param);
        return params;
    }

    private JSONArray getMessageParams(String message, int secondsModifier) {
        JSONArray params = new JSONArray();
        JSONObject param = getBasicRecordParams(0);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        calendar.add(Calendar.SECOND, secondsModifier);
        String dateTime = sdf.format(calendar.getTime());
        try {
            param.put("MeterSerialNumber", mainActivity.meterSerialNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put(param);
        return params;
    }

    private JSONArray getAssetParams(boolean isPickup) {
        JSONArray params = new JSONArray();
        JSONObject param = getBasicRecordParams(0);
        try {
            // Adds the Pickup flag to one basic record.
            param.put("Pickup", isPickup);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put(param);
        return params;
    }

    public void sendLoadRecord(final Map<Integer, Byte> meterData) {
        try {
            JSONArray params = getLoadRecordParams(meterData);
            final String recordType = "Load";
            // Any failure while building or sending is caught here and logged.
            sendNewRecord(params, recordType, mainActivity.getResources().getString(R.string.loads_api_endpoint));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * meterData is keyed by byte offset, and each trailer uses a 60-byte block: axle weights at +0
     * and +3, alias at +6, tares at +50 and +53, live flag at +59. Trailer 1's second axle weight,
     * for example, starts at byte 63.
     */
    private JSONArray getLoadRecordParams(Map<Integer, Byte> meterData) {
        JSONArray params = new JSONArray();
        JSONObject param = new JSONObject();
        try {
            param = getBasicRecordParams(0);
            param.put("CyrorixAccount", 6291455);
            int net = 0;
            int load = 0;

            double unitsModifier = 1;
            int axle1Weight, axle2Weight, axle1Tare, axle2Tare, liveByte, origAxle1, origAxle2;
            if (mainActivity.currentUnits.equals("LB")) {
                // Applies the kilogram-to-pound factor before the int cast truncates; for example
                // 1000 becomes 2204.
                unitsModifier = 2.20462;
            }
            // Maps each trailer index to a voltage value that picks the extra column and is passed
            // to the alias check; SparseIntArray.get gives 0 for a missing index.
            SparseIntArray voltages = MainActivity.getVoltages(meterData);
            for (int i = 0; i < MainActivity.MAX_NUMBER_OF_TRAILERS; i++) {
                axle1Weight = (int) (IOHelper.threeBytesToInt((i * 60), meterData) * unitsModifier);
                // The same steer calibration as the main screen, so a load-mode record subtracts a
                // baseline from a reading of the same kind.
                axle1Weight = MainActivity.steerCalibrated(axle1Weight, voltages.get(i), meterData);
                axle2Weight = (int) (IOHelper.threeBytesToInt((i * 60) + 3, meterData) * unitsModifier);
                // The originals are taken after steer calibration but before any tare or baseline
                // change, and NetVehicleWeight is summed from these.
                origAxle1 = axle1Weight;
                origAxle2 = axle2Weight;
                // Mode 0 adds the stored tares back and mode 2 subtracts the load-mode baselines;
                // any other mode leaves the readings as they are. A missing mode key throws, and
                // the object is returned without LoadWeight and NetVehicleWeight.
                if (mainActivity.truckState.getInt("mode") == 0) {
                    axle1Tare = (int) (IOHelper.threeBytesToInt((i * 60) + 50, meterData) * unitsModifier);
                    axle2Tare = (int) (IOHelper.threeBytesToInt((i * 60) + 53, meterData) * unitsModifier);
                    axle1Weight += axle1Tare;
                    axle2Weight += axle2Tare;
                } else if (mainActivity.truckState.getInt("mode") == 2) {
                    // In load mode, subtract the stored load-mode axle weights
                    axle1Weight -= mainActivity.axleWeightsLoadMode[i * 2];
                    axle2Weight -= mainActivity.axleWeightsLoadMode[(i * 2) + 1];
                }
                // Get trailer alias
                String trailerAlias = IOHelper.sixBytesToString((i * 60) + 6, meterData);
                // A trailer counts toward the totals only if it is valid, its alias is not claimed
                // by another trailer, and its live byte is not zero. LoadWeight grows only in mode
                // 2 and stays 0 otherwise.
                if (MainActivity.trailerIsValid(i, meterData) && !mainActivity.aliasInAnotherTrailer(trailerAlias, voltages.get(i) + 1)) {
                    // Only including weight in NVW if trailer is detected live and trailer is valid
                    liveByte = IOHelper.oneByteToInt(i * 60 + 59, meterData);
                    if (liveByte != 0) {
                        net = net + origAxle1 + origAxle2;
                        if (mainActivity.truckState.getInt("mode") == 2) {
                            load = load + axle1Weight + axle2Weight;
                        }
                    }
                }
                // Add axle weight to appropriate column regardless of validity
                if (voltages.get(i) < extraColumns.length) {
                    // The column gets the adjusted weights, not the originals used for net. Two
                    // trailers with the same voltage value write the same key, so the later
                    // trailer wins.
                    param.put(extraColumns[voltages.get(i)], axle1Weight + axle2Weight);
                }
            }
            param.put("LoadWeight", load);
            param.put("NetVehicleWeight", net);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put(param);
        return params;
    }

    /**
     * Returns a single basic record with no account field.
     */
    private JSONArray getBasicWithCustomerParams() {
        JSONArray params = new JSONArray();
        JSONObject param = getBasicRecordParams(0);
        params.put(param);
        return params;
    }

    private JSONObject getBasicWithCustomerParams(String accountNumber, int secondsModifier) {
        JSONObject param = getBasicRecordParams(secondsModifier);
        try {
            // The account is stored as the given string here, while load records put a number
            // under the same key.
            param.put("CyrorixAccount", accountNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    private JSONArray getMeterConnectionParams(boolean powerON) {
        JSONArray params = new JSONArray();
        JSONObject param = getBasicRecordParams(0);
        try {
            param.put("Power", powerON);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put(param);
        return params;
    }

    private JSONArray getZeroNVWParams() {
        JSONArray params = new JSONArray();
        JSONObject param = getBasicRecordParams(0);
        params.put(param);
        return params;
    }

    private JSONArray getLandfillParams(String grossWeight, String tareWeight) {
        JSONArray params = new JSONArray();
        JSONObject param = getBasicRecordParams(0);
        try {
            param.put("GrossWeight", grossWeight);
            // The tare value goes out under the key EmptyWeight.
            param.put("EmptyWeight", tareWeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put(param);
        return params;
    }

    private int getProblemId() {
        return 0;
    }

    // Utility methods
    private boolean isConnectedWifi() {
        // Only the active network is checked; when there is none, both checks are false, so the
        // Wi-Fi-only rule in sendNewRecord does not apply and a send is tried.
        NetworkInfo info = getNetworkInfo();
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private boolean isConnectedMobile() {
        NetworkInfo info = getNetworkInfo();
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    private NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) mainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // May return null when no network is active; both callers check for that.
        return cm.getActiveNetworkInfo();
    }

    /**
     * Cancels any pending runnable before posting a new one, so only one GPS post waits at a time.
     * The Handler is bound to the looper of the thread that first calls this method.
     */
    public void scheduleGPSRecords() {
        if (gpsRecordsHandler == null) {
            gpsRecordsHandler = new Handler();
        } else {
            gpsRecordsHandler.removeCallbacks(gpsRecordsRunnable);
        }

        gpsRecordsRunnable = () -> {
            // Each run sends at most one GPS record and then calls scheduleGPSRecords again, so
            // the loop keeps going until removeCallbacks cancels the pending post.
            mainActivity.runOnUiThread(() -> {
                // Without mainUIHelper the send is skipped, but the loop is still rescheduled.
                if (mainActivity.mainUIHelper != null) {
                    JSONArray gpsRecord = new JSONArray();
                    gpsRecord.put(getBasicRecordParams(0));
                    if (validLatLon(gpsRecord)) {
                        sendNewRecord(gpsRecord, "", mainActivity.getResources().getString(R.string.gps_api_endpoint));
                    }
                }
                scheduleGPSRecords();
            });
        };
        try {
            // GPSInterval is read as whole seconds, so "30" gives a 30000 ms delay. If the key is
            // missing, nothing is posted and the loop stops.
            gpsRecordsHandler.postDelayed(gpsRecordsRunnable, Integer.parseInt(mainActivity.truckState.getString("GPSInterval")) * 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the GPS loop; calling scheduleGPSRecords starts it again.
     */
    public void removeCallbacks() {
        if (gpsRecordsHandler != null) {
            gpsRecordsHandler.removeCallbacks(gpsRecordsRunnable);
        }
    }

    /**
     * Rejects a record when either coordinate's string form is "0.0" or empty; a coordinate stored
     * as the double 0.0, for example, prints as "0.0". A missing key is caught and also gives
     * false.
     */
    private boolean validLatLon(JSONArray gpsRecord) {
        boolean validLatLon = false;
        try {
            String latitude = ((JSONObject) gpsRecord.get(0)).get("Latitude").toString();
            String longitude = ((JSONObject) gpsRecord.get(0)).get("Longitude").toString();
            if (!latitude.equals("0.0") && !longitude.equals("0.0") && !longitude.equals("") && !latitude.equals("")) {
                validLatLon = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return validLatLon;
    }

}
