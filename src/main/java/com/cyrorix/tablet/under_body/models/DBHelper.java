/*
 * Defines the SQLite schema for seven tables and hands it to Android's SQLiteOpenHelper, which
 * opens or creates the database file and calls back into this class. Each table's SQL is built by
 * concatenating column-name constants from the contract classes in this package, so a column is
 * renamed there, not here. When the file is first created, onCreate runs every CREATE statement.
 * When the stored schema version differs from DATABASE_VERSION in either direction, every table is
 * dropped and the schema is rebuilt, discarding all rows.
 */
package com.cyrorix.tablet.under_body.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Constructing the helper does not touch the file; SQLiteOpenHelper opens it and runs the
 * callbacks below on the first getReadableDatabase or getWritableDatabase call.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Changing this name makes the helper start a new, empty database file; the old file is left
     * where it was.
     */
    private static final String DATABASE_NAME = "Cartel.db";
    /**
     * SQLite stores this value in the file. Raising it makes existing installs run onUpgrade,
     * which drops every table with its data. Adding a column to a CREATE string without raising it
     * leaves existing installs on the old columns, because onCreate only runs for a new file.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * BOOLEAN is not a SQLite storage class: a column declared that way gets NUMERIC affinity, so
     * true and false are stored as 1 and 0. IF NOT EXISTS lets the statement run on a database
     * that already holds the table without failing, and that table keeps its existing columns.
     */
    private static final String SQL_CREATE_LICENSE_DATA_IF_NOT_EXISTS =
        "CREATE TABLE IF NOT EXISTS " + LicenseData.TABLE_NAME + " (" +
                LicenseData._ID + " INTEGER PRIMARY KEY," +
                LicenseData.APP_NAME + " TEXT," +
                LicenseData.ORGANIZATION + " TEXT," +
                LicenseData.LOCATION + " TEXT," +
                LicenseData.SCALE_API_URL + " TEXT," +
                LicenseData.DATA_COLLECTION + " BOOLEAN," +
                LicenseData.RUSH_APP + " BOOLEAN)";

    /**
     * Each DROP uses IF EXISTS so onUpgrade does not fail when a table is absent.
     */
    private static final String SQL_DELETE_LICENSE_DATA =
        "DROP TABLE IF EXISTS " + LicenseData.TABLE_NAME;

    // load record
    private static final String SQL_CREATE_LOAD_RECORD_IF_NOT_EXISTS =
            "CREATE TABLE IF NOT EXISTS " + Record.TABLE_NAME + " (" +
                    Record._ID + " INTEGER PRIMARY KEY," +
                    Record.METER_SERIAL_NUMBER + " TEXT," +
                    Record.ROUTE_ID + " TEXT," +
                    Record.DATE_TIME + " TEXT," +
                    Record.LATITUDE + " TEXT," +
                    Record.LONGITUDE + " TEXT," +
                    Record.CYRORIX_ACCOUNT + " TEXT," +
                    Record.PRODUCT_ID + " TEXT," +
                    Record.LOAD_WEIGHT + " TEXT," +
                    Record.NET_VEHICLE_WEIGHT + " TEXT," +
                    Record.PROBLEM_ID + " TEXT," +
                    Record.CONTAINER_WEIGHT + " TEXT," +
                    Record.RFID_TAG + " TEXT," +
                    Record.ASSET_ID + " TEXT," +
                    Record.DRIVER_ID +" TEXT," +
                    Record.POWER +" TEXT," +
                    Record.PICKUP +" TEXT," +
                    Record.DELIVERY +" TEXT," +
                    Record.EMPTY_WEIGHT +" TEXT," +
                    Record.GROSS_WEIGHT +" TEXT," +
                    Record.API_ENDPOINT + " TEXT," +
                    Record.IMAGE + " TEXT," +
                    Record.CAPTION + " TEXT," +
                    Record.ALBUM + " TEXT," +
                    Record.URIS + " TEXT," +
                    Record.EXTRA_1 + " TEXT," +
                    Record.EXTRA_2 + " TEXT," +
                    Record.EXTRA_3 + " TEXT," +
                    Record.EXTRA_4 + " TEXT)";

    /**
     * Every Record column apart from _id, including weights and coordinates, is declared TEXT
     * above, so SQL comparisons and ORDER BY on them compare strings: "100" sorts before "99"
     * unless the query casts.
     */
    private static final String SQL_DELETE_LOAD_RECORD =
            "DROP TABLE IF EXISTS " + Record.TABLE_NAME;


    // Meters
    private static final String SQL_CREATE_METER_DATA_IF_NOT_EXISTS =
            "CREATE TABLE IF NOT EXISTS " + Truck.TABLE_NAME + " (" +
                    Truck._ID + " INTEGER PRIMARY KEY," +
                    Truck.NAME + " TEXT," +
                    Truck.METER + " TEXT)";

    private static final String SQL_DELETE_METER_DATA =
            "DROP TABLE IF EXISTS " + Truck.TABLE_NAME;

    // Temp Meters
    private static final String SQL_CREATE_TEMP_METER_DATA_IF_NOT_EXISTS =
            "CREATE TABLE IF NOT EXISTS " + TempMeterData.TABLE_NAME + " (" +
                    TempMeterData._ID + " INTEGER PRIMARY KEY," +
                    TempMeterData.METER_BT_NAME + " TEXT," +
                    TempMeterData.METER_ADDRESS + " TEXT," +
                    TempMeterData.METER_STRENGTH + " TEXT," +
                    TempMeterData.METER_SERIAL_NUMBER + " TEXT)";

    private static final String SQL_DELETE_TEMP_METER_DATA =
            "DROP TABLE IF EXISTS " + TempMeterData.TABLE_NAME;

    //TRUCK STATE

    private static final String SQL_CREATE_TRUCK_STATE_IF_NOT_EXISTS =
            "CREATE TABLE IF NOT EXISTS " + TruckState.TABLE_NAME + " (" +
                    TruckState._ID + " INTEGER PRIMARY KEY," +
                    TruckState.LAST_LOAD + " TEXT," +
                    TruckState.LAST_ADDRESS + " TEXT," +
                    TruckState.LAST_STOP + " TEXT," +
                    TruckState.LAST_ACCOUNT + " TEXT," +
                    TruckState.LAST_PRODUCT + " TEXT," +
                    TruckState.LAST_EVENT + " TEXT," +
                    TruckState.LAST_SERVICE + " TEXT," +
                    TruckState.LAST_CONFIRMED + " TEXT," +
                    TruckState.TRUCK_NET + " INTEGER," +
                    TruckState.TARE_WEIGHT + " INTEGER," +
                    TruckState.SECURITY_ON + " BOOLEAN," +
                    TruckState.SECURITY_PASSCODE + " INTEGER," +
                    TruckState.GEO_ROUTE_MODE + " BOOLEAN," +
                    TruckState.GEO_ROUTE_RADIUS + " INTEGER," +
                    TruckState.GEO_FENCE_MODE + " BOOLEAN," +
                    TruckState.GPS_INTERVAL + " INTEGER," +
                    TruckState.LOGOUT_DRIVER_TIME + " TEXT," +
                    TruckState.RESET_ROUTES_TIME + " TEXT," +
                    TruckState.LOGOUT_DRIVER + " BOOLEAN," +
                    TruckState.RESET_ROUTES + " BOOLEAN," +
                    TruckState.SKIP_TRUCK_SELECT_IF_PAIRED + " BOOLEAN," +
                    TruckState.GET_DRIVER_CONFIRMATION + " BOOLEAN," +
                    TruckState.DONT_SCAN_FOR_TRUCKS + " BOOLEAN," +
                    TruckState.SHOW_ARRIVE + " BOOLEAN," +
                    TruckState.SHOW_DEPART + " BOOLEAN," +
                    TruckState.ASK_DRIVER_TO_TAKE_PICTURES + " BOOLEAN," +
                    TruckState.ONLY_SEND_PICTURES_OVER_WIFI + " BOOLEAN," +
                    TruckState.SHOW_MAP_SCALES + " BOOLEAN," +
                    TruckState.DRAW_MAP_ROUTES + " BOOLEAN," +
                    TruckState.ASK_DRIVER_FOR_PASSWORD + " BOOLEAN," +
                    TruckState.AUTO_CONFIRM_WHEN_DETECTED + " BOOLEAN," +
                    TruckState.SKIP_DRIVER_LOGIN + " BOOLEAN," +
                    TruckState.LAST_NON_SCALE_TRUCK + " BOOLEAN," +
                    TruckState.SKIP_RETRY_DOWNLOAD_MESSAGE + " BOOLEAN," +
                    TruckState.RFID_READ_DURATION + " INTEGER," +
                    TruckState.SCOUT_ROUTE_MODE + " BOOLEAN," +
                    TruckState.HIDE_CONFIRM_PICKUP_BUTTON + " BOOLEAN," +
                    TruckState.SYGIC_DISABLED + " BOOLEAN," +
                    TruckState.SHOW_AXLES + " BOOLEAN," +
                    TruckState.RFID_MODE + " BOOLEAN," +
                    TruckState.MODE + " INTEGER," +
                    TruckState.AXLE_WEIGHTS + " TEXT," +
                    TruckState.SHOW_OVERWEIGHT + " BOOLEAN," +
                    TruckState.UNITS + " INTEGER)";

    /**
     * The TruckState table mixes INTEGER columns, BOOLEAN flags stored as 0 or 1, and TEXT
     * columns. SQLite compares column names without regard to case, so a duplicate name in that
     * list would make the CREATE fail.
     */
    private static final String SQL_DELETE_TRUCK_STATE =
            "DROP TABLE IF EXISTS " + TruckState.TABLE_NAME;

    // Trailers

    private static final String SQL_CREATE_TRAILERS_IF_NOT_EXISTS =
            "CREATE TABLE IF NOT EXISTS " + Trailer.TABLE_NAME + " (" +
                    Trailer._ID + " INTEGER PRIMARY KEY," +
                    Trailer.NAME + " TEXT," +
                    Trailer.AXLE1 + " TEXT," +
                    Trailer.AXLE2 + " TEXT," +
                    Trailer.TRAILER_ALIAS + " TEXT," +
                    Trailer.AXLE1_ALIAS + " TEXT," +
                    Trailer.AXLE2_ALIAS + " TEXT," +
                    Trailer.AXLE1_MAX + " TEXT," +
                    Trailer.AXLE2_MAX + " TEXT," +
                    Trailer.IS_TRUCK + " BOOLEAN,"+
                    Trailer.SHOW_AXLE1 + " BOOLEAN,"+
                    Trailer.SHOW_AXLE2 + " BOOLEAN,"+
                    Trailer.TEMP_TRAILER_ALIAS + " TEXT)";

    /**
     * Trailer rows keep axle values, their maximums and the aliases as TEXT, and the three flag
     * columns as BOOLEAN.
     */
    private static final String SQL_DELETE_TRAILERS =
            "DROP TABLE IF EXISTS " + Trailer.TABLE_NAME;

    // DRIVER
    private static final String SQL_CREATE_DRIVER_IF_NOT_EXISTS =
        "CREATE TABLE IF NOT EXISTS " + Driver.TABLE_NAME + " (" +
                Driver._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                Driver.USERNAME + " TEXT," +
                Driver.PASSWORD + " TEXT," +
                Driver.ACCESS_TOKEN + " TEXT," +
                Driver.REFRESH_TOKEN + " TEXT," +
                Driver.TOKEN_TYPE + " TEXT," +
                Driver.EXPIRES_IN + " TEXT," +
                Driver.TIMESTAMP + " TEXT)";

    /**
     * Only Driver's _id uses AUTOINCREMENT, so SQLite never reuses the id of a deleted row and
     * tracks the highest id in sqlite_sequence. The other INTEGER PRIMARY KEY tables take the
     * current maximum plus one, so the id of a deleted last row can be handed out again.
     */
    private static final String SQL_DELETE_DRIVERS =
            "DROP TABLE IF EXISTS " + Driver.TABLE_NAME;

    // Constructor
    public DBHelper(Context context) {
        // A null CursorFactory makes queries return the default SQLiteCursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction when the file is new, and onUpgrade calls it
     * again after its drops. If any statement throws, the transaction rolls back, the version is
     * not recorded and the open fails.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table references another, so the order of these statements carries no constraint.
        db.execSQL(SQL_CREATE_LICENSE_DATA_IF_NOT_EXISTS);
        db.execSQL(SQL_CREATE_LOAD_RECORD_IF_NOT_EXISTS);
        db.execSQL(SQL_CREATE_METER_DATA_IF_NOT_EXISTS);
        db.execSQL(SQL_CREATE_TEMP_METER_DATA_IF_NOT_EXISTS);
        db.execSQL(SQL_CREATE_TRUCK_STATE_IF_NOT_EXISTS);
        db.execSQL(SQL_CREATE_TRAILERS_IF_NOT_EXISTS);
        db.execSQL(SQL_CREATE_DRIVER_IF_NOT_EXISTS);
    }

    /**
     * oldVersion and newVersion are ignored: any change, e.g. stored 1 and code 2, drops all seven
     * tables with their rows before rebuilding.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop every table and recreate the schema
        db.execSQL(SQL_DELETE_LICENSE_DATA);
        db.execSQL(SQL_DELETE_LOAD_RECORD);
        db.execSQL(SQL_DELETE_METER_DATA);
        db.execSQL(SQL_DELETE_TEMP_METER_DATA);
        db.execSQL(SQL_DELETE_TRUCK_STATE);
        db.execSQL(SQL_DELETE_TRAILERS);
        db.execSQL(SQL_DELETE_DRIVERS);
        // This runs after the drops, so every IF NOT EXISTS check finds no table. A table created
        // in onCreate but not dropped above would keep its old columns.
        onCreate(db);
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws. Delegating to onUpgrade lets a file whose
     * stored version is above DATABASE_VERSION open by wiping and rebuilding the schema.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
