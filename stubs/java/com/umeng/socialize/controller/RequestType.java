/*
 * Stand-in for the Umeng social SDK's service kinds (com.umeng.socialize.controller.RequestType).
 * A stand-in written from the app's callers, not the original code.
 */
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
