/*
 * Asks the server to detach an identity, can then force a new session, and reports success or
 * failure through a boolean callback. The session reset marks the next session as first and queues
 * an internal focus event with FORCE_NEW_SESSION.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;

public class DetachIdentity extends BaseSASCollectorTask {

    private final String logTag = DetachIdentity.class.getSimpleName();

    private SASCollector.DetachIdentityCallback callback;
    private String identity;
    private boolean resetSession;

    public DetachIdentity(String identity, boolean resetSession, SASCollector.DetachIdentityCallback callback) {
        super();
        this.callback = callback;
        this.identity = identity;
        this.resetSession = resetSession;
    }

    @Override
    public void run() {

        // Created outside the try, so a failure here is not caught and the callback is not
        // invoked.
        MidtierServices midtierServices = MidtierServicesFactory.newMidtierServices();

        try {
            midtierServices.detachIdentity(identity);
            // The reset runs only after the detach call returned without throwing.
            if (this.resetSession) {
                // Set before the focus event is queued, so code that reads the flag while handling
                // that event sees true.
                InternalSingleton.get().getSessionData().setFirstSession(true);
                InternalSingleton.get().addAppEventInternal(new SASCollectorEvent("focus", null), MobileEvent.SessionIndicator.FORCE_NEW_SESSION);
            }
            if(this.callback != null) {
                this.callback.onComplete(true);
            }
        }
        catch (Throwable t) {
            Log.e(logTag, "Error detaching identity: " + t.getLocalizedMessage());
            if(this.callback != null) {
                this.callback.onComplete(false);
            }
        }
    }

}
