/*
 * Table and column names for the Trailers table. DBHelper declares the axle values, maximums and
 * aliases as TEXT and the three flag columns as BOOLEAN.
 */
package com.cyrorix.tablet.under_body.models;

import android.provider.BaseColumns;

public class Trailer implements BaseColumns {
    public static final String TABLE_NAME = "Trailers";
    public static final String _ID = "_id";
    public static final String NAME = "Name";
    public static final String AXLE1 = "Axle1";
    public static final String AXLE2 = "Axle2";
    public static final String TRAILER_ALIAS = "TrailerAlias";
    public static final String AXLE1_ALIAS = "Axle1Alias";
    public static final String AXLE2_ALIAS = "Axle2Alias";
    public static final String AXLE1_MAX = "axle1Max";
    public static final String AXLE2_MAX = "axle2Max";
    public static final String IS_TRUCK = "isTruck";
    /**
     * SHOW_AXLE1 and SHOW_AXLE2 map to the columns hideAxle1 and hideAxle2, so SQL written against
     * the column names must use the hide spelling.
     */
    public static final String SHOW_AXLE1 = "hideAxle1";
    public static final String SHOW_AXLE2 = "hideAxle2";
    public static final String TEMP_TRAILER_ALIAS = "tempTrailerAlias";
}
