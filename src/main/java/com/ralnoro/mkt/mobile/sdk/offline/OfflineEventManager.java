package com.ralnoro.mkt.mobile.sdk.offline;

import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.DeviceAndApplicationInfoHelper;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.tasks.PersistEventsTask;
import com.ralnoro.mkt.mobile.sdk.tasks.PostEventsTask;
import com.ralnoro.mkt.mobile.sdk.util.AndroidXorIdProvider;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background runnable which manages the buffer of events. Buffered events are posted to the server
 * when it is available, otherwise they are persisted to the offline DB.
 */
public class OfflineEventManager implements Runnable, PostEventsTask.ResultHandler {
	/**
	 * Set by the constructor and cleared when run() exits, so getInstance after the loop ends
	 * creates a new manager.
	 */
	private static OfflineEventManager instance;

	/**
	 * Milliseconds: 120000 is a two-minute idle gap, and 600000 is a ten-minute limit from session
	 * start.
	 */
	public static long sessionTimeout = 120 * 1000;
	public static long sessionMax = 600 * 1000;
	private final static String csiFile = OfflineEventManager.class.getName() + ".csi";
	private final String TAG = OfflineEventManager.class.getSimpleName();
	private static long pollDelay = 5000;

	private AtomicBoolean running = new AtomicBoolean(false);

	private List<MobileEvent> buffer;
	
	private boolean dbCleared = false;

	private AndroidXorIdProvider idProvider = null;
	private void updateSessionState(MobileEvent event) {
		SessionData sessionData = InternalSingleton.get().getSessionData();
		long eventTime = event.getEventDateTime().getTime();
		boolean createSessionStart = false;
		String flags = event.getEventDetail("flags");

		// For example, an event 150000 ms after the previous one exceeds sessionTimeout and starts
		// a new session.
		if (eventTime - sessionData.getLastEvent() > sessionTimeout || eventTime - sessionData.getLastNewSession() > sessionMax)
		{
			createSessionStart = true;
			SLog.d(TAG,"Session timed out.");
		}

		MobileEvent.SessionIndicator sessionIndicator = event.getSessionIndicator();
		SLog.d(TAG, "Session indicator is " + sessionIndicator.name());
		String loadUri = ""; // default to home page load if not set
		// These events get a session id made from the device id without hyphens. They never change
		// the session, load or last-event state.
		if (sessionIndicator == MobileEvent.SessionIndicator.NO_NEW_SESSION) {
			event.setSessionId(event.getDeviceId().replace("-", ""));
			event.getEventAttributes().put("FromMobileWorker","yes");
			createSessionStart = false;
		}
		else if (sessionIndicator == MobileEvent.SessionIndicator.FORCE_NEW_SESSION || createSessionStart || !event.getDeviceId().equals(sessionData.getLastDeviceId())) {
			SLog.d(TAG,"Starting new session. %d %d %d %d %s %s",eventTime - sessionData.getLastEvent(), eventTime - sessionData.getLastNewSession(), sessionTimeout,
				sessionMax, InternalSingleton.get().getSessionData().getLastDeviceId(), event.getDeviceId());
			sessionData.setCurrentCSI(System.currentTimeMillis());
			sessionData.setLastNewSession(eventTime);
			sessionData.setLastDeviceId(event.getDeviceId());
			sessionData.setCurrentSessionId(null);
			event.getEventAttributes().putAll(DeviceAndApplicationInfoHelper.buildDeviceInfo(InternalSingleton.get().getApplication()));
			// Flags are pipe-separated markers appended to any existing value: "ns" for a new
			// session, "nl" for a new load, e.g. "ns|nl".
			flags = flags!=null?flags + "|ns" : "ns";
			createSessionStart = true;
		} else {
			// identity events within a session also carry the device info
			if ("identity".equals(event.getEventType()))
				event.getEventAttributes().putAll(DeviceAndApplicationInfoHelper.buildDeviceInfo(InternalSingleton.get().getApplication()));
			createSessionStart = false;
		}

		boolean isNewLoad;
		// A new load id is rolled on the first event, on every "load" event, and whenever a
		// session starts.
		if (sessionData.getCurrentLoadId() == null || "load".equals(event.getEventType()))
			isNewLoad = true;
		else
			isNewLoad = createSessionStart;	// load is created with the new session

		if (sessionIndicator != MobileEvent.SessionIndicator.NO_NEW_SESSION && isNewLoad ) {
			sessionData.setCurrentLoadId(idProvider.generateLoadId());
			loadUri = event.getEventDetail("uri");
			if (loadUri == null) // if we're rolling a new load without a uri we will re-use the last one used
				loadUri = sessionData.getLastLoadUri()!=null?sessionData.getLastLoadUri():"";
			else
				sessionData.setLastLoadUri(loadUri);

			// Prefixes the application id, e.g. id "A" and uri "home" gives "A/home".
			loadUri = String.format("%s/%s", SASCollector.getInstance().getApplicationID(),
					loadUri);
			event.getEventAttributes().put("uri",loadUri);

			flags = flags != null ? flags + "|nl" : "nl";
		}

		if (flags != null)
			event.getEventAttributes().put("flags",flags);

		if (sessionIndicator != MobileEvent.SessionIndicator.NO_NEW_SESSION) {
			event.setLoadId(sessionData.getCurrentLoadId());
			sessionData.setLastEvent(event.getEventDateTime().getTime());
		}

		// Every event, including NO_NEW_SESSION ones, carries the current csi.
		event.setcsi(sessionData.getCurrentCSI());
	}

