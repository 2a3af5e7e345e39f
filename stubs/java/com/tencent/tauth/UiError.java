/*
 * Stand-in for the Tencent QQ SDK's error (com.tencent.tauth.UiError). A stand-in written from
 * the app's callers, not the original code.
 */
package com.tencent.tauth;

public class UiError {

	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
