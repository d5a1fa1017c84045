package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * The spot look-up's answer: where the ad is fetched from.
 */
public class AdRequestRedirect {
	private String url;

	public String getUrl() { return url; }
}
