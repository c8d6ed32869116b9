/*
 * Fetches data from a scale API with Volley and stores the results in SQLite through SQLiteUtil.
 * The base URL is read from the LicenseData table when setSQLiteHelper runs, or set through
 * setScaleApiUrl, and each endpoint path comes from a string resource. Login and token refresh
 * post form-encoded password or refresh_token grants. Data requests send a bearer token read from
 * SQLite for the current driverID. Change sets are written table by table, truck lists go to the
 * Trucks table, and errors go to MainActivity or LandingActivity depending on
 * sqliteUtil.activityId. The base URL must be set before any request, and the download methods
 * also read sqliteUtil directly.
 */
package com.cyrorix.tablet.under_body.network;

import android.app.Activity;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.LandingActivity;
import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.interfaces.VolleyCallback;
import com.cyrorix.tablet.under_body.utils.DialogUtil;
import com.cyrorix.tablet.under_body.utils.SQLiteUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataRequester {
    private Activity activity;
    private RequestQueue queue;
    private SQLiteUtil sqliteUtil;
    /**
     * First LicenseData row, cached by downloadAllData and getAllTrucks and written back by
     * updateLatestVersion.
     */
    private JSONObject currentLicenseData;
    private DialogUtil dialogUtil;
    private String scaleApiUrl;
    /**
     * Selects which Driver row's access token goes into the Authorization header of data requests.
     */
    private String driverID;

    public DataRequester(Activity activity) {
        this.activity = activity;
        // Every request made by this instance goes through this one queue, built from the
        // application context.
        queue = Volley.newRequestQueue(activity.getApplicationContext());
    }

    public void setSQLiteHelper(SQLiteUtil sqliteUtil) {
        this.sqliteUtil = sqliteUtil;
        // Reading the URL here overrides an earlier setScaleApiUrl(String) value, but only if
        // LicenseData has a row.
        setScaleApiUrl();
    }

    public void setDialogUtil(DialogUtil dialogUtil) {
        this.dialogUtil = dialogUtil;
    }

    public void setDriverID(String driverID) {
        this.driverID = driverID;
    }

    public void setScaleApiUrl(String scaleApiUrl) {
        this.scaleApiUrl = scaleApiUrl;
    }

    /**
     * Hashes the bytes of the text in the platform default charset and returns the digest in
     * Base64; Base64.DEFAULT ends the output with a newline, so the 32-byte digest gives 44
     * characters followed by a newline.
     */
    public String SHA256(String text) throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(text.getBytes());

        return Base64.encodeToString(md.digest(), Base64.DEFAULT);
    }

    public void writeLoginDataToSQLite(JSONObject loginData, String driverID) {
        try{
            // A non-empty driverID updates the matching Driver row. An empty one inserts loginData
            // as a new row through a one-element array. A null driverID throws here and is caught
            // and printed like any SQLite failure.
            if(!driverID.equals("")) {
                sqliteUtil.updateSqliteRow(loginData, "Driver", "_id", driverID);
            }
            else {
                JSONArray loginDataForSQLite = new JSONArray();
                loginDataForSQLite.put(loginData);
                sqliteUtil.writeDataToSQLite(loginDataForSQLite, "Driver", false);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void logIn(final VolleyCallback callback, final String userName,
                      final String password, final String organization, final String location){
        // The login posts to the same auth endpoint as getNewAccessToken, differing only in grant
        // type and parameters.
        String url = scaleApiUrl + activity.getResources().getString(R.string.auth_url);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        // A response that is not valid JSON is printed and the callback is not
                        // called. Otherwise the callback receives the parsed object as a
                        // one-element array.
                        JSONObject authData = new JSONObject(response);
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        String currentTime = sdf.format(calendar.getTime());
                        JSONArray authDataForSQLite = new JSONArray();
                        authDataForSQLite.put(authData);
                        callback.onVolleySuccess(authDataForSQLite);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, callback::onVolleyError) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("grant_type","password");
                params.put("username", userName);
                params.put("password", password);
                params.put("location", location);
                params.put("organization", organization);
                params.put("client_id",  activity.getResources().getString(R.string.android_client_id));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        queue.add(request);
    }

    public void downloadAllData(String versionNumber, String meterSerialNumber){
        try {
            // The cached license row is refreshed before each download, so updateLatestVersion
            // writes the latest stored row back.
            JSONArray currentLicenseDataArray = sqliteUtil.getDataFromSQLiteTable("LicenseData", false);
            if(currentLicenseDataArray.length() > 0){
                currentLicenseData = (JSONObject) currentLicenseDataArray.get(0);
            }
            getDataFromServer(new VolleyCallback() {
                @Override
                public void onVolleySuccess(JSONArray result) {
                    try {
                        if(result.length() > 0) {
                            // The response maps table names to arrays of rows, and each array is
                            // written into the table of the same name. For example,
                            // {"Driver":[{...}]} writes one row into Driver.
                            JSONObject allChanges = (JSONObject) result.get(0);
                            Iterator<String> iterator = allChanges.keys();
                            while (iterator.hasNext()) {
                                String table = iterator.next();
                                // A value that is not an array throws here, and the outer catch
                                // then skips every table after it in iteration order.
                                JSONArray changes = (JSONArray) allChanges.get(table);
                                sqliteUtil.writeDataToSQLite(changes, table, false);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onVolleyError(VolleyError error) {
                    // An error is shown only when MainActivity is current and a sync is in
                    // progress. The flag is cleared and the loading dialog dismissed first, so the
                    // same sync is not reported twice. On any other screen the error is ignored.
                    if(sqliteUtil.activityId == MainActivity.MAIN_ACTIVITY_ID){
                        if(((MainActivity) activity).syncingData){
                            ((MainActivity) activity).syncingData = false;
                            ((MainActivity) activity).loadingDialog.dismiss();
                            ((MainActivity) activity).dialogUtil.showAlert("Error, Could Not Sync Data", "OK", (int) activity.getResources().getDimension(R.dimen.alert_title_font_size), null, false);
                        }
                    }
                }
            }, activity.getResources().getString(R.string.api_changes_url), versionNumber, meterSerialNumber);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateLatestVersion( JSONObject allChanges, String table){
        try {
            JSONArray newLicenseData = new JSONArray();
            newLicenseData.put(currentLicenseData);
            sqliteUtil.writeDataToSQLite(newLicenseData, "LicenseData", true);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void getDataFromServer(VolleyCallback callback, String endpoint, String versionNumber, String meterSerialNumber){
        String url =  scaleApiUrl + endpoint;
        // With version "3" and serial "A1" the query becomes ?version=3&meterSerialNumber=A1. With
        // only the serial it becomes ?meterSerialNumber=A1, because the separator depends on
        // whether a version was added.
        if(!versionNumber.equals("")){
            url += "?version=" + versionNumber;
        }
        if(!meterSerialNumber.equals("")){
            url += (versionNumber.equals("") ? "?" : "&") + "meterSerialNumber=" + meterSerialNumber;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    // The single response object is wrapped in an array to fit VolleyCallback's
                    // signature.
                    JSONArray responseArray = new JSONArray();
                    responseArray.put(response);
                    callback.onVolleySuccess(responseArray);
                }, callback::onVolleyError){
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> headers = new HashMap<>();
                if(sqliteUtil != null){
                    // The token is read from SQLite each time headers are built, so the retry uses
                    // any token refreshed in the meantime.
                    headers.put("Authorization", "bearer " + sqliteUtil.getAccessToken(driverID));
                }
                return headers;
            }
        };
        // Volley's DefaultRetryPolicy grows the timeout by timeout × multiplier, so with one retry
        // and a multiplier of 1 the second attempt waits 30000 + 30000 = 60000 ms.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                1);
        request.setRetryPolicy(policy);
        queue.add(request);
    }

    private JSONObject getGeoFenceAccount(){
        JSONObject geoFenceAccount = new JSONObject();
        try {
            geoFenceAccount.put("Id", 6291455);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return geoFenceAccount;
    }
    public void getNewAccessToken(String driverID, boolean scanForMeters) {
        // The refresh token is read once, when the request is built, from the Driver row with this
        // _id.
        String refreshToken = getRefreshToken(driverID);
        String url =  scaleApiUrl + activity.getResources().getString(R.string.auth_url);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject tokenData = new JSONObject(response);
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        String currentTime = sdf.format(calendar.getTime());
                        // The new tokens replace the driver's stored ones, as after a login.
                        writeLoginDataToSQLite(tokenData, driverID);
                        // When scanForMeters is true, the scan runs after either success or
                        // failure, so a failed refresh still goes on to scanning. The cast
                        // requires that the activity is a LandingActivity in that case.
                        if(scanForMeters){
                            ((LandingActivity) activity).scanForMeters();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                },
                error -> {
                    if(scanForMeters){
                        ((LandingActivity) activity).scanForMeters();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("refresh_token", refreshToken);
                params.put("client_id",  activity.getResources().getString(R.string.android_client_id));
                params.put("grant_type", "refresh_token");

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                1);
        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }

    private String getRefreshToken(String driverID){
        JSONArray rows = sqliteUtil.readValuesFromSQLite("Driver", new String[]{"refresh_token"}, "_id = ?", new String[]{driverID}, activity);
        // This returns an empty string when no Driver row has this _id, and also when the column
        // is absent from the row, since optString then yields "".
        return rows.length() > 0 ? rows.optJSONObject(0).optString("refresh_token") : "";
    }

    private void setScaleApiUrl(){
        List licenseData = sqliteUtil.readSingleColumnFromSQLite("LicenseData", "ScaleApiUrl");
        // Only the first ScaleApiUrl value is used. An empty table leaves scaleApiUrl unchanged.
        if(licenseData.size() > 0) {
            scaleApiUrl = licenseData.get(0).toString();
        }
    }

    public void getAllTrucks() {
        try {
            JSONArray currentLicenseDataArray = sqliteUtil.getDataFromSQLiteTable("LicenseData", false);
            if(currentLicenseDataArray.length() > 0){
                currentLicenseData = (JSONObject) currentLicenseDataArray.get(0);
            }
            getTruckDataFromServer(new VolleyCallback() {
                @Override
                public void onVolleySuccess(JSONArray result) {
                    try {
                        // An empty truck list writes nothing. Otherwise the whole array goes to
                        // Trucks with true as the third argument, as in the LicenseData write,
                        // while change sets pass false.
                        if(result.length() > 0) {
                            sqliteUtil.writeDataToSQLite(result, "Trucks", true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onVolleyError(VolleyError error) {
                    // Truck download errors are reported only to LandingActivity and are dropped
                    // on other screens.
                    if(sqliteUtil.activityId == LandingActivity.LANDING_ACTIVITY_ID) {
                        ((LandingActivity) activity).downloadDataError();
                    }
                }
            });

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void getTruckDataFromServer(VolleyCallback callback){
        String url =  scaleApiUrl + activity.getResources().getString(R.string.api_trucks_url);
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                callback::onVolleySuccess, callback::onVolleyError){
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> headers = new HashMap<>();
                if(sqliteUtil != null){
                    headers.put("Authorization", "bearer " + sqliteUtil.getAccessToken(driverID));
                }
                return headers;
            }
        };

        // This uses the same policy as getDataFromServer: a 30 s first attempt and a single 60 s
        // retry.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                1);
        request.setRetryPolicy(policy);
        queue.add(request);
    }
}
