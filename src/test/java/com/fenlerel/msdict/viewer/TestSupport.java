package com.fenlerel.msdict.viewer;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Lets the engine's worker thread and the main looper finish what a step started. */
final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (at most about five seconds). */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met");
    }

    /** Runs the main looper while the worker thread answers (about half a second). */
    static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
