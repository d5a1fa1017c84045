package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * Why a tag-server request failed: the HTTP status, or -1 for a local failure.
 */
public class ErrorData {
	private int code;
	private String message;
	private String detailedMessage;

	public int getCode() { return code; }
	public void setCode(int code) { this.code = code; }

	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }

	public String getDetailedMessage() { return detailedMessage; }
	public void setDetailedMessage(String detailedMessage) { this.detailedMessage = detailedMessage; }
}
