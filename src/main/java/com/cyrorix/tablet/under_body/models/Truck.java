/*
 * Table and column names for the Trucks table, where each row holds a name and a meter value as
 * TEXT.
 */
package com.cyrorix.tablet.under_body.models;

import android.provider.BaseColumns;

public class Truck implements BaseColumns {
    public static final String TABLE_NAME = "Trucks";
    public static final String _ID = "_id";
    public static final String NAME = "Name";
    public static final String METER = "Meter";
}
