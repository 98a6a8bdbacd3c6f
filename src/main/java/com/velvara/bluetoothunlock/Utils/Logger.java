/*
 * Static pass-through to android.util.Log: each call forwards the tag and message unchanged, with
 * no filtering or formatting.
 */
package com.velvara.bluetoothunlock.Utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. log and debug write at debug level, info at info level.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
