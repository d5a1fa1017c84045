package com.ralnoro.mkt.mobile.sdk.util;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;

import java.security.SecureRandom;

/**
 * Load ids: the time in milliseconds with 16 random bits XORed with the device id's seed, in hex,
 * so that loads of different devices in the same millisecond still differ.
 */
public class AndroidXorIdProvider {
	private final SecureRandom random = new SecureRandom();

	public String generateLoadId() {
		int seed = InternalSingleton.get().getSessionData().getDeviceIdSeed();
		long low = (random.nextInt(0x10000) ^ seed) & 0xffff;
		return Long.toHexString((System.currentTimeMillis() << 16) | low);
	}
}
