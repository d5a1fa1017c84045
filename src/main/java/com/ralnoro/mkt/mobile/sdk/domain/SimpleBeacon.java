package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * A beacon monitored inside a geofence, as the tag server describes it.
 */
public class SimpleBeacon {
	private String beaconUUID;

	public String getBeaconUUID() { return beaconUUID; }
}
