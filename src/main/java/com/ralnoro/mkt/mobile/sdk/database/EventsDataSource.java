/*
 * Stores analytics events in a local SQLite table and reads them back as MobileEvent objects. Each
 * event is saved as two values: its timestamp in epoch milliseconds, which drives the range
 * deletes and the recent query, and its full JSON form, which is parsed back on every read.
 * initialize creates the single shared instance and the shared EventsSQLiteHelper. Callers then
 * bracket their work with open and close, which reference-count one writable database: the first
 * open fetches it and the last close shuts the helper. Every insert, delete and query uses the
 * database handle obtained by open.
 */
package com.ralnoro.mkt.mobile.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonSyntaxException;
import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EventsDataSource {

    /**
     * Set only by initialize. Until then getInstance logs a warning and returns null.
     */
    private static EventsDataSource instance;
    private static final String TAG = EventsDataSource.class.getSimpleName();

    private SQLiteDatabase database;
    /**
     * Projection used by both queries. Only the JSON column is parsed back into an event.
     */
    private final String[] eventColumns = {
            EventsSQLiteHelper.COLUMN_DATETIME,
            EventsSQLiteHelper.COLUMN_OBJECTJSON
    };
    /**
     * Counts open calls not yet matched by close. It changes only inside the synchronized open and
     * close.
     */
    private AtomicInteger openCount = new AtomicInteger();

    private final JsonHandler jsonHandler = new JsonHandler();

    // This static object maintains a single instance of the EventsSQLiteHelper class
    private static EventsSQLiteHelper sqliteHelper;


    private EventsDataSource() {
        // Prevent external instances
    }

    /**
     * Reads the JSON column of the cursor's current row and deserializes it. parseEvents catches a
     * JsonSyntaxException raised here.
     */
    private MobileEvent parseEvent(Cursor cursor) {
        String json = cursor.getString(cursor.getColumnIndex(EventsSQLiteHelper.COLUMN_OBJECTJSON));
        MobileEvent me = jsonHandler.fromJson(json, MobileEvent.class);
        return me;
    }

    /**
     * Walks from the first row until past the last, so an empty result gives an empty list. A row
     * whose JSON fails with JsonSyntaxException is logged and skipped, and reading goes on. The
     * caller still owns the cursor and must close it.
     */
    private List<MobileEvent> parseEvents(Cursor cursor) {
        List<MobileEvent> events = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                MobileEvent event = parseEvent(cursor);
                events.add(event);
            } catch (JsonSyntaxException e) {
                SLog.e(EventsDataSource.TAG, "Error parsing event from DB: " + e.getLocalizedMessage());
            }
            cursor.moveToNext();
        }
        return events;
    }

    public static EventsDataSource getInstance() {
        if (instance == null) {
            SLog.w(TAG, "EventsDataSource is not initialized.");
        }
        return instance;
    }

    /**
     * Replaces any earlier instance after closing its helper. The new instance starts with an open
     * count of zero, so callers must call open on the returned object before any read or write.
     */
    public synchronized static EventsDataSource initialize(Context context) {
       if (EventsDataSource.instance != null) {
           synchronized (EventsDataSource.instance) {
               if (EventsDataSource.sqliteHelper != null) {
                   EventsDataSource.sqliteHelper.close();
               }
           }
       }
       EventsDataSource.instance = new EventsDataSource();
       EventsDataSource.sqliteHelper = new EventsSQLiteHelper(context);
       return EventsDataSource.instance;
    }

    /**
     * Returns -1 without touching the database for a null event or an event with no date.
     * Otherwise it returns the row id from SQLiteDatabase.insert, which is -1 on failure. Needs a
     * prior open.
     */
    public long addEvent(MobileEvent event) {
        if (event == null || event.getEventDateTime() == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(EventsSQLiteHelper.COLUMN_DATETIME, event.getEventDateTime().getTime());
        values.put(EventsSQLiteHelper.COLUMN_OBJECTJSON, jsonHandler.toJson(event));
        long insertId = database.insert(EventsSQLiteHelper.DATABASE_TABLE, null, values);
        return insertId;
    }

    /**
     * Only the open that takes the count from 0 to 1 fetches the writable database. Later opens
     * reuse it and only raise the count, so three opens give a count of 3.
     */
    public synchronized void open() {
        if (this.openCount.get() == 0) {
            this.database = EventsDataSource.sqliteHelper.getWritableDatabase();
        }
        this.openCount.incrementAndGet();
        SLog.d(TAG, "Events data source is open with " + this.openCount.get() + " connections.");
    }

    /**
     * Only the close that takes the count from 1 to 0 closes the helper. A close at count 0 does
     * nothing, so the count never drops below zero.
     */
    public synchronized void close() {
        if (this.openCount.get() == 1) {
            EventsDataSource.sqliteHelper.close();
            SLog.d(TAG, "Events data source is closed.");
        }
        if (this.openCount.get() > 0) {
            this.openCount.decrementAndGet();
        }
    }

    /**
     * Inserts the whole list in one transaction. endTransaction in finally commits only if
     * setTransactionSuccessful was reached, so an SQLException rolls back the entire batch. Events
     * that addEvent rejects (null or undated) are simply left out.
     */
    public void addEvents(List<MobileEvent> events) {
        try {
            this.database.beginTransaction();
            for (MobileEvent event : events) {
                addEvent(event);
            }
            this.database.setTransactionSuccessful();
            SLog.d(TAG, "Added %d events.", events.size());
        } catch (SQLException e) {
            SLog.e(TAG, "Error during bulk insert: " + e.getLocalizedMessage());
        } finally {
            this.database.endTransaction();
        }
    }

    public void deleteOlderEvents(Date cutoff) {
        // The bound is inclusive, so an event stamped exactly at cutoff is deleted too. cutoff
        // must be non-null, since getTime is called on it.
        String whereString = EventsSQLiteHelper.COLUMN_DATETIME + " <= " + cutoff.getTime();
        this.database.delete(EventsSQLiteHelper.DATABASE_TABLE, whereString, null);
        SLog.d(TAG, "Events deleted earlier than date/time: " + cutoff.toString());
    }

    public void deleteAll() {
        this.database.delete(EventsSQLiteHelper.DATABASE_TABLE, null, null);
        SLog.d(TAG, "All events are deleted.");
    }

    /**
     * Returns every stored row, with no filter, ordering or limit.
     */
    public List<MobileEvent> getAllEvents() {
        Cursor cursor = this.database.query(EventsSQLiteHelper.DATABASE_TABLE,
                this.eventColumns, null, null, null, null, null, null);
        List<MobileEvent> events = parseEvents(cursor);
        cursor.close();
        SLog.d(TAG, "Retrieved %d total events.", events.size());
        return events;
    }

    public List<MobileEvent> getRecentEvents() {
        // Only events from the last 5 days are retrieved
        long earliest = System.currentTimeMillis() - ((1000 * 60 * 60 * 24) * 5);
        // earliest is now minus 5 days, which is 432,000,000 ms and still fits in int arithmetic.
        // The >= bound keeps an event stamped exactly at that instant.
        String whereString = EventsSQLiteHelper.COLUMN_DATETIME + " >= " + earliest;
        String orderBy = EventsSQLiteHelper.COLUMN_DATETIME + " DESC";
        // At most 100 rows, newest first. When more recent events exist, the oldest of them are
        // left out.
        String limit = "100";
        Cursor cursor = this.database.query(EventsSQLiteHelper.DATABASE_TABLE,
                this.eventColumns, whereString, null, null, null, orderBy, limit);
        List<MobileEvent> events = parseEvents(cursor);
        SLog.d(TAG, "Retrieved %d recent events.", events.size());
        cursor.close();
        return events;
    }
}
