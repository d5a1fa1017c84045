package com.ralnoro.mkt.mobile.sdk.id;

/**
 * Makes new unique ids, such as the device id.
 */
public interface IDProvider {
	String generateID();
}