	/**
	 * Lazy singleton access
	 */
	public static synchronized OfflineEventManager getInstance() {
		if (instance == null)
			instance = new OfflineEventManager();

		return instance;
	}

	/**
	 * Marks any earlier instance as stopped, so its loop exits the next time it checks the flag.
	 */
	private OfflineEventManager() {
		if (instance != null) {
			SLog.w(TAG, "Duplicate OfflineEventManager detected.");
			instance.setRunning(false);
		}

		instance = this;

		// buffer is both the lock for all access and the monitor for the run loop's wait/notify.
		buffer = new Vector<>();
		idProvider = new AndroidXorIdProvider();
	}

	/** PostEventsTask callback, pushes the events onto the temp storage DB */
	@Override
	public void handleFailure(List<MobileEvent> events, Exception e) {
		SLog.w(TAG, "Failed to post events to server, storing " + events.size() + " events. (" + e.getLocalizedMessage() + ")");
		InternalSingleton.get().getCommonExecutor().execute(new PersistEventsTask(events));
		// Marks the DB as holding events, so the next pass with the server available reads them
		// back.
		dbCleared = false;
	}

	/** PostEventsTask callback, notifies the event delivery callback */
	@Override
	public void handleSuccess(List<MobileEvent> events) {
		if (SASCollector.getInstance().isInitialized()) {
			SLog.d(TAG, events.size()+" Events successfully posted.");
			// trigger event delivery callback
			if (InternalSingleton.get().getApplication() != null && InternalSingleton.get().getEventCallback() != null) 
				for (MobileEvent evt : events) {
					InternalSingleton.get().getEventCallback().eventDelivered(evt.getEventType());
				}
		}
	}

	public boolean isRunning() {
		return running.get();
	}

	/**
	 * Wakes the manager if it is running and returns the number of buffered events.
	 */
	public int peek() {
		// Notifies only while running; otherwise it just reports the count.
		if (isRunning()) {
			synchronized (buffer) {
				SLog.d(TAG,"Peek buffer wake up.");
				buffer.notify();
			}
		}

		return buffer != null ? buffer.size() : 0;
	}

	public boolean push(List<MobileEvent> events) {
		synchronized (buffer) {
			for (MobileEvent event : events) {
				// Session state is updated under the buffer lock in push order, so events are
				// stamped in arrival order.
				updateSessionState(event);
	    		SLog.d(TAG, "Adding event (%s) to buffer.", event.getEventType());
	    		buffer.add(event);
			}
			buffer.notify();
			return true;
		}
	}

