/*
 * Replaces the app class under Robolectric with a teardown that resets the state one test would
 * otherwise leave for the next: the location service and the stored last fix.
 */
package com.miribex.station;

import com.miribex.station.service.SubmitLocationService;

/**
 * Robolectric uses this in place of StationApplication under test (its Test-prefix rule). It
 * calls onTerminate after every test, and the app's own onTerminate ends the process, which
 * would end the whole test run; this one only stops the location service.
 * Robolectric keeps the app's static fields from one test to the next (one class loader), where
 * a real device would start a new process: the service is ended here (no host runs the stop
 * after the test), else the next test's service sees it still running and never starts its
 * location client, and the last fix is cleared.
 */
public class TestStationApplication extends StationApplication {

    @Override
    public void onTerminate() {
        stopSubmitLocationService();
        // getInstance is null in tests that never started the service, so this check keeps
        // onDestroy from being called on nothing.
        if (SubmitLocationService.getInstance() != null) {
            SubmitLocationService.getInstance().onDestroy();
        }
        latitude = 0;
        longitude = 0;
    }
}
