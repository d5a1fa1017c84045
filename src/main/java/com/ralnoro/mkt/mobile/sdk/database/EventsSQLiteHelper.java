/*
 * Creates and versions the SQLite file offline.db, which holds the events table that
 * EventsDataSource reads and writes through the shared table and column constants. At version 1,
 * onCreate builds the table. onUpgrade drops the table and rebuilds it, so raising the version
 * erases every stored event.
 */
package com.ralnoro.mkt.mobile.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

public class EventsSQLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_TABLE = "_events";
    public static final String COLUMN_DATETIME = "_datetime";
    public static final String COLUMN_OBJECTJSON = "_objectJSON";

    public EventsSQLiteHelper(Context context) {
        super(context, "offline.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The datetime column holds epoch milliseconds for range queries. The JSON column holds
        // the serialized event and may not be null.
        String createTableSQL = "CREATE TABLE " + DATABASE_TABLE + "(" +
                COLUMN_DATETIME + " INTEGER, " +
                COLUMN_OBJECTJSON + " BLOB NOT NULL " +
                ");";
        database.execSQL(createTableSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SLog.w(EventsSQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        onCreate(db);
    }
}
