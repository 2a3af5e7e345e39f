/*
 * Supplies the runner that UpdateRulesTest names in @RunWith. JUnit builds it through the public
 * constructor taking the test class. For each test method it takes Robolectric's default sandbox
 * class-loader setup and excludes one package from it, so that package loads from the ordinary
 * class path.
 */
package com.miribex.station;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the Apache HTTP classes taken from the class path (httpclient 4.5,
 * which the app ships with) rather than from android-all, whose few old org.apache.http classes
 * would otherwise win inside the sandbox and break https in httpclient.
 */
public class StationTestRunner extends RobolectricTestRunner {

    public StationTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The Builder starts from a copy of the default configuration, so every other package rule
        // stays as it was and only this exclusion is added.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
