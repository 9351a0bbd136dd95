/*
 * Thin wrappers over android.util.Log for four levels. Each passes its arguments through format,
 * which replaces byte arrays with their hex text before String.format runs.
 */
package com.lanmelix.common;

import android.util.Log;

import com.lanmelix.utils.HexStringUtils;

/**
 * Formats with String.format and logs to android.util.Log; a byte[] argument is written as hex.
 */
public class LogUtils {

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void v(String tag, String fmt, Object... args) {
        Log.v(tag, format(fmt, args));
    }

    public static void i(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void w(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    private static String format(String fmt, Object... args) {
        // With no arguments fmt is logged as it is, so a stray % in it cannot make String.format
        // throw.
        if (args == null || args.length == 0) {
            return fmt;
        }
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Writing into a new array leaves the caller's args untouched.
            shown[i] = args[i] instanceof byte[] ? HexStringUtils.bytesToHexString((byte[]) args[i]) : args[i];
        }
        return String.format(fmt, shown);
    }
}
