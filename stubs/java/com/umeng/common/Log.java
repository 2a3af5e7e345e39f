/*
 * Stand-in for the Umeng SDK's log switch (com.umeng.common.Log). A stand-in written from the
 * app's callers, not the original code. The app turns the SDK's logging off outside the dev
 * build; the stand-in logs nothing either way.
 */
package com.umeng.common;

public class Log {

	public static boolean LOG = true;
}
