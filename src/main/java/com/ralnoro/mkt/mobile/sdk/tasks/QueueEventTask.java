/*
 * Turns a list of collector events into MobileEvent records and pushes them as one batch to the
 * OfflineEventManager singleton. The constructor fixes a single timestamp and session indicator
 * that every event in the batch shares. run converts each event with createEvent and then makes
 * one push call after the loop. createEvent flattens any cart items into numbered "cartitem.N"
 * attributes plus a "totalCartItems" count.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.offline.OfflineEventManager;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Task to put one or more new events into the offline push queue.
 * 
 */
public class QueueEventTask extends BaseSASCollectorTask {
	
    private final String logTag = QueueEventTask.class.getSimpleName();
	   
	private Date createdDate = null;
	
	private List<SASCollectorEvent> events = null;
	
	private MobileEvent.SessionIndicator sessionIndicator = MobileEvent.SessionIndicator.NONE;	
	
	public QueueEventTask(List<SASCollectorEvent> events,MobileEvent.SessionIndicator sessionIndicator) {
		super();
		// The date is taken when the task is built, not when it runs, so a task deferred by the
		// executor still carries its creation time.
		this.createdDate = new Date();
		this.events = events;		
		this.sessionIndicator = sessionIndicator; 
		
	}
	
	/**
	 * Builds one MobileEvent. Cart entries are added to the map returned by getAttributes when it
	 * is non-null, or to a new map otherwise.
	 */
	protected MobileEvent createEvent(SASCollectorEvent asEvent) {
		MobileEvent newEvent = new MobileEvent();
		newEvent.setEventType(asEvent.getEventKey());
		
		Map<String, String> attrs = asEvent.getAttributes();
		if (attrs == null) {
			attrs = new HashMap<>();
		}
		
		List<Map<String, String>> cartItems = asEvent.getCartItems();
		// Example: items {sku=A, qty=2} and {sku=B} give totalCartItems "2", cartitem.1
		// "sku=A&qty=2" and cartitem.2 "sku=B". Numbering starts at 1, and pair order follows the
		// map's key set.
		if (cartItems.size()>0) {
			attrs.put("totalCartItems", ""+cartItems.size());
			Iterator<Map<String, String>> it = cartItems.iterator();
			int i = 1;
			while (it.hasNext()) {
				Map<String, String> itemMap = it.next();
				Set<String> entries = itemMap.keySet();
			
				StringBuilder labelBuilder = new StringBuilder();
				Iterator<String> eIter = entries.iterator();
				boolean moreItems = false;
				
				while (eIter.hasNext()) {
					String key = eIter.next();
					String value = itemMap.get(key);				
					// "&" goes only between pairs, never first. Pair order follows the item map's
					// key-set iteration order.
					labelBuilder.append(moreItems?"&":"");
					labelBuilder.append(key);
					labelBuilder.append("=");
					labelBuilder.append(value);
					moreItems = true;
				}
				
				
				String label = labelBuilder.toString();
				attrs.put("cartitem."+i,label);
			   i++;
			}
		}
		newEvent.setEventAttributes(attrs);
		
		// These values come from the task, so they are identical for every event in the batch.
		newEvent.setSessionIndicator(this.sessionIndicator); 
		newEvent.setEventDateTime(this.createdDate);
		
		newEvent.setDeviceId(SASCollector.getInstance().getDeviceID());
		newEvent.setAppId(SASCollector.getInstance().getApplicationID());
		return newEvent;
	}

	public List<SASCollectorEvent> getEvents() {
		return events;
	}
	
	public MobileEvent.SessionIndicator getSessionIndicator() {
		return sessionIndicator;
	}

	/** {@inheritDoc}
	 * 
	 * Take the events contained in the task and create push events.
	 */
	@Override
	public void run() {
		// One try wraps both the loop and the push, so an exception on any event means no event
		// from this batch is pushed.
		try {
			ArrayList<MobileEvent> eList = new ArrayList<>();			
			
			for (SASCollectorEvent e : events) {
				MobileEvent toSend = createEvent(e);
				eList.add(toSend);
				SLog.d(logTag,"Queuing event: %s",e.getEventKey());				
			}
			// Only one push call is made, and only after every event has been converted.
			OfflineEventManager.getInstance().push(eList);			
			
		}
		catch (Exception exc) {
			SLog.e(logTag,"Error queuing event: %s", exc.getMessage());
			SLog.fullException(logTag,"QueueEventTask",exc);
		}
	}
}
