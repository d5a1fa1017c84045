/*
 * Turns Tap and Pay activity results and token records into Capacitor replies.
 * XpaysPlugin.handleOnActivityResult calls the three on*Result methods with the call it saved
 * before launching the activity. Each method settles that call once, resolving on
 * Activity.RESULT_OK and otherwise rejecting, with the result code attached except on delete.
 * toJsObject flattens a TokenInfo into the field names the JavaScript side reads, reusing
 * tokenReferenceId as the push-tokenize reply does.
 */
package dk.solnetra.relationsbank.xpays;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.tapandpay.issuer.TokenInfo;

public abstract class TapAndPayResults {
    public static void onCreateWalletResult(PluginCall call, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            call.resolve();
        } else {
            JSObject ret = new JSObject();
            // The raw result code goes back under errorCode, so the caller can tell a cancel
            // (RESULT_CANCELED, which is 0) from other failures.
            ret.put("errorCode", resultCode);
            call.reject("Unexpected error when creating wallet", ret);
        }
    }

    public static void onPushTokenizeResult(PluginCall call, int resultCode, Intent data) {
        JSObject ret = new JSObject();

        switch (resultCode) {
            case Activity.RESULT_OK:
                // On success the issuer token id arrives as an Intent extra, so data must be
                // non-null for RESULT_OK.
                String tokenId = data.getStringExtra("extra_issuer_token_id");
                ret.put("tokenReferenceId", tokenId);
                call.resolve(ret);
                break;
            case Activity.RESULT_CANCELED:
                ret.put("errorCode", resultCode);
                call.reject("ResultCanceled", ret);
                break;
            // attestation error status code
            case 15005:
                ret.put("errorCode", resultCode);
                call.reject("AttestationError", ret);
                break;
            // Any other code lands here with the generic message but keeps the exact code in
            // errorCode.
            default:
                ret.put("errorCode", resultCode);
                call.reject("Unknown", ret);
                break;
        }
    }

    public static void onDeleteTokenResult(PluginCall call, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Call succeeded
            call.resolve();
        } else {
            // Unlike the other handlers this attaches no errorCode, so callers see only the
            // message.
            call.reject("Unexpected error occurred while deleting token");
        }
    }

    public static JSObject toJsObject(TokenInfo tokenInfo) {
        JSObject obj = new JSObject();
        obj.put("tokenReferenceId", tokenInfo.getIssuerTokenId());
        obj.put("issuerName", tokenInfo.getIssuerName());
        obj.put("fpanLastFour", tokenInfo.getFpanLastFour());
        obj.put("dpanLastFour", tokenInfo.getDpanLastFour());
        obj.put("tokenServiceProvider", tokenInfo.getTokenServiceProvider());
        // Network and provider are sent as the library's integer codes, not as the names that
        // pushTokenize accepts as input.
        obj.put("cardNetwork", tokenInfo.getNetwork());
        obj.put("isDefaultToken", tokenInfo.getIsDefaultToken());
        obj.put("portfolioName", tokenInfo.getPortfolioName());
        return obj;
    }
}
