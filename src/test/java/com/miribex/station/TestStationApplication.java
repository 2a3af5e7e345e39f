package com.miribex.station;

/**
 * Robolectric uses this in place of StationApplication under test (its Test-prefix rule). It
 * calls onTerminate after every test, and the app's own onTerminate ends the process, which
 * would end the whole test run; this one only stops the location service.
 */
public class TestStationApplication extends StationApplication {

    @Override
    public void onTerminate() {
        StopSubmitLocationService();
    }
}
