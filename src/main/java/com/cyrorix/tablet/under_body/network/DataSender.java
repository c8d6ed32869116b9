/*
 * Uploads rows from the SQLite "Record" table to a scale API with Volley, then deletes the rows
 * the server acknowledges. A Handler timer aligned to the minute calls sendRecords. That starts an
 * AsyncTask which, for each of twelve endpoint strings, reads matching rows using a column list
 * built per endpoint, turns event photos into Base64 JPEG text and hands the rows on.
 * sendUnsentRecords splits them into runs of consecutive rows that share a DriverID.
 * unsentPostHelper posts each run ten rows at a time with that driver's bearer token, calling
 * itself again from the success callback until the run is used up. An attached SettingsActivity,
 * when present, gets its layouts switched back and a toast when a chain ends.
 */
package com.cyrorix.tablet.under_body.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.SettingsActivity;
import com.cyrorix.tablet.under_body.interfaces.VolleyCallback;
import com.cyrorix.tablet.under_body.utils.SQLiteUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSender {
    private Activity activity;

    /**
     * Filled from LicenseData in the constructor; it stays null if that table has no ScaleApiUrl
     * row and the public setter is never called.
     */
    private String scaleApiUrl;
    /**
     * Optional UI target for progress feedback; every use checks it for null, so uploads run the
     * same way without it.
     */
    private SettingsActivity settingsActivity;
    private SQLiteUtil sqliteUtil;

    private DataRequester dataRequester;
    private RequestQueue queue;
    /**
     * Kept across calls so scheduleSendUnsentRecords and removeCallbacks can cancel the pending
     * tick.
     */
    private Handler unsentRecordsHandler;
    private Runnable unsentRecordsRunnable;

    /**
     * activityId is passed only to SQLiteUtil. DataRequester shares this same SQLiteUtil, and the
     * URL is read last because setScaleApiUrl needs sqliteUtil to exist.
     */
    public DataSender(Activity activity, int activityId) {
        this.activity = activity;
        this.sqliteUtil = new SQLiteUtil(activity, activityId);

        this.dataRequester = new DataRequester(activity);
        dataRequester.setSQLiteHelper(sqliteUtil);

        queue = Volley.newRequestQueue(activity.getApplicationContext());

        setScaleApiUrl();
    }

    /**
     * Replaces whatever URL was read from LicenseData; later requests build their address from
     * this value.
     */
    public void setScaleApiUrl(String scaleApiUrl) {
        this.scaleApiUrl = scaleApiUrl;
    }

    public void setSettingsActivity(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    public boolean hasSettingsActivity() {
        return !(settingsActivity == null);
    }

    public void resetSettingsActivity() {
        settingsActivity = null;
    }

    /**
     * The request URL is scaleApiUrl, then the api_url string resource, then endPoint. The body is
     * the JSON array, and the reply is expected as a JSON array and passed straight to the
     * callback.
     */
    void postRecordsToServer(final JSONArray params, final String driverID, String endPoint, final VolleyCallback callback) {
        String requestUrl = scaleApiUrl + activity.getResources().getString(R.string.api_url) + endPoint;
        JsonArrayRequest postRequest = new JsonArrayRequest(Request.Method.POST, requestUrl, params,
        callback::onVolleySuccess, callback::onVolleyError) {
            // Volley calls this when it sends the request, so the token is read from SQLite for
            // driverID at that moment, not when the request is queued.
            @Override
            public Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<>();
        // add headers <key,value>
        String token = "bearer " + sqliteUtil.getAccessToken(driverID);
        params.put("Authorization", token);

        return params;
    }
};
        queue.add(postRequest);
    }

    /**
     * Groups by consecutive runs, not by driver overall. DriverIDs A, A, B, A give three posts:
     * [A, A], [B], [A]. Each object loses its DriverID key before it is added, so the posted
     * records lack it and the objects in unsentRecords are changed in place.
     */
    private void sendUnsentRecords(JSONArray unsentRecords, String unsentRecordsEndpoint) {
        try {
            if (unsentRecords.length() > 0) {
                JSONArray singleDriversRecords = new JSONArray();
                // A record without DriverID throws JSONException here or in the loop, which the
                // catch below takes, so the rest of this endpoint's records wait for the next run.
                String currentDriverID = ((JSONObject) unsentRecords.get(0)).get("DriverID").toString();

                for (int i = 0; i < unsentRecords.length(); i++) {
                    String tempDriverID = ((JSONObject) unsentRecords.get(i)).get("DriverID").toString();
                    if (!tempDriverID.equals(currentDriverID)) {
                        unsentPostHelper(singleDriversRecords, currentDriverID, unsentRecordsEndpoint);
                        singleDriversRecords = new JSONArray();
                        currentDriverID = tempDriverID;
                    }
                    ((JSONObject) unsentRecords.get(i)).remove("DriverID");
                    singleDriversRecords.put(unsentRecords.get(i));

                    // The loop flushes only when the driver changes, so the last run is sent here.
                    // With a single record, i = 0 both fills and flushes it.
                    if (i == unsentRecords.length() - 1) {
                        unsentPostHelper(singleDriversRecords, currentDriverID, unsentRecordsEndpoint);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the first ten records of the run at most and continues from the callbacks. When the
     * run is empty, it ends the chain in the else branch instead.
     */
    private void unsentPostHelper(final JSONArray singleDriversRecords, final String driverID, final String unsentRecordsEndpoint) {
        try {
            JSONArray tempDriverRecords = new JSONArray();

            // For a run of 23 records, the first call posts indexes 0 to 9. If the server returns
            // ten ids, 13 remain, then 3, then the empty call ends the chain.
            for (int i = 0; i < 10; i++) {
                if (i <= singleDriversRecords.length() - 1) {
                    tempDriverRecords.put(singleDriversRecords.get(i));
                }
            }

            if (tempDriverRecords.length() > 0) {
                postRecordsToServer(tempDriverRecords, driverID, unsentRecordsEndpoint, new VolleyCallback() {
                    @Override
                    public void onVolleySuccess(JSONArray result) {
                        // An empty reply array ends the chain silently: no rows are deleted and no
                        // further chunk is sent.
                        if (result.length() > 0) {
                            try {
                                String unsentRecordsKey = activity.getResources().getString(R.string.api_records_key);
                                // Expected reply: the first element is an object whose key, named
                                // by the api_records_key resource, holds an array of objects, each
                                // with a DateTime.
                                JSONArray unsentRecordDataIds = (JSONArray) ((JSONObject) result.get(0)).get(unsentRecordsKey);

                                List<String> idsSent = new ArrayList<>();
                                for (int j = 0; j < unsentRecordDataIds.length(); j++) {
                                    JSONObject idSentObject = (JSONObject) unsentRecordDataIds.get(j);
                                    idsSent.add(idSentObject.get("DateTime").toString());

                                    // One record is dropped from the head of the run per returned
                                    // id, so the next call starts past as many records as the
                                    // server listed.
                                    singleDriversRecords.remove(0);
                                }
                                // Local rows are deleted by matching their DateTime values with
                                // the ones the server returned.
                                sqliteUtil.removeSqliteRows("Record", "DateTime", idsSent);

                                unsentPostHelper(singleDriversRecords, driverID, unsentRecordsEndpoint);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onVolleyError(VolleyError error) {
                        // Marks whether the duplicate-key path was taken, so the token-refresh and
                        // failure UI below run only for other errors.
                        boolean triedRemovingRecords = false;

                        try {
                            if (error.networkResponse != null) {
                                String errorMsg = new String(error.networkResponse.data, StandardCharsets.UTF_8);

                                // A primary key violation is read as the whole chunk already being
                                // stored. All ten records or fewer are deleted locally and dropped
                                // from the run, and sending goes on with the rest.
                                if (errorMsg.contains("Violation of PRIMARY KEY constraint")) {
                                    triedRemovingRecords = true;

                                    JSONArray newSingleDriversRecords = removeRecordsFromSQLite(tempDriverRecords, singleDriversRecords);

                                    unsentPostHelper(newSingleDriversRecords, driverID, unsentRecordsEndpoint);
                                }
                            }

                            if (!triedRemovingRecords) {
                                // The chain stops here. The records stay in SQLite and are picked
                                // up again by a later scheduled run.
                                dataRequester.getNewAccessToken(driverID, false);
                                if (settingsActivity != null) {
                                    // The null check confirms the records layout is in the
                                    // activity's current content view before the two layouts are
                                    // swapped back.
                                    if (settingsActivity.findViewById(R.id.records_main_layout) != null) {
                                        settingsActivity.findViewById(R.id.records_main_layout).setVisibility(View.VISIBLE);
                                        settingsActivity.findViewById(R.id.sending_records_layout).setVisibility(View.INVISIBLE);
                                        Toast.makeText(settingsActivity, "Could Not Send Records", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                if (settingsActivity != null) {
                    if (settingsActivity.findViewById(R.id.records_main_layout) != null) {
                        // The success toast shows only when the whole Record table is empty, so
                        // finishing one driver's run shows nothing while other rows remain.
                        if (sqliteUtil.getRowsCount("Record") == 0) {
                            settingsActivity.findViewById(R.id.records_main_layout).setVisibility(View.VISIBLE);
                            settingsActivity.findViewById(R.id.sending_records_layout).setVisibility(View.INVISIBLE);
                            Toast.makeText(settingsActivity, "Records Sent Successfully", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels only the pending timer tick; a task or requests already started keep running.
     */
    public void removeCallbacks() {
        if (unsentRecordsHandler != null) {
            unsentRecordsHandler.removeCallbacks(unsentRecordsRunnable);
        }
    }

    /**
     * Any earlier pending tick is removed first, so repeated calls leave one timer. new Handler()
     * binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    public void scheduleSendUnsentRecords() {
        if (unsentRecordsHandler == null) {
            unsentRecordsHandler = new Handler();
        } else {
            unsentRecordsHandler.removeCallbacks(unsentRecordsRunnable);
        }
        // The runnable schedules the next tick before sending, so the timer keeps going whatever
        // this run does.
        unsentRecordsRunnable = () -> {
            scheduleSendUnsentRecords();
            sendRecords();
        };

        // Waits until the next whole minute. At second 45 the delay is 15000 ms, and at second 0
        // it is a full 60000 ms. Milliseconds within the current second are not subtracted, so
        // ticks land within the first second of a minute.
        int milliSeconds = 60000 - Calendar.getInstance().get(Calendar.SECOND) * 1000;
        unsentRecordsHandler.postDelayed(unsentRecordsRunnable, milliSeconds);
    }

    public void sendRecords() {
        // AsyncTask must be created and started on the UI thread, hence runOnUiThread. Each call
        // starts a new task.
        activity.runOnUiThread(() -> new sendUnsentRecordsAsyncTask().execute());
    }

    @SuppressLint("StaticFieldLeak")
    private class sendUnsentRecordsAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... values) {
            try {
                // The array order sets the upload order: loads first, depart last.
                String [] apiEndpoints = new String[]{activity.getResources().getString(R.string.loads_api_endpoint),
                        activity.getResources().getString(R.string.gps_api_endpoint),
                        activity.getResources().getString(R.string.events_api_endpoint),
                        activity.getResources().getString(R.string.assets_api_endpoint),
                        activity.getResources().getString(R.string.missed_loads_api_endpoint),
                        activity.getResources().getString(R.string.learn_location_api_endpoint),
                        activity.getResources().getString(R.string.meter_power_api_endpoint),
                        activity.getResources().getString(R.string.zero_api_endpoint),
                        activity.getResources().getString(R.string.landfill_api_endpoint),
                        activity.getResources().getString(R.string.confirm_pickup_endpoint),
                        activity.getResources().getString(R.string.arrive_endpoint),
                        activity.getResources().getString(R.string.depart_endpoint)};

                for (String endPoint : apiEndpoints) {
                    // A failure, such as an event photo that cannot be loaded, skips only this
                    // endpoint's records for this run; the other endpoints are still sent.
                    try {
                    // Only the columns returned for this endpoint are read, so records carry just
                    // the fields that endpoint uses.
                    List<String> relevantRows = getRecordParams(endPoint);

                    // Copies the column list into the array form that readValuesFromSQLite takes.
                    String[] relevantRowsArr = new String[relevantRows.size()];
                    for (int j = 0; j < relevantRowsArr.length; j++) {
                        relevantRowsArr[j] = relevantRows.get(j);
                    }

                    // The endpoint string is used as the LIKE pattern as it stands, with no
                    // wildcards added.
                    JSONArray unsentRecords = sqliteUtil.readValuesFromSQLite("Record", relevantRowsArr,
                            "ApiEndpoint LIKE ? ", new String[]{endPoint}, activity);

                    if (unsentRecords.length() > 0) {
                        // Only event records carry photos. A non-empty URIs value becomes an Album
                        // of encoded photos. Otherwise a non-empty Image path becomes one encoded
                        // photo, and the other photo key is removed in both cases.
                        if (endPoint.equals(activity.getResources().getString(R.string.events_api_endpoint))) {
                            for (int k = 0; k < unsentRecords.length(); k++) {
                                if (((JSONObject) unsentRecords.get(k)).has("URIs")) {
                                    if (!((JSONObject) unsentRecords.get(k)).get("URIs").equals("")) {
                                        JSONArray album = getAlbumFromURIs(((JSONObject) unsentRecords.get(k)).get("URIs").toString());
                                        ((JSONObject) unsentRecords.get(k)).put("Album", album);
                                        ((JSONObject) unsentRecords.get(k)).remove("URIs");
                                        ((JSONObject) unsentRecords.get(k)).remove("Image");
                                    }
                                } else if (((JSONObject) unsentRecords.get(k)).has("Image")) {
                                    // This branch is an else-if, so a record whose URIs key is
                                    // present but empty keeps its Image value unchanged.
                                    if (!((JSONObject) unsentRecords.get(k)).get("Image").equals("")) {
                                        String photoPath = ((JSONObject) unsentRecords.get(k)).get("Image").toString();
                                        Bitmap photo = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.fromFile(new File(photoPath)));
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        // JPEG at quality 50 keeps the payload smaller than full
                                        // quality.
                                        photo.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                                        String encodedPhoto = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                                        ((JSONObject) unsentRecords.get(k)).put("Image", encodedPhoto);

                                        ((JSONObject) unsentRecords.get(k)).remove("URIs");
                                        ((JSONObject) unsentRecords.get(k)).remove("Album");
                                    }
                                }
                            }
                        }
                        // Called only after every event record has been converted, since
                        // sendUnsentRecords strips DriverID and posts right away.
                        sendUnsentRecords(unsentRecords, endPoint);
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Deletes every record of the failed chunk by DateTime and drops the same number from the head
     * of the run, then returns that same, now shorter, array. If an exception occurs partway, the
     * head removals already made stand and no rows are deleted.
     */
    private JSONArray removeRecordsFromSQLite(JSONArray tempDriverRecords, JSONArray singleDriversRecords) {
        try {
            List<String> idsSent = new ArrayList<>();
            for (int j = 0; j < tempDriverRecords.length(); j++) {
                JSONObject idSentObject = (JSONObject) tempDriverRecords.get(j);
                idsSent.add(idSentObject.get("DateTime").toString());

                singleDriversRecords.remove(0);
            }
            sqliteUtil.removeSqliteRows("Record", "DateTime", idsSent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return singleDriversRecords;
    }

    /**
     * Five shared columns plus endpoint-specific ones. Landfill gets EmptyWeight, NetVehicleWeight
     * and GrossWeight, eight in all. Endpoints matched by none of the checks, such as gps, get
     * only the five.
     */
    private List<String> getRecordParams(String apiEndPoint) {
        List<String> relevantRows = new ArrayList<>();
        relevantRows.add("DriverID");
        relevantRows.add("DateTime");
        relevantRows.add("Latitude");
        relevantRows.add("Longitude");
        relevantRows.add("MeterSerialNumber");

        if (apiEndPoint.equals(activity.getResources().getString(R.string.loads_api_endpoint))) {
            relevantRows.add("LoadWeight");
            relevantRows.add("ContainerWeight");
            relevantRows.add("Extra1");
            relevantRows.add("Extra2");
            relevantRows.add("Extra3");
            relevantRows.add("Extra4");
        }

        if (apiEndPoint.equals(activity.getResources().getString(R.string.events_api_endpoint))) {
            relevantRows.add("ProblemId");
            relevantRows.add("Image");
            relevantRows.add("Caption");
            relevantRows.add("Album");
            relevantRows.add("URIs");
        }

        if (apiEndPoint.equals(activity.getResources().getString(R.string.assets_api_endpoint))) {
            relevantRows.add("Pickup");
            relevantRows.add("AssetId");
        }

        if (apiEndPoint.equals(activity.getResources().getString(R.string.meter_power_api_endpoint))) {
            relevantRows.add("Power");
        }

        if (apiEndPoint.equals(activity.getResources().getString(R.string.landfill_api_endpoint))) {
            relevantRows.add("EmptyWeight");
        }

        // CyrorixAccount is read for loads, events, assets and learn-location only.
        if (apiEndPoint.equals(activity.getResources().getString(R.string.loads_api_endpoint)) || apiEndPoint.equals(activity.getResources().getString(R.string.events_api_endpoint)) || apiEndPoint.equals(activity.getResources().getString(R.string.assets_api_endpoint)) || apiEndPoint.equals(activity.getResources().getString(R.string.learn_location_api_endpoint))) {
            relevantRows.add("CyrorixAccount");
        }

        if (apiEndPoint.equals(activity.getResources().getString(R.string.loads_api_endpoint)) || apiEndPoint.equals(activity.getResources().getString(R.string.zero_api_endpoint)) || apiEndPoint.equals(activity.getResources().getString(R.string.landfill_api_endpoint)) || apiEndPoint.equals(activity.getResources().getString(R.string.missed_loads_api_endpoint))) {
            relevantRows.add("NetVehicleWeight");
        }

        if (apiEndPoint.equals(activity.getResources().getString(R.string.landfill_api_endpoint)) || apiEndPoint.equals(activity.getResources().getString(R.string.missed_loads_api_endpoint))) {
            relevantRows.add("GrossWeight");
        }

        return relevantRows;
    }

    /**
     * uris is parsed as a JSON array of objects with Image (a file path) and Caption. The catch
     * sits outside the loop, so a failing photo stops the loop and the album built so far is
     * returned.
     */
    private JSONArray getAlbumFromURIs(String uris) {
        JSONArray album = new JSONArray();

        try {
            JSONArray pictureFiles = new JSONArray(uris);

            for (int i = 0; i < pictureFiles.length(); i++) {
                String photoPath = ((JSONObject) pictureFiles.get(i)).get("Image").toString();
                // The path is turned into a MediaStore content URI before the bitmap is loaded
                // through the content resolver.
                Uri uri = getImageContentUri(activity.getApplicationContext(), new File(photoPath));
                String caption = ((JSONObject) pictureFiles.get(i)).get("Caption").toString();

                Bitmap photo = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                JSONObject album2Obj = new JSONObject();
                String encodedPhoto = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                album2Obj.put("Image", encodedPhoto);
                album2Obj.put("Caption", caption);

                album.put(album2Obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return album;
    }

    @SuppressLint("Range")
    private static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[] { MediaStore.Images.Media._ID },
        MediaStore.Images.Media.DATA + "=? ",
        new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    private void setScaleApiUrl() {
        // Only the first ScaleApiUrl value is used. With no rows, scaleApiUrl keeps its current
        // value.
        List licenseDataResults = sqliteUtil.readSingleColumnFromSQLite("LicenseData", "ScaleApiUrl");

        if (licenseDataResults.size() > 0) {
            scaleApiUrl = licenseDataResults.get(0).toString();
        }
    }
}
