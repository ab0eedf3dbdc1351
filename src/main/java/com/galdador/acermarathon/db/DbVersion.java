/*
 * One schema step that moves an open database to the version DbUpgradeController registers it
 * under.
 */
package com.galdador.acermarathon.db;

import android.database.sqlite.SQLiteDatabase;

public interface DbVersion {
    public void upgrade(SQLiteDatabase db);
}
