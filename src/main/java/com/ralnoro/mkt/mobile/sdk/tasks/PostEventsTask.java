/*
 * Posts a batch of mobile events to the server grouped by their csi value, with one request per
 * group. Groups go from the highest csi to the lowest. Within a group, events are sorted by event
 * date and time before posting. The handler is told once per group, so one batch can produce both
 * success and failure calls. An unexpected error stops the loop and shuts the collector down.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.EventList;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class PostEventsTask extends BaseSASCollectorTask {

    private static final String TAG = PostEventsTask.class.getSimpleName();

    public interface ResultHandler {
        void handleFailure(List<MobileEvent> events, Exception e);
        void handleSuccess(List<MobileEvent> events);
    }

    private ResultHandler resultHandler;
    private List<MobileEvent> events;

    public PostEventsTask(PostEventsTask.ResultHandler resultHandler, List<MobileEvent> events) {
        super();
        SLog.d( TAG, "PostEventsTask created." );
        this.resultHandler = resultHandler;
        this.events = events;
    }

    @Override
    public void run() {

        SLog.d(TAG, "Execute PostEventsTask.");

        try {

            // For events with csi 5, 3 and 5, this builds {3: [second], 5: [first, third]}.
            TreeMap<Long,EventList> eventsByCsi = new TreeMap<>();

            for( MobileEvent e : events ) {
                EventList csiEvents = eventsByCsi.get(e.getcsi());
                if( csiEvents == null ) {
                    csiEvents = new EventList();
                    eventsByCsi.put(e.getcsi(), csiEvents);
                }
                csiEvents.add(e);
            }

            // A descending view; in the example above it yields group 5 before group 3.
            Map<Long,EventList> descending = eventsByCsi.descendingMap();

            for( EventList eventList : descending.values() ) {

                // A fresh services instance is made for each group.
                MidtierServices midtierServices = MidtierServicesFactory.newMidtierServices();

                // get(0) cannot fail, because a group is created only when its first event is
                // added.
                SLog.d(PostEventsTask.class.getSimpleName(), String.format(Locale.getDefault(), "Posting %d events for CSI: %d", eventList.size(), eventList.get(0).getcsi()));

                // The sort happens in place on the list that is later passed to the handler, so
                // handlers see events in date order.
                Collections.sort(eventList, new Comparator<MobileEvent>() {
                    @Override
                    public int compare(MobileEvent lhs, MobileEvent rhs) {
                        return lhs.getEventDateTime().compareTo(rhs.getEventDateTime());
                    }
                });

                try {
                    midtierServices.postEvents(eventList);
                    if( resultHandler != null ) {
                        resultHandler.handleSuccess(eventList);
                    }
                } catch (MidtierServicesException e) {
                    SLog.e(TAG, "Error posting events: %s::%s", e.getClass().getSimpleName(), e.getLocalizedMessage());
                    if( resultHandler != null ) {
                        resultHandler.handleFailure(eventList, e);
                    }
                }
            }
        } catch( Throwable t ) {
            // A null events list also ends up here, as does any other unexpected error.
            SLog.e(t, TAG, "Error in background task: " + t.getLocalizedMessage());
            // Groups not yet sent get no handler call once the collector is shut down here.
            SASCollector.getInstance().shutdown();
        }
    }
}
