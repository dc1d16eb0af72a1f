package com.mivelin.redsobase.util;

/**
 * Runs work off the main thread.
 */
public class TaskManager {

    /**
     * One piece of background work. Each start() runs doInBackground once on a new thread, so
     * results for views must be posted back to the main thread.
     */
    public static abstract class ThreadTask {
        public abstract void doInBackground();

        public void start() {
            new Thread(this::doInBackground).start();
        }
    }
}
