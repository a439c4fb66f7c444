/*
 * Supplies the Robolectric runner both test classes use, and play, which runs a script call and
 * then waits until its background threads and main-looper tasks have finished.
 */
package com.syverel.loner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Set;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's Android jar holds a few old org.apache.http classes that clash with HttpClient 4.5:
 * this runner leaves that package to the class path, where HttpClient 4.5 stands whole.
 */
public class LonerTestRunner extends RobolectricTestRunner {

    public LonerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
    }

    /** Runs a call as a Unity script does, then waits for the threads it started and the main looper. */
    public static void play(Runnable call) throws InterruptedException {
        // Takes a snapshot of the live threads, so that only the threads the call starts are
        // joined afterwards, each for at most 10 seconds. A thread started after the second
        // snapshot is not waited for.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        call.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (!before.contains(thread)) thread.join(10000);
        // Tasks the joined threads posted to the main looper run only here, after every join.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
