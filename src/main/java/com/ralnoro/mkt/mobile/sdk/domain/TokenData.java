/*
 * Holds the three fields of a push-token update and exposes setters but no getters.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * Body of the push-token PUT.
 */
public class TokenData {
	private String deviceId;
	private String token;
	private String appId;

	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
	public void setToken(String token) { this.token = token; }
	public void setAppId(String appId) { this.appId = appId; }
}
