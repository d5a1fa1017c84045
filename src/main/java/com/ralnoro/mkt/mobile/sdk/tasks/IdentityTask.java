/*
 * Sends one identity (its value and type, with a user ID) to the server along with fresh device
 * and application information. It then reports success or failure through an optional boolean
 * callback. The application ID and the current load ID are read from the collector singletons when
 * the task runs, not when it is built.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.content.Context;
import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.DeviceAndApplicationInfoHelper;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.IdentityData;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;

import java.util.Map;

public class IdentityTask extends BaseSASCollectorTask {

    private final String logTag = IdentityTask.class.getSimpleName();

    private SASCollector.IdentityCallback callback;

    private Context context;

    private String type;
    private String value;
    private String userId;

    public IdentityTask(Context context, String value, String type, String userId, SASCollector.IdentityCallback callback) {
        super();
        this.context = context;
        this.type = type;
        this.value = value;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public void run() {

        // Created before the try, so a failure here skips the callback.
        MidtierServices midtierServices = MidtierServicesFactory.newMidtierServices();

        try {

            // Build variables using the latest device/application data
            Map<String,String> eventVariables = DeviceAndApplicationInfoHelper.buildDeviceInfo(context);

            // The payload mixes constructor arguments with state read now: the app ID, the
            // session's current load ID and the device info map built just above.
            IdentityData identityData = new IdentityData();
            identityData.setType(this.type);
            identityData.setValue(this.value);
            identityData.setAppId(SASCollector.getInstance().getApplicationID());
            identityData.setLoadId(InternalSingleton.get().getSessionData().getCurrentLoadId());
            identityData.setVariables(eventVariables);

            // userId travels beside the payload rather than inside identityData.
            midtierServices.identity(this.userId, identityData);

            if(this.callback != null) {
                this.callback.onComplete(true);
            }
        }
        catch (Throwable t) {
            // Any Throwable, including a failure while building device info, is logged and
            // reported as false; nothing is rethrown.
            Log.e(logTag, "Error sending identity: " + t.getLocalizedMessage());
            if(this.callback != null) {
                this.callback.onComplete(false);
            }
        }
    }
}
