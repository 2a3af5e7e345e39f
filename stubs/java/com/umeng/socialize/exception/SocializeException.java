/*
 * Stand-in for the Umeng social SDK's error (com.umeng.socialize.exception.SocializeException).
 * A stand-in written from the app's callers, not the original code.
 */
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {

	public SocializeException(String message) {
		super(message);
	}
}
