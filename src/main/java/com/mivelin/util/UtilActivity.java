package com.mivelin.util;

/**
 * Records when the app's screens resume, pause and stop, so a resuming screen can tell whether the
 * app is coming back from background or the user only moved between its screens. Moving from
 * screen A to screen B runs A's pause, then B's resume, then A's stop; leaving the app runs the
 * pause and then the stop before anything resumes again.
 */
public class UtilActivity {
    /**
     * Longest gap between one screen's pause and the next screen's resume that still counts as a
     * move inside the app, when pauses count as background.
     */
    static final long SWITCH_TIME = 5000;

    static long resumeTime = 0;
    static long pauseTime = 0;
    static long stopTime = 0;
    static boolean isPauseCountAsBackground = false;

    public static void setActivityResumeTime() {
        resumeTime = System.currentTimeMillis();
    }

    public static void setActivityPauseTime() {
        pauseTime = System.currentTimeMillis();
    }

    public static void setActivityStopTime() {
        stopTime = System.currentTimeMillis();
    }

    /**
     * When true, a screen that stays paused for longer than SWITCH_TIME before a screen resumes
     * also counts as the app having been in background, as when another app's window covered it
     * without stopping it.
     */
    public static void setIsPauseCountAsBackground(boolean isPauseCountAsBackground) {
        UtilActivity.isPauseCountAsBackground = isPauseCountAsBackground;
    }

    /**
     * Call after setActivityResumeTime. True when a stop came after the last pause, so no screen
     * resumed in between, or when a pause counts as background (see above). The first resume after
     * launch gives false.
     */
    public static boolean isApplicationBroughtToBackground() {
        if (stopTime > pauseTime) {
            return true;
        }
        return isPauseCountAsBackground && pauseTime > 0 && resumeTime - pauseTime > SWITCH_TIME;
    }
}
