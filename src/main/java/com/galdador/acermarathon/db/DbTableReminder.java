/*
 * Column names for the reminder table. _ID comes from BaseColumns and is the table's integer
 * primary key.
 */
package com.galdador.acermarathon.db;

import android.provider.BaseColumns;

public class DbTableReminder implements BaseColumns {
    public static final String TABLE_NAME = "reminder";
    public static final String UID = "uid";
    public static final String TYPE = "type";
    public static final String DATETIME= "datetime";
    public static final String ALREADY_NOTIFY= "already_notify";
}
