/*
 * Holds one iBeacon identity (UUID, major, minor) plus a signal range. Equality and hashing use
 * only the identity and ignore range.
 */
package com.ralnoro.mkt.mobile.sdk.beacon;

/**
 * UUID, major, minor and signal range for a region.
 * 
 */
public class Beacon {

	private String uuid;
	private Short major;
	private Short minor;
	private Float range;

	public Beacon(String uuid, Short major, Short minor, Float range) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.range = range;
	}

	public Short getMajor() {
		return major;
	}

	public Short getMinor() {
		return minor;
	}

	public Float getRange() {
		return range;
	}

	public String getUUID() {
		return uuid;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Beacon) {
			Beacon other = (Beacon) o;
			if (this.getUUID().equals(other.getUUID())) {
				if (this.getMajor().equals(other.getMajor())) {
					if (this.getMinor().equals(other.getMinor())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the joined text of the three identity fields, so beacons that are equal under
		// equals share a hash. For example, "AB", 1, 2 hashes "AB12".
		return (uuid + major + minor).hashCode();
	}

	@Override
	public String toString() {
		// Gives identity then range, e.g. "AB::1::2 (-59.0)".
		return uuid + "::" + major + "::" + minor + " (" + range + ")";
	}
}
