package com.landicorp.android.eptapi.log;

import android.util.Log;

import java.util.Locale;

/**
 * Writes the library's messages to android.util.Log, tagged with the simple name of the class that
 * asked for the logger.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }

    public void debug(String format, Object... args) {
        Log.d(tag, String.format(Locale.US, format, args));
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }
}
