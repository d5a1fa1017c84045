/*
 * Background task that sends a push token, device id and app id to the server through a freshly
 * created MidtierServices, and logs any exception instead of propagating it.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

/**
 * Sends updated push token to server in background.
 * 
 */
public class UpdateToken extends BaseSASCollectorTask {

    private final String logTag = UpdateToken.class.getSimpleName();
    private String token;
    private String deviceId;
	private String appId;
    
	public UpdateToken(String token, String deviceId, String appId) {
		super();
		this.token = token;
		this.deviceId = deviceId;
	  this.appId = appId;
	}

	@Override
	public void run() {
		SLog.d(logTag, "Sending token %s for device %s",token,deviceId);
		
		MidtierServices mService = MidtierServicesFactory.newMidtierServices();
		
		try {
			mService.updateToken(deviceId, token, appId);
		}
		catch (Exception e) {
			// This goes to android.util.Log directly, so it is written whatever level SLog is set
			// to.
			Log.e(logTag,"Error sending token: "+e.getLocalizedMessage());
		}
		
	}

	
	
}
