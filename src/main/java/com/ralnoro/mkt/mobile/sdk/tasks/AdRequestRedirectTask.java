/*
 * Fetches the redirect URL for an ad spot on a background task. It polls a new MidtierServices
 * instance for a session every 500 ms for up to 10 seconds. It then requests the redirect using
 * the collector's device and application IDs. Failures gather in one field, and the finally block
 * calls either handleError or handleResult, so a set handler is notified once per run.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.AdRequestRedirect;
import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

public class AdRequestRedirectTask extends BaseSASCollectorTask {

    public static final String TAG = AdRequestRedirectTask.class.getSimpleName();

    /**
     * handleResult may receive null when the server returns no redirect or the spot ID is unknown.
     */
    public interface ResultHandler {
        void handleResult(String redirectUrl);
        void handleError(MidtierServicesException e);
    }

    private String spotId;

    private String redirectUrl = null;
    private MidtierServicesException error = null;

    private ResultHandler resultHandler;

    public AdRequestRedirectTask(String spotId, ResultHandler resultHandler) {
        this.spotId = spotId;
        this.resultHandler = resultHandler;
    }

    @Override
    public void run() {

        try {
            MidtierServices midtierServices = MidtierServicesFactory.newMidtierServices();

            // Budget in milliseconds: 10000 / 500 gives 20 session checks, about 10 seconds of
            // waiting, before giving up.
            long timeLeft = 10000L;
            boolean foundSession = false;
            do {
                if( midtierServices.hasSession() ) {
                    foundSession = true;
                    break;
                } else {
                    SLog.d(TAG, "Waiting for session...");
                    SystemClock.sleep(500);
                    timeLeft -= 500;
                }
            } while( timeLeft > 0 );

            // A timeout is reported through the same error field as server failures, with only a
            // detailed message set.
            if( !foundSession ) {
                ErrorData errorData = new ErrorData();
                errorData.setDetailedMessage("Timeout waiting for session to establish.");
                error = new MidtierServicesException(errorData);
            } else {
                String deviceId = SASCollector.getInstance().getDeviceID();
                String applicationId = SASCollector.getInstance().getApplicationID();

                AdRequestRedirect adRequestRedirect = midtierServices.getAdRequestRedirect(spotId, deviceId, applicationId);

                if( adRequestRedirect != null ) {
                    redirectUrl = adRequestRedirect.getUrl();
                } else {
                    SLog.e(TAG, "Invalid response for ad redirect.");
                }
            }
        } catch (MidtierServicesException e) {

            // A 404 is logged but not stored in error, so the handler gets handleResult with a
            // null URL instead of handleError.
            if( e.getErrorData().getCode() == 404 ) {
                SLog.e(TAG, "Spot ID %s not found.", spotId);
            } else {
                SLog.e(TAG, "Error getting Ad redirect: " + e.getLocalizedMessage());
                error = e;
            }
        } catch(Throwable t) {
            // Any other failure is wrapped, so the handler still receives a
            // MidtierServicesException with code -1.
            error = new MidtierServicesException(t);
        } finally {
            // Runs on every path, including the timeout and the 404 case, so a set handler is
            // always told the outcome.
            if( resultHandler != null ) {
                if( error != null ) {
                    resultHandler.handleError(error);
                } else {
                    resultHandler.handleResult(redirectUrl);
                }
            }
        }
    }
}
