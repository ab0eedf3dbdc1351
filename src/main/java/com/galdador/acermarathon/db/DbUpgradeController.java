/*
 * Runs registered per-version schema steps on top of DbHelper.onUpgrade. One shared, lazily
 * created instance holds a SparseArray from target version to DbVersion step. upgrade walks the
 * versions from oldVersion+1 through newVersion and runs each step that exists.
 */
package com.galdador.acermarathon.db;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

public class DbUpgradeController {

    private SparseArray<DbVersion> mVersions;
    private static DbUpgradeController mDbUpgradeController;

    public static synchronized DbUpgradeController getController() {
        if (mDbUpgradeController == null) {
            mDbUpgradeController = new DbUpgradeController();
        }
        return mDbUpgradeController;
    }

    @SuppressLint("UseSparseArrays")
    private DbUpgradeController() {
        mVersions = new SparseArray<DbVersion>();
        mVersions.put(2, new DbVersion2());
    }

    public boolean upgrade(SQLiteDatabase db, Integer oldVersion, Integer newVersion) {

        // Only runs when newVersion itself has a step. Going from 1 to 2 runs DbVersion2 and
        // returns true, while going from 2 to 3 finds no key 3, runs nothing and returns false.
        // Missing intermediate steps are skipped by the null check.
        if (newVersion > oldVersion && mVersions.indexOfKey(newVersion) >= 0) {
            for (int i = oldVersion; i + 1 <= newVersion; ++i) {
                if(mVersions.get(i + 1)!=null){
                    mVersions.get(i + 1).upgrade(db);
                }
            }
            return true;
        } else {
            return false;
        }
    }

}
