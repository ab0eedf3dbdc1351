/*
 * Exposes four SQLite tables (event, runner, user_account, reminder) through the ContentProvider
 * query, insert, update and delete calls. Each call takes the table name from the URI's first path
 * segment via getTableName, opens the database through the inner DbHelper, and passes the caller's
 * selection and values straight to SQLiteDatabase. DbHelper creates the schema from the CREATE
 * TABLE strings when the file is new. On an upgrade to version 3 it drops and rebuilds the tables,
 * then delegates to DbUpgradeController.
 */
package com.galdador.acermarathon.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class DbContentProvider2018 extends ContentProvider {
    private static final String TAG = "DbContentProvider2018";
    private static final String DB_NAME = "MarathonDb.db";

    /**
     * In event, UID is the primary key and _ID is a plain integer, so a second row with the same
     * uid fails to insert and insert() returns null. Under SQLite's type affinity rules the clob
     * columns get TEXT affinity and the long columns get NUMERIC.
     */
    private static final String SQL_EVENT_TABLE = "CREATE TABLE " + DbTableEvent.TABLE_NAME +
            "( " + DbTableEvent._ID + " INTEGER," +
            DbTableEvent.UID + " text PRIMARY KEY," +
            DbTableEvent.FOCUSED + " integer," +
            DbTableEvent.ACER_SUPPORTED + " integer," +
            DbTableEvent.TITLE + " clob," +
            DbTableEvent.SUBTITLE + " clob," +
            DbTableEvent.ICON + " blob," +
            DbTableEvent.DATE + " long," +
            DbTableEvent.TIME + " long," +
            DbTableEvent.LOCATION + " clob," +
            DbTableEvent.REGISTER_SUPPORTED + " integer," +
            DbTableEvent.REGISTER_STATUS + " integer," +
            DbTableEvent.REGISTER_DUE_DATE + " long," +
            DbTableEvent.INFO + " clob," +
            DbTableEvent.WEBSITE + " clob," +
            DbTableEvent.EVENT_LOGIN_USER_BIB + " clob," +
            DbTableEvent.REGISTER_WEBSITE + " clob" +
            " )";
    // the runner and user_account tables declare their key column as upper-case "_ID"
    private static final String SQL_RUNNER_TABLE = "CREATE TABLE " + DbTableRunner.TABLE_NAME + "(" +
            "_ID INTEGER PRIMARY KEY," +
            DbTableRunner.EVENT_ID + " text," +
            DbTableRunner.RUNNER_BIB + " text," +
            DbConstants.RUNNER_ID + " text," +
            DbConstants.FINISH_TIME + " text," +
            DbConstants.PACE_TYPE + " text," +
            DbConstants.TIME_NOW + " text," +
            DbConstants.TIME_NEXT_EST + " text," +
            DbConstants.TIME_FINISH_EST + " text," +
            DbTableRunner.LATEST_MAP + " integer," +
            DbTableRunner.STATION_TIME + " clob," +
            DbConstants.STATION_TIME_STRING + " clob," +
            DbConstants.STATION_PACE + " clob," +
            DbConstants.STATION_DISTANCE + " clob," +
            DbConstants.RUNNER_PHOTO_THUMB + " clob," +
            DbConstants.RUNNER_PHOTO_ORIGIN + " clob," +
            DbConstants.USER_ACCOUNT_UUID + " text," +
            DbConstants.LAST_READ_BIB + " integer," +
            DbConstants.MODIFIED_TIME + " long" +
            " )";
    private static final String SQL_USERACCOUNT_TABLE = "CREATE TABLE " + DbConstants.DB_TABLE_USER + "(" +
            "_ID INTEGER PRIMARY KEY," +
            DbConstants.USER_ACCOUNT + " text," +
            DbConstants.USER_ACCOUNT_UUID + " text" +
            " )";

    /**
     * reminder uses BaseColumns._ID as its integer primary key, so SQLite assigns it when the
     * insert leaves it out. uid is not unique in this table.
     */
    private static final String SQL_REMINDER_TABLE = "CREATE TABLE " + DbTableReminder.TABLE_NAME +
            "(" +
            DbTableReminder._ID + " INTEGER PRIMARY KEY," +
            DbTableReminder.UID + " text," +
            DbTableReminder.TYPE + " integer," +
            DbTableReminder.DATETIME + " text," +
            DbTableReminder.ALREADY_NOTIFY + " integer" +
            ")";

    private SQLiteDatabase mSqliteDb;
    private DbHelper mDbHelper;

    /**
     * Passed to SQLiteOpenHelper. When it differs from the version stored in the file, the first
     * open runs DbHelper.onUpgrade or onDowngrade.
     */
    private int mDbVersion = 3;

    @Override
    public boolean onCreate() {
        // Only builds the helper. The database file is opened, and created or upgraded, on the
        // first query, insert, update or delete.
        mDbHelper = new DbHelper(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Accepts only the four table names, so a URI cannot point the SQL at any other table. Only
     * segment 0 counts: .../runner/5 still resolves to runner and the id is ignored, so callers
     * must filter by selection. A URI with no path segments fails in get(0) with
     * IndexOutOfBoundsException before the check runs.
     */
    private static String getTableName(Uri uri) {
        String tableName = uri.getPathSegments().get(0);
        if (DbTableEvent.TABLE_NAME.equals(tableName)
                || DbTableRunner.TABLE_NAME.equals(tableName)
                || DbConstants.DB_TABLE_USER.equals(tableName)
                || DbTableReminder.TABLE_NAME.equals(tableName)) {
            return tableName;
        }
        throw new IllegalArgumentException("Unknown table: " + tableName);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection makes SQLite delete every row of the table.
        mSqliteDb = mDbHelper.getWritableDatabase();     
        String tableName = getTableName(uri);
        // Returns the number of rows SQLite reports as deleted.
        return mSqliteDb.delete(tableName, selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mSqliteDb = mDbHelper.getWritableDatabase();     	
        String tableName = getTableName(uri);
        // Returns the new row's URI, or null when the insert failed.
        long rowId = mSqliteDb.insert(tableName, null, values);
        // For example, row 7 inserted via .../event returns .../event/7. SQLiteDatabase.insert
        // reports -1 when the insert fails, such as on a duplicate event uid.
        return rowId == -1 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        mSqliteDb = mDbHelper.getReadableDatabase();
        Cursor cursor;
        String tableName = getTableName(uri);
        // The returned cursor belongs to the caller, who must close it.
        cursor = mSqliteDb.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // As with delete, a null selection updates every row.
        mSqliteDb = mDbHelper.getWritableDatabase();
        String tableName = getTableName(uri);
        // Returns the number of rows updated.
        return mSqliteDb.update(tableName, values, selection, selectionArgs);
    }

    private class DbHelper extends SQLiteOpenHelper {
        private Context mContext;

        public DbHelper(Context context) {
            super(context, DB_NAME, null, mDbVersion);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs when the database file has no schema yet, and again from onUpgrade after the
            // tables are dropped.
            db.execSQL(SQL_EVENT_TABLE);
            db.execSQL(SQL_RUNNER_TABLE);
            db.execSQL(SQL_USERACCOUNT_TABLE);
            db.execSQL(SQL_REMINDER_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + " with exsiting data.");
            try {
                // Moving to version 3 discards every row in all four tables, then recreates the
                // tables empty.
                if (newVersion == 3) {
                    db.execSQL("DROP TABLE IF EXISTS " + DbTableEvent.TABLE_NAME);
                    db.execSQL("DROP TABLE IF EXISTS " + DbTableRunner.TABLE_NAME);
                    db.execSQL("DROP TABLE IF EXISTS " + DbConstants.DB_TABLE_USER);
                    db.execSQL("DROP TABLE IF EXISTS " + DbTableReminder.TABLE_NAME);
                    Log.w(TAG, "delete old table.");
                    onCreate(db);
                }
                // Runs after the rebuild. With newVersion 3 the controller has no step registered
                // under 3, so it returns false and nothing more runs.
                if (DbUpgradeController.getController().upgrade(db, oldVersion, newVersion)) {
                    Log.w(TAG, "upgrade db success");
                }
            } catch (Exception e) {
                // Any failure is only logged. onUpgrade still returns normally, so the open that
                // triggered it sees no error.
                Log.e(TAG, "upgrade db failed, error: " + e.toString());
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overrides SQLiteOpenHelper's default, which throws on downgrade. Here the tables are
            // left as they are and opening a newer file under version 3 goes on.
            Log.w(TAG, "onDowngrade do nothing from version " + oldVersion + " to " + newVersion);
        }
    }

}
