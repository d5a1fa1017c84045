package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * The geofence look-up's answer: the fences near the device and the region around them, whose
 * exit means "load again".
 */
public class GeofenceContainer {
	private SimpleGeofence[] regions;
	private SimpleGeofence boundingRegion;

	public SimpleGeofence[] getRegions() { return regions; }
	public void setRegions(SimpleGeofence[] regions) { this.regions = regions; }

	public SimpleGeofence getBoundingRegion() { return boundingRegion; }
}
