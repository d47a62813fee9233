package com.fenlerel.common.util;

/**
 * Holds a task to be run later, off the UI thread.
 */
public class DelayedRunner {

    private final Runnable task;

    public DelayedRunner(Runnable task) {
        this.task = task;
    }
}
