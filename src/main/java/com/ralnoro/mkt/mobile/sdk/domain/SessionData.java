/*
 * Holds the session fields for several threads. Each field is volatile, so a write is seen by
 * other threads, but every field is read and written on its own. Callers that update several
 * fields together get no atomic snapshot.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * The collector's session state, shared by the event thread and the tasks. Zero and null mean
 * "none yet", so the first event opens a session.
 */
public class SessionData {
	private volatile String currentSessionId;
	/**
	 * Not reset by clear().
	 */
	private volatile boolean firstSession;
	/**
	 * Also kept by clear(), like firstSession.
	 */
	private volatile int deviceIdSeed;
	private volatile String currentLoadId;
	private volatile long lastEvent;
	private volatile long lastNewSession;
	private volatile String lastDeviceId;
	private volatile long currentCSI;
	private volatile String lastLoadUri;

	/** Forgets the session; firstSession is the device's and stays. */
	public void clear() {
		// Every other field goes back to its "none yet" value, so the next event opens a new
		// session.
		currentSessionId = null;
		currentLoadId = null;
		lastEvent = 0;
		lastNewSession = 0;
		lastDeviceId = null;
		currentCSI = 0;
		lastLoadUri = null;
	}

	public String getCurrentSessionId() { return currentSessionId; }
	public void setCurrentSessionId(String currentSessionId) { this.currentSessionId = currentSessionId; }

	public boolean isFirstSession() { return firstSession; }
	public void setFirstSession(boolean firstSession) { this.firstSession = firstSession; }

	public int getDeviceIdSeed() { return deviceIdSeed; }
	public void setDeviceIdSeed(int deviceIdSeed) { this.deviceIdSeed = deviceIdSeed; }

	public String getCurrentLoadId() { return currentLoadId; }
	public void setCurrentLoadId(String currentLoadId) { this.currentLoadId = currentLoadId; }

	public long getLastEvent() { return lastEvent; }
	public void setLastEvent(long lastEvent) { this.lastEvent = lastEvent; }

	public long getLastNewSession() { return lastNewSession; }
	public void setLastNewSession(long lastNewSession) { this.lastNewSession = lastNewSession; }

	public String getLastDeviceId() { return lastDeviceId; }
	public void setLastDeviceId(String lastDeviceId) { this.lastDeviceId = lastDeviceId; }

	public long getCurrentCSI() { return currentCSI; }
	public void setCurrentCSI(long currentCSI) { this.currentCSI = currentCSI; }

	public String getLastLoadUri() { return lastLoadUri; }
	public void setLastLoadUri(String lastLoadUri) { this.lastLoadUri = lastLoadUri; }
}
