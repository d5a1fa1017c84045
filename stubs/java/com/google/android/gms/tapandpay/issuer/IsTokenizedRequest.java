/*
 * Copies the builder's identifier, network and token service provider into a request that cannot
 * change.
 */
package com.google.android.gms.tapandpay.issuer;

/**
 * Stand-in for the TapAndPay SDK's is-tokenized request (see TapAndPayClient): a card by its last
 * digits, network and token service provider.
 */
public class IsTokenizedRequest {
    private final String identifier;
    private final int network;
    private final int tokenServiceProvider;

    private IsTokenizedRequest(Builder builder) {
        this.identifier = builder.identifier;
        this.network = builder.network;
        this.tokenServiceProvider = builder.tokenServiceProvider;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getNetwork() {
        return network;
    }

    public int getTokenServiceProvider() {
        return tokenServiceProvider;
    }

    public static class Builder {
        private String identifier;
        private int network;
        private int tokenServiceProvider;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setNetwork(int network) {
            this.network = network;
            return this;
        }

        public Builder setTokenServiceProvider(int tokenServiceProvider) {
            this.tokenServiceProvider = tokenServiceProvider;
            return this;
        }

        public IsTokenizedRequest build() {
            return new IsTokenizedRequest(this);
        }
    }
}
