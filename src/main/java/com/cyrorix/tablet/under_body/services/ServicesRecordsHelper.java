/*
 * Turns meter byte data, the stored vehicle state and the device location into JSON records for
 * loads, missed loads, pickup confirmations and GPS positions. It posts them with Volley to a
 * scale API and saves a record to SQLite when the post fails. initContext must run first: it loads
 * the TruckState row and the API URL, creates the request queue, starts both location sources and
 * starts a repeating GPS timer. The location callbacks write the latitude and longitude fields
 * that getBasicParams reads. The record builders also read the route, product, meter, driver and
 * account values stored by setActivitySettings, and getLoadRecordParams changes the shared
 * truckState in memory.
 */
package com.cyrorix.tablet.under_body.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.interfaces.VolleyCallback;
import com.cyrorix.tablet.under_body.utils.IOHelper;
import com.cyrorix.tablet.under_body.utils.SQLiteUtil;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesRecordsHelper {
    private int currentLoadState = Integer.MIN_VALUE;
    private int currentArmState = Integer.MIN_VALUE;
    private int currentGrossWeight = Integer.MIN_VALUE;
    private int currentNetWeight = Integer.MIN_VALUE;
    private int currentRFIDCount = Integer.MIN_VALUE;
    private String currentRFIDTag = "";
    private String currentUnits = "LB";
    private String currentSargasRFIDTag = "";
    /**
     * Parsed from the settings string, and GPS records are only sent while this is true.
     */
    private boolean activityPaused;
    /**
     * First row of the TruckState table, or null if that table was empty. It supplies "units",
     * "TruckNet" and "GPSInterval", and getLoadRecordParams rewrites "TruckNet" in memory.
     */
    public JSONObject truckState;
    /**
     * Both stay 0.0 until a location arrives, and validLatLon rejects 0.0, so no GPS record is
     * sent before the first fix.
     */
    private double currentLongitude;
    private double currentLatitude;
    private String meterSerialNumber;
    private String selectedAccountNumber;
    private String productId;
    private String routeId;
    private String driverId;
    private SQLiteUtil sqliteUtil;
    private String scaleApiUrl;
    private RequestQueue queue;
    private FusedLocationProviderClient fusedLocationClient;
    private Runnable gpsRecordsRunnable;
    private Handler gpsRecordsHandler;
    private Context context;
    private BluetoothService blueToothService;
    private USBService usbService;
    /**
     * Chooses between two sets of meter addresses: 240/243/246 when true, 209/212/215 when false.
     */
    private boolean pinSystem;
    private boolean recordRFID;
    private boolean cycleError;
    private boolean armAngleSensor;
    /**
     * Only ever set to true in this class. Once set, getCurrentRFIDTag returns the Sargas tag
     * instead of the meter tag.
     */
    private boolean connectedToSargas;
    private boolean newSargasRFIDTag;

    /**
     * The order matters: sqliteUtil must exist before the two table reads, and truckState must be
     * loaded before scheduleGPSRecords reads "GPSInterval".
     */
    void initContext(Context context) {
        this.context = context;
        sqliteUtil = new SQLiteUtil(null, -1);
        initTruckState();
        setScaleApiUrl();
        queue = Volley.newRequestQueue(context);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        listenForSpeed();
        listenForLastKnownLocation();
        scheduleGPSRecords();
    }

    void initBluetoothService(BluetoothService blueToothService) {
        this.blueToothService = blueToothService;
    }

    void initUSBService(USBService usbService) {
        this.usbService = usbService;
    }

    /**
     * Only the first row is used. An empty table leaves truckState as it was, which is null on the
     * first call.
     */
    public void initTruckState() {
        JSONArray truckStateArr = sqliteUtil.getDataFromSQLiteTable("TruckState", false);

        if (truckStateArr.length() > 0) {
            try {
                truckState = (JSONObject) truckStateArr.get(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the first ScaleApiUrl value and leaves scaleApiUrl unchanged when the column has no
     * rows.
     */
    private void setScaleApiUrl() {
        List licenseData = sqliteUtil.readSingleColumnFromSQLite("LicenseData", "ScaleApiUrl");

        if (licenseData.size() > 0) {
            scaleApiUrl = licenseData.get(0).toString();
        }
    }

    /**
     * The units come from truckState rather than meterData. The "units" string is an index into
     * R.array.units, so "1" picks the second entry. A missing key, a non-numeric value or an index
     * out of range is caught and leaves currentUnits unchanged.
     */
    void updateCurrentUnits(Map<Integer, Byte> meterData) {
        try {
            String[] unitsArr = context.getResources().getStringArray(R.array.units);
            String newUnits = unitsArr[Integer.parseInt(truckState.getString("units"))];

            if (!newUnits.equals(currentUnits)) {
                currentUnits = newUnits;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is raised only when the tag differs from the stored one, so repeating the same tag
     * is ignored until a send clears it.
     */
    void setNewSargasRFIDTag(String newTag) {
        if (!newTag.equals(currentSargasRFIDTag)) {
            currentSargasRFIDTag = newTag;
            newSargasRFIDTag = true;
        }
    }

    void setConnectedToSargas() {
        connectedToSargas = true;
    }

    /**
     * The keys are taken from string resources and every value is read as a string. If a key is
     * missing, getString throws: the fields assigned before it keep their new values and the later
     * ones keep their old ones. Boolean.parseBoolean treats anything but "true", in any case, as
     * false.
     */
    void setActivitySettings(String settingsStr) {
        try {
            JSONObject settings = new JSONObject(settingsStr);

            meterSerialNumber = settings.getString(context.getResources().getString(R.string.service_meter_serial_number));
            routeId = settings.getString(context.getResources().getString(R.string.service_route_id));
            productId = settings.getString(context.getResources().getString(R.string.service_product_id));
            driverId = settings.getString(context.getResources().getString(R.string.service_driver_id));
            selectedAccountNumber = settings.getString(context.getResources().getString(R.string.service_account_number));
            activityPaused = Boolean.parseBoolean(settings.getString(context.getResources().getString(R.string.service_activity_paused)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the meter path the first 14 characters are dropped, so a tag shorter than 14 characters
     * throws StringIndexOutOfBoundsException.
     */
    private String getCurrentRFIDTag() {
        if (connectedToSargas) {
            return currentSargasRFIDTag;
        }

        return currentRFIDTag.substring(14);
    }

    /**
     * The Sargas tag is cleared right after the request is queued, not when it succeeds, because
     * the post is asynchronous.
     */
    private void sendLoadRecord(boolean isRFID, Map<Integer, Byte> meterData) {
        try {
            JSONArray params = getLoadRecordParams(isRFID, meterData);

            sendNewRecord(params, "Load", context.getResources().getString(R.string.loads_api_endpoint));

            if (isRFID) {
                newSargasRFIDTag = false;
                currentSargasRFIDTag = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the load and pickup senders, this one leaves the Sargas tag in place.
     */
    private void sendMissedLoadRecord(boolean isRFID, Map<Integer, Byte> meterData) {
        JSONArray params = getMissingLoadParams(isRFID, meterData);

        sendNewRecord(params, "Missed Load", context.getResources().getString(R.string.missed_loads_api_endpoint));
    }

    private void sendPickupConfirmationRecord(boolean isRFID) {
        JSONArray params = getConfirmPickupParams(isRFID);

        sendNewRecord(params, "Confirm Pickup", context.getResources().getString(R.string.confirm_pickup_endpoint));

        if (isRFID) {
            newSargasRFIDTag = false;
            currentSargasRFIDTag = "";
        }
    }

    /**
     * The toast label is " Record" for one element and " Records" for more, giving for example
     * "Load Record Sent". GPS records use an empty type and show no toast.
     */
    private void sendNewRecord(JSONArray params, final String recordType, final String endpoint) {
        try {
            String tempRecordsString = " Record";
            if (params.length() > 1) {
                tempRecordsString += "s";
            }
            final String recordString = tempRecordsString;

            String finalDriverId = driverId;
            postRecordsToServer(params, finalDriverId, endpoint, new VolleyCallback() {
                @Override
                public void onVolleySuccess(JSONArray result) {
                    if (!endpoint.equals(context.getResources().getString(R.string.gps_api_endpoint))) {
                        Toast.makeText(context, recordType + recordString + " Sent", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onVolleyError(VolleyError error) {
                    try {
                        if (error.networkResponse != null) {
                            // A failure whose response body contains a primary key violation is
                            // dropped. Every other failure, including one with no response at all,
                            // is stored for a later resend.
                            if (!(new String(error.networkResponse.data, StandardCharsets.UTF_8)).contains("Violation of PRIMARY KEY constraint")) {
                                saveRecordToSQLite(params, recordType, recordString, endpoint);
                            }
                        } else {
                            saveRecordToSQLite(params, recordType, recordString, endpoint);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The URL is scaleApiUrl, then the api_url resource, then the endpoint. Volley calls both
     * callbacks on the main thread by default.
     */
    private void postRecordsToServer(final JSONArray params, final String driverID, String endpoint, final VolleyCallback callback) {
        String url = scaleApiUrl + context.getResources().getString(R.string.api_url) + endpoint;

        JsonArrayRequest postRequest = new JsonArrayRequest(Request.Method.POST,
                url,
                params,
                callback::onVolleySuccess,
                callback::onVolleyError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is looked up from SQLite for the given driver each time Volley asks
                // for the headers.
                headers.put("Authorization", "bearer " + sqliteUtil.getAccessToken(driverID));
                return headers;
            }
        };

        queue.add(postRequest);
    }

    /**
     * The timestamp is local time with no zone, shifted by secondsModifier seconds, so -5 at
     * 12:00:03 gives 11:59:58. If a put throws, the object is returned holding only the fields put
     * before it.
     */
    private JSONObject getBasicParams(int secondsModifier) {
        JSONObject param = new JSONObject();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        calendar.add(Calendar.SECOND, secondsModifier);
        String dateTime = sdf.format(calendar.getTime());
        String defaultRouteId = "0";

        // This check runs outside the try and overwrites the field itself, so an empty route
        // becomes "0" for every later record.
        if (routeId.equals("")) {
            routeId = defaultRouteId;
        }

        try {
            param.put("DateTime", dateTime);
            param.put("Latitude", currentLatitude);
            param.put("Longitude", currentLongitude);
            param.put("MeterSerialNumber", meterSerialNumber);
            param.put("RouteId", routeId);
            param.put("ProductId", productId);
            param.put("NetVehicleWeight", truckState.getString("TruckNet"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return param;
    }

    /**
     * The gross weight is read from the three bytes at 240 or 209. Without RFID the fixed account
     * number 6291455 is sent, and with RFID the account is looked up from the tag.
     */
    private JSONArray getMissingLoadParams(boolean isRFID, Map<Integer, Byte> meterData) {
        JSONArray params = new JSONArray();
        JSONObject param = getBasicParams(0);

        try {
            int address = pinSystem ? 240 : 209;

            param.put("GrossWeight", IOHelper.threeBytesToInt(address, meterData));

            int accountNumber = 6291455;
            if (isRFID) {
                String rfidTag = getCurrentRFIDTag();
                accountNumber = sqliteUtil.getAccountNumberForRFID(rfidTag);
                param.put("RFIDTag", getCurrentRFIDTag());
            }

            param.put("CyrorixAccount", accountNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put(param);

        return params;
    }

    /**
     * If anything throws before getBasicParams runs, the array holds the empty object created at
     * the start.
     */
    private JSONArray getLoadRecordParams(boolean isRFID, Map<Integer, Byte> meterData) {
        JSONArray params = new JSONArray();
        JSONObject param = new JSONObject();

        try {
            int netAddress = pinSystem ? 246 : 215;
            int containerAddress = pinSystem ? 243 : 212;
            String[] unitsArr = context.getResources().getStringArray(R.array.units);
            // This local shadows the currentUnits field and is rebuilt from truckState on each
            // call.
            String currentUnits = unitsArr[Integer.parseInt(truckState.getString("units"))];
            int container = MainActivity.getAdjustedWeight(IOHelper.threeBytesToInt(containerAddress, meterData), currentUnits);
            int net = MainActivity.getAdjustedWeight(IOHelper.threeBytesToInt(netAddress, meterData), currentUnits);

            // getString also returns a number as text, so the int written back below parses here
            // on the next call.
            int newNet = Integer.parseInt(truckState.getString("TruckNet"));

            // Only a positive net weight is added, so TruckNet "1200" with net 300 becomes 1500,
            // and net 0 leaves it at 1200.
            if (net > 0) {
                newNet += net;
            }

            truckState.put("TruckNet", newNet);

            // This must follow the put above so that NetVehicleWeight already includes this load.
            param = getBasicParams(0);

            // A non-numeric account number throws here. The catch then leaves the account and both
            // weights out of the record.
            int accountNumber = Integer.parseInt(selectedAccountNumber);
            if (isRFID) {
                String rfidTag = getCurrentRFIDTag();
                accountNumber = sqliteUtil.getAccountNumberForRFID(rfidTag);
                param.put("RFIDTag", getCurrentRFIDTag());
            }

            param.put("CyrorixAccount", accountNumber);
            param.put("LoadWeight", net);
            param.put("ContainerWeight", container);

        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put(param);

        return params;
    }

    /**
     * Sends the basic fields plus the account, which is either the selected account or the one
     * found for the RFID tag.
     */
    private JSONArray getConfirmPickupParams(boolean isRFID) {
        JSONArray params = new JSONArray();
        JSONObject param = getBasicParams(0);

        try {
            int accountNumber = Integer.parseInt(selectedAccountNumber);
            if (isRFID) {
                String rfidTag = getCurrentRFIDTag();
                accountNumber = sqliteUtil.getAccountNumberForRFID(rfidTag);
                param.put("RFIDTag", getCurrentRFIDTag());
            }

            param.put("CyrorixAccount", accountNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put(param);

        return params;
    }

    /**
     * Reads 26 bytes, from 48 to 73. The first byte is appended as its decimal value, the second
     * is replaced by a space, and the remaining 24 are appended as characters.
     */
    private String getRFIDTag(Map<Integer, Byte> meterData) {
        /* Extract RFID data from 48 - 73 */
        StringBuilder rfidTag = new StringBuilder();

        int RFID_TAG_ADDRESS = 48;

        for (int i = 0; i < 26; i++) {
            int characterIntValue = IOHelper.oneByteToInt(RFID_TAG_ADDRESS + i, meterData);

            if (i == 0) {
                rfidTag.append(characterIntValue);
            } else if (i == 1) {
                rfidTag.append(" ");
            } else {
                char character = (char) characterIntValue; // convert integer to ascii
                rfidTag.append(character);
            }
        }

        return rfidTag.toString();
    }

    /**
     * Each object gets the driver and endpoint it was meant for, so rows in the Record table can
     * be resent later. The objects are changed in place.
     */
    private void saveRecordToSQLite(JSONArray params, String recordType, String recordString, String endpoint) {
        try {
            if (!endpoint.equals(context.getResources().getString(R.string.gps_api_endpoint))) {
                Toast.makeText(context, "Could not send " + recordType + recordString, Toast.LENGTH_LONG).show();
            }

            /* Append DriverID and Endpoint to be used when sending records from SQLite */
            for (int i = 0; i < params.length(); i++) {
                ((JSONObject) params.get(i)).put("DriverID", driverId);
                ((JSONObject) params.get(i)).put("ApiEndpoint", endpoint);
            }

            // If writing an element throws, the loop stops and nothing is written to SQLite.
            sqliteUtil.writeDataToSQLite(params, "Record", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores latitude and longitude, for every GPS update because the minimum time and
     * distance are both zero. Without either location permission it returns before registering, so
     * coordinates then come only from the last known location. This overload delivers updates on
     * the calling thread's Looper.
     */
    private void listenForSpeed() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                try {
                    currentLatitude = location.getLatitude();
                    currentLongitude = location.getLongitude();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    }

    /**
     * Asks once for the cached location and runs the callback on the main thread. A null result
     * leaves the coordinates as they were, and whichever source writes last wins.
     */
    private void listenForLastKnownLocation() {
        Executor executor = new MainThreadExecutor();
        fusedLocationClient.getLastLocation().addOnSuccessListener(executor, location -> {

            if (location != null) {
                currentLatitude = location.getLatitude();
                currentLongitude = location.getLongitude();
            }
        });
    }

    /**
     * Each run schedules the next one, so the interval is read again from truckState every time.
     * The Handler is bound to the Looper of the first caller. Removing the pending runnable before
     * replacing it keeps a second call from starting a parallel loop.
     */
    private void scheduleGPSRecords() {
        if (gpsRecordsHandler == null) {
            gpsRecordsHandler = new Handler();
        } else {
            gpsRecordsHandler.removeCallbacks(gpsRecordsRunnable);
        }

        gpsRecordsRunnable = () -> {
            // Both guards must pass for a record to be built, and the loop keeps running either
            // way.
            if (routeId != null && activityPaused) {
                JSONArray gpsRecord = new JSONArray();
                gpsRecord.put(getBasicParams(0));

                if (validLatLon(gpsRecord)) {
                    sendNewRecord(gpsRecord, "", context.getResources().getString(R.string.gps_api_endpoint));
                }
            }

            scheduleGPSRecords();
        };

        try {
            // GPSInterval is in seconds. For example, "30" posts the next run after 30000 ms. If
            // the key or the TruckState row is missing, the exception stops the loop because
            // nothing is posted.
            gpsRecordsHandler.postDelayed(gpsRecordsRunnable, Integer.parseInt(truckState.getString("GPSInterval")) * 1000);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The checks compare the string forms, so a coordinate of exactly 0.0 on either axis fails:
     * latitude 0.0 with longitude 12.5 returns false. Any exception also returns false.
     */
    private boolean validLatLon(JSONArray gpsRecord) {
        boolean validLatLon = false;

        try {
            String latitude = ((JSONObject) gpsRecord.get(0)).get("Latitude").toString();
            String longitude = ((JSONObject) gpsRecord.get(0)).get("Longitude").toString();

            validLatLon = !latitude.equals("0.0") && !longitude.equals("0.0") && !longitude.equals("") && !latitude.equals("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return validLatLon;
    }

    /**
     * Only the pending run reschedules, so removing it stops the GPS loop until scheduleGPSRecords
     * is called again.
     */
    public void removeCallbacks() {
        if (gpsRecordsHandler != null) {
            gpsRecordsHandler.removeCallbacks(gpsRecordsRunnable);
        }
    }

    /**
     * Posts every task to the main Looper so that location callbacks write the coordinate fields
     * on the main thread.
     */
    public class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable r) {
            handler.post(r);
        }
    }
}
