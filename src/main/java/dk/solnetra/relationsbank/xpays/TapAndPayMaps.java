/*
 * Builds two-way lookup tables between Tap and Pay integer constants and their constant names, for
 * token service providers, card networks, issuer error codes and token states. Each *Names map
 * goes from code to name, and each *Codes map is its inverse. The constructor fills all eight
 * maps, so an instance is ready as soon as it exists. Other classes read the protected maps
 * directly: the wrapper turns caller strings such as "TOKEN_PROVIDER_VISA" into codes, and the
 * plugin turns token state codes back into names for its replies.
 */
package dk.solnetra.relationsbank.xpays;

import com.google.android.gms.tapandpay.TapAndPay;

import java.util.HashMap;

public class TapAndPayMaps {
    /**
     * The maps are raw types, so readers must cast what they get, for example to Integer after a
     * *Codes lookup. Keys in the *Names maps are autoboxed Integers, so a lookup with an int such
     * as a token state matches them.
     */
    protected HashMap providerNames = new HashMap<>();
    protected HashMap networkNames = new HashMap<>();
    protected HashMap errorNames = new HashMap<>();
    protected HashMap stateNames = new HashMap<>();

    /**
     * Each *Codes map must hold the exact inverse of its *Names map; a constant added to only one
     * put method becomes either accepted but never reported by name, or reported but never
     * accepted.
     */
    protected HashMap providerCodes = new HashMap<>();
    protected HashMap networkCodes = new HashMap<>();
    protected HashMap errorCodes = new HashMap<>();
    protected HashMap stateCodes = new HashMap<>();

    /**
     * Fill order does not matter because no put method reads another map.
     */
    public TapAndPayMaps() {
        this.putStateNames();
        this.putNetworkNames();
        this.putErrorNames();
        this.putProviderNames();
        this.putStateCodes();
        this.putNetworkCodes();
        this.putErrorCodes();
        this.putProviderCodes();
    }

    private void putNetworkNames() {
        networkNames.put(TapAndPay.CARD_NETWORK_VISA, "CARD_NETWORK_VISA");
        networkNames.put(TapAndPay.CARD_NETWORK_MASTERCARD, "CARD_NETWORK_MASTERCARD");
    }

    private void putNetworkCodes() {
        networkCodes.put("CARD_NETWORK_VISA", TapAndPay.CARD_NETWORK_VISA);
        networkCodes.put("CARD_NETWORK_MASTERCARD", TapAndPay.CARD_NETWORK_MASTERCARD);
    }

    private void putErrorNames() {
        // These error codes are literals rather than library constants; 15005 is the code
        // TapAndPayResults rejects as AttestationError, and 15002 is the one XpaysPlugin checks
        // for a missing wallet.
        errorNames.put(15002, "TAP_AND_PAY_NO_ACTIVE_WALLET");
        errorNames.put(15003, "TAP_AND_PAY_TOKEN_NOT_FOUND");
        errorNames.put(15004, "TAP_AND_PAY_INVALID_TOKEN_STATE");
        errorNames.put(15005, "TAP_AND_PAY_ATTESTATION_ERROR");
        errorNames.put(15009, "TAP_AND_PAY_UNAVAILABLE");
    }

    private void putErrorCodes() {
        errorCodes.put("TAP_AND_PAY_NO_ACTIVE_WALLET", 15002);
        errorCodes.put("TAP_AND_PAY_TOKEN_NOT_FOUND", 15003);
        errorCodes.put("TAP_AND_PAY_INVALID_TOKEN_STATE", 15004);
        errorCodes.put("TAP_AND_PAY_ATTESTATION_ERROR", 15005);
        errorCodes.put("TAP_AND_PAY_UNAVAILABLE", 15009);
    }

    private void putProviderCodes() {
        providerCodes.put("TOKEN_PROVIDER_VISA", TapAndPay.TOKEN_PROVIDER_VISA);
        providerCodes.put("TOKEN_PROVIDER_MASTERCARD", TapAndPay.TOKEN_PROVIDER_MASTERCARD);
    }

    private void putProviderNames() {
        providerNames.put(TapAndPay.TOKEN_PROVIDER_VISA, "TOKEN_PROVIDER_VISA");
        providerNames.put(TapAndPay.TOKEN_PROVIDER_MASTERCARD, "TOKEN_PROVIDER_MASTERCARD");
    }

    private void putStateNames() {
        stateNames.put(TapAndPay.TOKEN_STATE_ACTIVE, "TOKEN_STATE_ACTIVE");
        stateNames.put(TapAndPay.TOKEN_STATE_PENDING, "TOKEN_STATE_PENDING");
        stateNames.put(TapAndPay.TOKEN_STATE_SUSPENDED, "TOKEN_STATE_SUSPENDED");
        stateNames.put(TapAndPay.TOKEN_STATE_FELICA_PENDING_PROVISIONING, "TOKEN_STATE_FELICA_PENDING_PROVISIONING");
        stateNames.put(TapAndPay.TOKEN_STATE_UNTOKENIZED, "TOKEN_STATE_UNTOKENIZED");
        stateNames.put(TapAndPay.TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION, "TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION");
    }

    private void putStateCodes() {
        stateCodes.put("TOKEN_STATE_ACTIVE", TapAndPay.TOKEN_STATE_ACTIVE);
        stateCodes.put("TOKEN_STATE_PENDING", TapAndPay.TOKEN_STATE_PENDING);
        stateCodes.put("TOKEN_STATE_SUSPENDED", TapAndPay.TOKEN_STATE_SUSPENDED);
        stateCodes.put("TOKEN_STATE_FELICA_PENDING_PROVISIONING", TapAndPay.TOKEN_STATE_FELICA_PENDING_PROVISIONING);
        stateCodes.put("TOKEN_STATE_UNTOKENIZED", TapAndPay.TOKEN_STATE_UNTOKENIZED);
        stateCodes.put("TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION", TapAndPay.TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION);
    }
}
