/*
 * Unchecked exception that carries ErrorData describing a failed server call, plus a URL that
 * callers may set after construction.
 */
package com.ralnoro.mkt.mobile.sdk.server;

import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;

public class MidtierServicesException extends RuntimeException {
    private ErrorData errorData;
    private String url;

    /**
     * The exception's own message stays null here; the details live only in the given ErrorData.
     */
    public MidtierServicesException(ErrorData errorData) {
        this.errorData = errorData;
    }

    /**
     * Wrapping a throwable sets code -1 and copies the cause's localized message, so getErrorData
     * is filled on this path.
     */
    public MidtierServicesException(Throwable cause) {
        super(cause);
        this.errorData = new ErrorData();
        this.errorData.setCode(-1);
        this.errorData.setMessage(cause.getLocalizedMessage());
    }

    public ErrorData getErrorData() { return this.errorData; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }
}
