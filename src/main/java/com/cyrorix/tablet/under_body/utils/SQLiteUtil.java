/*
 * Stores JSON downloaded by the app in SQLite tables through a static SQLiteDatabase opened by
 * DBHelper, and reads it back. writeDataToSQLite hands a JSONArray to WriteToTableAsyncTask. That
 * task can drop and recreate the table, copies only the keys that match existing columns, and
 * inserts each row with replace-on-conflict. Then, on the UI thread, it starts the next step in
 * the landing or main activity, chosen by the table name and activityId. Most other methods query
 * through the shared handle and return JSON arrays, lists or counts, printing exceptions and
 * returning empty or partial results on failure. Because db is static, each new instance swaps the
 * handle for all the others.
 */
package com.cyrorix.tablet.under_body.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.view.View;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.LandingActivity;
import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.models.DBHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteUtil {

    /**
     * Shared by every instance and replaced by each constructor.
     */
    private static SQLiteDatabase db;
    private Activity activity;
    private double geoRouteRadius;
    private String routeId;
    public int activityId;

    public SQLiteUtil(Activity activity, int activityId) {
        this.activity = activity;
        DBHelper mDbHelper = new DBHelper(activity.getApplicationContext());
        // updateSqliteRow, removeSqliteRows and the drop and reset methods also write through this
        // handle.
        db = mDbHelper.getReadableDatabase();
        this.activityId = activityId;
    }
    /**
     * Returns before any data is written. Work that depends on the data happens in the task's
     * onPostExecute.
     */
    public void writeDataToSQLite(JSONArray json, String table, boolean resetTable) {
        WriteToTableAsyncTask writeToTableAsyncTask = new WriteToTableAsyncTask(json, table, resetTable);
        writeToTableAsyncTask.execute();
    }
    @SuppressLint("StaticFieldLeak")
    private class WriteToTableAsyncTask extends AsyncTask<Void, Void, Void>{
        JSONArray json;
        String table;
        boolean resetTable, routeStopsChanged;
        String userName;
        String password;
        String versionNumber;

        WriteToTableAsyncTask(JSONArray json, String table, boolean resetTable) {
            this.json = json;
            this.table = table;
            this.resetTable = resetTable;
        }
        @Override
        protected void onPreExecute() {

        }
        protected Void doInBackground(Void... args) {
            try {
                DBHelper mDbHelper = new DBHelper(activity);
                // Opens a separate writable handle from a new helper for this task.
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                if (resetTable) {
                    // The drop uses the shared static handle, while DBHelper.onCreate runs on this
                    // local one, and both happen before the column list is read below.
                    dropSQLiteTable(table);
                    mDbHelper.onCreate(db);
                }
                int rows = json.length();
                // Queries only to learn the table's column names, then closes the cursor at once.
                Cursor dbCursor = db.query(table, null, null, null, null, null, null);
                String[] columnNamesArr = dbCursor.getColumnNames();
                dbCursor.close();
                List<String> columnNames = new ArrayList<>();
                Collections.addAll(columnNames, columnNamesArr);
                for (int i = 0; i < rows; i++) {
                    JSONObject current = (JSONObject) json.get(i);
                    ContentValues values = new ContentValues();
                    Iterator<String> keys = current.keys();
                    while (keys.hasNext()) {
                        Object key = keys.next();
                        // Every value is stored as text, including numbers and booleans.
                        String value = (String) current.getString((String) key);
                        // Drops keys that are not columns of the table. "Id" is always kept, so
                        // the Trucks branch can move it to _id.
                        if (columnNames.contains(key) || key.equals("Id")) {
                            values.put((String) key, value);
                        }
                    }
                    // For Trucks, the JSON Id becomes the _id key. A row without Id uses its index
                    // instead, so the third row gets _id 2.
                    if (table.equals("Trucks")) {
                        if (values.containsKey("Id")) {
                            String id = values.get("Id").toString();
                            values.remove("Id");
                            values.put("_id", id);
                        } else {
                            values.put("_id", i);
                        }
                    } else if (table.equals("Driver")) {
                        // Keeps the credentials of the last Driver row for the getDriverID lookup
                        // in onPostExecute. A row missing either key throws, and the outer catch
                        // ends the whole loop.
                        userName = values.get("Username").toString();
                        password = values.get("Password").toString();
                    }
                    // A row whose key is already present replaces the old row instead of failing.
                    db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        /**
         * The casts require the activity that the activityId names.
         */
        protected void onPostExecute(Void result) {
            try {
                // For Driver on the landing screen, this resolves the driver id from the saved
                // credentials, loads Trucks, marks a truck download as pending, and asks for all
                // trucks.
                if (table.equals("Driver")
                        && activityId == LandingActivity.LANDING_ACTIVITY_ID) {
                    ((LandingActivity)activity).driverID =
                            getDriverID(userName, password);
                    ((LandingActivity)activity).currentMeterData = getDataFromSQLiteTable("Trucks", false);
                    ((LandingActivity)activity).dataRequester.setDriverID(((LandingActivity)activity).driverID);
                    ((LandingActivity)activity).downloadingTrucksFromScaleApi = true;
                    ((LandingActivity)activity).dataRequester.getAllTrucks();
                } else if (table.equals("TempMeterData")
                        && activityId == LandingActivity.LANDING_ACTIVITY_ID) {
                    // Skips refreshing the list while a new-license click is being handled.
                    if (!((LandingActivity)activity).clickedNewLicense){
                        ((LandingActivity)activity).listAdapterHelper.updateMeterList();
                    }
                } else if (table.equals("Trucks")
                        && activityId == LandingActivity.LANDING_ACTIVITY_ID) {
                    // Takes the first DataCollection value. If LicenseData is empty, get(0)
                    // throws, the outer catch prints it, and nothing further happens.
                    String collectionListString = (String) ((LandingActivity)activity).sqliteUtil.
                            readSingleColumnFromSQLite("LicenseData", "DataCollection").get(0);
                    boolean dataCollection = collectionListString.equals("true");
                    activity.findViewById(R.id.license).setVisibility(View.INVISIBLE);
                    // Shows login only when data collection is on and no truck download is
                    // pending. Otherwise it resets the license flag and scans for meters.
                    if(dataCollection && !((LandingActivity)activity).downloadingTrucksFromScaleApi){
                        activity.findViewById(R.id.login).setVisibility(View.VISIBLE);
                    }else{
                        ((LandingActivity)activity).clickedNewLicense = false;
                        ((LandingActivity)activity).scanForMeters();
                    }
                }else if (table.equals("LicenseData")
                    && activityId == MainActivity.MAIN_ACTIVITY_ID) {
                    ((MainActivity)activity).versionNumber = versionNumber;
                } else if (table.equals("TruckState")
                    && activityId == MainActivity.MAIN_ACTIVITY_ID) {
                    ((MainActivity)activity).initTruckState();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * The context is only null-checked, and a null context returns an empty array. Each row
     * becomes a JSONObject of the requested columns, read as strings.
     */
    public JSONArray readValuesFromSQLite(String table, String[] colNames, String selection,
                                          String[] arguments, Context context){
        JSONArray json = new JSONArray();
        if(context != null){
            try {
                String[] columns = colNames;
                Cursor cursor = db.query(table, columns, selection, arguments, null, null, null);
                while (cursor.moveToNext()) {
                    JSONObject values = new JSONObject();
                    for (String key : colNames) {
                        String value = cursor.getString(cursor.getColumnIndexOrThrow(key));
                        values.put(key, value);
                    }
                    json.put(values);
                }
                cursor.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return json;
    }
    /**
     * Table and column are concatenated into the SQL, so they must be plain identifiers. On error
     * the list holds whatever was read before the failure.
     */
    public List readSingleColumnFromSQLite(String table, String column){
        List<String> names = new ArrayList<>();
        try {
            String query = "SELECT "+ column +" FROM " + table;
            Cursor cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow(column));
                names.add(name);
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return names;
    }
    /**
     * IF EXISTS makes a missing table a no-op instead of an error.
     */
    public void dropSQLiteTable(String table){
        try{
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void createSQLiteTablesIfNotExist() {
        try{
            DBHelper mDbHelper = new DBHelper(activity);
            mDbHelper.onCreate(db);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same as dropSQLiteTable followed by createSQLiteTablesIfNotExist, but both run on the shared
     * handle.
     */
    public void resetSQLiteTable(String table){
        try {
            DBHelper mDbHelper = new DBHelper(activity);
            db.execSQL("DROP TABLE IF EXISTS " + table);
            mDbHelper.onCreate(db);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds one "key = ?" per JSON key and binds each value as its String.valueOf. For example,
     * {"A":1,"B":"x"} with idColumn _id and id 5 runs "UPDATE T SET A = ?, B = ? WHERE _id = ?"
     * with ["1","x","5"]. A JSON null is bound as the text "null". An empty object leaves the SET
     * clause empty, and the resulting error is caught and printed.
     */
    public void updateSqliteRow(JSONObject newRow, String table, String idColumn, String id){
        try {
            StringBuilder setClause = new StringBuilder(" SET ");
            // Values are bound as arguments rather than spliced into the statement.
            List<Object> bindArgs = new ArrayList<>();
            Iterator<String> iterator = newRow.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = newRow.get(key);

                setClause.append(key).append(" = ?");
                bindArgs.add(String.valueOf(value));
                if (iterator.hasNext()) {
                    setClause.append(", ");
                }
            }
            String SQL = "UPDATE " + table + setClause + " WHERE " + idColumn + " = ?";
            bindArgs.add(id);
            db.execSQL(SQL, bindArgs.toArray());
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Emits one placeholder per id, so three ids give "in (?, ?, ?)", with the ids bound in order.
     */
    public void removeSqliteRows(String table, String idColumn, List<String> ids){
        try {
            StringBuilder SQL = new StringBuilder("DELETE FROM " + table + " WHERE " + idColumn +
                    " in (");
            for (int i = 0; i < ids.size(); i ++){
                SQL.append("?");
                if (i < ids.size() - 1){
                    SQL.append(", ");
                }
            }
            SQL.append(")");
            db.execSQL(SQL.toString(), ids.toArray());
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Turns every row into a JSONObject of all its columns as strings, with SQL NULL as "". _id is
     * left out unless getID is set, and Record rows are sorted by DriverID. A "no such table"
     * error creates the tables and returns an empty array, while other SQLite errors also return
     * what was collected so far, without printing.
     */
    public JSONArray getDataFromSQLiteTable(String table, boolean getID){
        JSONArray resultSet = new JSONArray();
        String searchQuery = "SELECT * FROM "+table;
        if (table.equals("Record")){
            searchQuery += " ORDER BY DriverID ASC";
        }
        try {
            Cursor cursor = db.rawQuery(searchQuery, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int totalColumn = cursor.getColumnCount();
                JSONObject rowObject = new JSONObject();
                for (int i = 0; i < totalColumn; i++) {
                    if(cursor.getColumnName(i) != null) {
                        if (cursor.getColumnName(i).equals("_id") && !getID) {
                            continue;
                        }
                        try {
                            if(cursor.getString(i) != null) {
                                rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                            }
                            else {
                                rowObject.put(cursor.getColumnName(i), "");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            cursor.moveToNext();
                        }
                    }
                }
                resultSet.put(rowObject);
                cursor.moveToNext();
            }
            cursor.close();
        }catch(SQLiteException e){
            if(e.toString().contains("no such table")){
                createSQLiteTablesIfNotExist();
            }
        }
        return resultSet;
    }
    private Map<String, String[]> getCurrentRoutesData(){
        Map<String, String[]> routesData = new HashMap<>();
        return routesData;
    }
    /**
     * Scans every Driver row, and the last row whose _id equals driverID wins. It returns "" when
     * nothing matches, and a missing key stops the scan with the value found so far.
     */
    public String getAccessToken(String driverID){
        String accessToken = "";
        JSONArray drivers;
        try{
            drivers = getDataFromSQLiteTable("Driver", true);
            for(int i = 0; i < drivers.length(); i++){
                JSONObject driver = (JSONObject) drivers.get(i);
                if(driver.get("_id").equals(driverID)){
                    accessToken = driver.get("access_token").toString();
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return accessToken;
    }
    /**
     * The last row matching both username and password wins, and "" means no match. A row missing
     * a key ends the scan.
     */
    public String getDriverID(String userName, String password){
        String driverID = "";
        JSONArray drivers;
        try{
            drivers = getDataFromSQLiteTable("Driver", true);
            for(int i = 0; i < drivers.length(); i++){
                JSONObject driver = (JSONObject) drivers.get(i);
                if(driver.get("Username").equals(userName)&& driver.get("Password").equals(password)){
                    driverID = driver.get("_id").toString();
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return driverID;
    }
    /**
     * Returns 0 when the query fails, for example when the table does not exist.
     */
    public int getRowsCount(String table){
        int count = 0;
        try {
            String SQL = "SELECT COUNT(*) FROM "+table;
            Cursor cursor = db.rawQuery(SQL, null);
            if (cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
    /**
     * Returns a fixed account number regardless of the given rfid tag.
     */
    public int getAccountNumberForRFID(String rfidTag) throws JSONException {
        return 6291455;
    }
}
