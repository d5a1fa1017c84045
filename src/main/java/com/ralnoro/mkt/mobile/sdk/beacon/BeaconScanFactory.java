package com.ralnoro.mkt.mobile.sdk.beacon;

import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;

import java.util.List;

/**
 * Makes the scan for a geofence's beacons.
 */
public class BeaconScanFactory {
	public static BeaconScan newBeaconScan(List<SimpleBeacon> beacons, String fenceId, BeaconScanListener listener) {
		return new BeaconScan(beacons, fenceId, listener);
	}
}
