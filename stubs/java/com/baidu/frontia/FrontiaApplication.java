/*
 * Stand-in for the Baidu Frontia SDK's application class (com.baidu.frontia.FrontiaApplication),
 * which the app's StationApplication extends. A stand-in written from the app's callers, not the
 * original code; the SDK has nothing to set up here, so it is a plain Application.
 */
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