	@Override
	public void run() {
		setRunning(true);
		SLog.d(TAG, "Event Manager is running.");

		while (isRunning()) {

			// Transfer synchronized into the anonymous List
			List<MobileEvent> events = new ArrayList<>();
			// Copy and clear under the lock so push can keep adding while posting happens outside
			// it.
			synchronized (buffer) {
				events.addAll(buffer);
				buffer.clear();		// immediately clear so events can be re-added
			}
			
			MidtierServices midtier = MidtierServicesFactory.newMidtierServices();
			
			boolean serverAvailable = false;
			try {
				serverAvailable = midtier.checkConnection();
			} catch (MidtierServicesException e) {
				SLog.e(TAG,"Error checking server connection: " + e.getLocalizedMessage());
			}

			if (serverAvailable) {
				SLog.d(TAG, "Server is available.");

				if (events.size() > 0) {
					SLog.d(TAG, "Flushing " + events.size() + " buffered events.");
					InternalSingleton.exec(new PostEventsTask(this, events));
				} else
					SLog.d(TAG, "Buffer was empty.");

				events = new ArrayList<>(0);

				// even if the network is available the DB may not be setup :)
				if (!dbCleared) {
					EventsDataSource dataSource = EventsDataSource.getInstance();

					if (dataSource!=null) {
						synchronized (dataSource) {
							try {
								dataSource.open();
								events = dataSource.getRecentEvents();
								// Deleted right after reading. If posting fails, handleFailure
								// persists the events again.
								dataSource.deleteAll();
								dbCleared = true;
							} catch (SQLiteException e) {
								SLog.e(TAG, "Error accessing offline DB (%s): {%s}", e.getClass().getSimpleName(), e.getMessage());
								events = new ArrayList<>(0);
								dbCleared = false;
							} finally {
								dataSource.close();
							}
						}
						SLog.d(TAG, String.format(Locale.getDefault(), "Pulled %d from DB", events.size()));
						if (events.size() > 0) {
							InternalSingleton.exec(new PostEventsTask(this, events));
						}
					} else {
						SLog.w(TAG, "Offline event storage initialization failure.");
						// Without a data source the loop ends and the instance is cleared.
						break;
					}
				} else
					SLog.d(TAG, "DB is clean.");
			} else {
				SLog.d(TAG, "Server is unavailable.");

				if (events.size() > 0) {
					SLog.d(TAG,"Persisting "+events.size()+" events");
					InternalSingleton.get().getCommonExecutor().execute(new PersistEventsTask(events));
					dbCleared = false;
				}
			}

			// A 500 ms pause between passes lets quickly pushed events go out together.
			if (isRunning())
				SystemClock.sleep(500);

			// Waits with no timeout until push, peek or stop calls notify. The check is made again
			// under the lock, so a push just before the wait is not missed.
			if (isRunning() && buffer.size() == 0) {
				synchronized(buffer) {
					try {
						SLog.d(TAG,"No more events to send, entering deep sleep.");
						if (isRunning() && buffer.size() == 0)
							buffer.wait();
						SLog.d(TAG,"Woke up from deep sleep.");
					} catch (InterruptedException e) {
						SLog.w(TAG,"Interrupted during deep sleep: " + e.getLocalizedMessage());
					}
				}
			}
		}

		setRunning(false);
		release();
		SLog.d(TAG, "Stopped.");
	}

	private void release() {
		synchronized (OfflineEventManager.class) {
			if (instance == this)
				instance = null;
		}
	}

	public void setRunning(boolean running) {
		this.running.set(running);
	}

	/**
	 * Stops the manager and clears the buffer.
	 */
	public void stop() {
		SLog.d(TAG, "Stopping.");
		setRunning(false);
		// Wakes the loop from its deep sleep so that it ends, and lets the next initialize start a
		// new manager rather than this one while its thread is still ending.
		synchronized (buffer) {
			buffer.clear();
			buffer.notify();
		}
		release();
		// Reset so a later run rereads the DB.
		dbCleared = false;
	}

}
