/*
 * Holds a single compile-time flag, isDebug, which is set to false.
 */
package com.mivelin.app;

public class AppConstant {
    public static final boolean isDebug = false;
}
