/*
 * Writes a batch of mobile events to the offline events store. If the store is missing or the
 * write fails, it logs the problem and drops the events.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.database.sqlite.SQLiteException;

import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.List;

public class PersistEventsTask extends BaseSASCollectorTask {

    private static final String TAG = PersistEventsTask.class.getSimpleName();

    private List<MobileEvent> events;

    public PersistEventsTask(List<MobileEvent> events) {
        this.events = events;
    }

    @Override
    public void run() {
        EventsDataSource eds = EventsDataSource.getInstance();

        if( eds == null ) {
            SLog.w(TAG, "Offline event storage initialization failure.");
            return;
        }

        // Locking on the shared data source serializes open, add and close among tasks that lock
        // on the same instance, so one task's close cannot cut into another's write.
        synchronized(eds) {

            try {
                eds.open();
                eds.addEvents(events);

            } catch( SQLiteException e ) {
                SLog.e(TAG, "Error writing events to offline DB (%s): %s", e.getClass().getSimpleName(), e.getMessage());
            } catch (Throwable throwable) {
                SLog.e(TAG, "Error persisting offline events.");
            } finally {
                // close runs after both success and failure, so the store is not left open.
                eds.close();
            }
        }

    }
}
