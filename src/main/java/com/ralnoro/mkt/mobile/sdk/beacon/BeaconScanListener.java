package com.ralnoro.mkt.mobile.sdk.beacon;

/**
 * Told when a scan finds a monitored beacon that was not in range before.
 */
public interface BeaconScanListener {
	void newBeaconInRange(String fenceId, Beacon beacon);
}
