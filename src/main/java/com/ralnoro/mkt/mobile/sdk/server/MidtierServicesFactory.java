package com.ralnoro.mkt.mobile.sdk.server;

/**
 * Makes the tag-server client; each batch of work gets a new one.
 */
public class MidtierServicesFactory {
	public static MidtierServices newMidtierServices() {
		return new MidtierServices();
	}
}
