/*
 * The step registered for version 2; its upgrade leaves the database unchanged.
 */
package com.galdador.acermarathon.db;

import android.database.sqlite.SQLiteDatabase;

public class DbVersion2 implements DbVersion {
    @Override
    public void upgrade(SQLiteDatabase db) {
    }

}
