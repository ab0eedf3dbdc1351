/*
 * Checks the database layer from two sides. A row written through the content resolver under the
 * runner table's URI must come back, found by event and bib, with its values intact. The upgrade
 * controller must report success when taking a fresh database from version 1 to 2.
 */
package com.galdador.acermarathon.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(StandInRunner.class)
public class DbContentProvider2018Test {

    /** A runner row goes in and comes back through the provider the manifest registers. */
    @Test
    public void runnerRowIsStoredAndReadBack() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("event_id", "");
        values.put("runner_bib", "1001");
        values.put("runner_station_time", "[1, 2]");
        values.put("user_uuid", "");
        values.put("last_read_bib", 1);
        resolver.insert(DbConstants.getDbUri(DbConstants.DB_TABLE_RUNNER), values);

        Cursor c = resolver.query(DbConstants.getDbUri(DbConstants.DB_TABLE_RUNNER), null,
                "event_id = ? AND runner_bib = ?", new String[]{"", "1001"}, null);
        assertTrue(c.moveToFirst());
        // The station times are stored and returned as the same text; the provider does not parse
        // them.
        assertEquals("[1, 2]", c.getString(c.getColumnIndex("runner_station_time")));
        assertEquals(1, c.getInt(c.getColumnIndex("last_read_bib")));
        c.close();
    }

    /** Raising the database to version 2 runs the project's step for it. */
    @Test
    public void upgradeRunsTheStepForVersionTwo() {
        // create(null) opens an in-memory database with no tables, so the step runs on an empty
        // schema.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        assertTrue(DbUpgradeController.getController().upgrade(db, 1, 2));
        db.close();
    }
}
