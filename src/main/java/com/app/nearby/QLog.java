/*
 * Thin logging helpers that write debug, error and warning messages under one fixed tag, each
 * prefixed with a fixed marker string.
 */
package com.app.nearby;

import android.util.Log;

public class QLog {

    private static final String PREFIX_LOG = "QLog - AppDev";
    private static final String PREFIX_MSG = "xxxxxxx   ";

    public static void printLogD(String message) {
        Log.d(PREFIX_LOG, PREFIX_MSG + message);
    }

    public static void printLogE(String message) {
        Log.e(PREFIX_LOG, PREFIX_MSG + message);
    }

    public static void printLogW(String message) {
        Log.w(PREFIX_LOG, PREFIX_MSG + message);
    }

}
