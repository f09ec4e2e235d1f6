package com.velrobex.android.truehb;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, except that the calendar library's classes (package sun.bob.mcalendarview,
 * which Robolectric never loads into its sandbox because of the "sun." prefix) are loaded there
 * like the app's own, so that MCalendarView is built on the sandbox's View.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        // Makes this configuration differ from the stock one, so no stock sandbox is reused for it.
        b.doNotAcquireClass("sun.bob.mcalendarview.AppTestRunnerMarker");
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith("sun.bob.mcalendarview.") || super.shouldAcquire(name);
            }
        };
    }
}
