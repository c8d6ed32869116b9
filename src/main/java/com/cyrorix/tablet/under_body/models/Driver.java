/*
 * Table and column names for the Driver table, which holds login and token data; DBHelper builds
 * the table from these constants.
 */
package com.cyrorix.tablet.under_body.models;

import android.provider.BaseColumns;

public class Driver implements BaseColumns {
    public static final String TABLE_NAME = "Driver";
    public static final String _ID = "_id";
    public static final String USERNAME = "Username";
    public static final String PASSWORD = "Password";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    /**
     * Package-private, so only classes in this package, such as DBHelper, can reference it.
     */
    static final String TOKEN_TYPE = "token_type";
    static final String EXPIRES_IN = "expires_in";
    public static final String TIMESTAMP = "timestamp";
}
