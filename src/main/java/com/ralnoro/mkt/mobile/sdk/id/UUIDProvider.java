package com.ralnoro.mkt.mobile.sdk.id;

import java.util.UUID;

/**
 * Random UUIDs in their usual hex-and-dash form.
 */
public class UUIDProvider implements IDProvider {
	@Override
	public String generateID() {
		return UUID.randomUUID().toString();
	}
}
