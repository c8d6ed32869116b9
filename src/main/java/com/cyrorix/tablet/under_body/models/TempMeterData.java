/*
 * Table and column names for TempMeterData. DBHelper creates every column except _id as TEXT,
 * including the strength value, so it is stored and compared as a string.
 */
package com.cyrorix.tablet.under_body.models;

import android.provider.BaseColumns;

public class TempMeterData implements BaseColumns {
    public static final String TABLE_NAME = "TempMeterData";
    public static final String _ID = "_id";
    public static final String METER_BT_NAME = "meterBTName";
    public static final String METER_ADDRESS = "meterAddress";
    public static final String METER_STRENGTH = "meterStrength";
    public static final String METER_SERIAL_NUMBER = "meterSerialNumber";
}
