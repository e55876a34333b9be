/*
 * Each overload fills in the missing message, throwable or severity and calls the four-argument
 * log. That method picks the text and maps the severity to the matching android.util.Log call.
 */
package com.sydabex.common.util;

import android.util.Log;

/**
 * Logging of the whole app, through android.util.Log. Messages without a severity are logged as
 * DEBUG, throwables without one as ERROR.
 */
public class ANWDebug {

    public enum eSeverityType {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    public static void log(String tag, String message) {
        log(tag, message, null, eSeverityType.DEBUG);
    }

    public static void log(String tag, String message, eSeverityType severity) {
        log(tag, message, null, severity);
    }

    /**
     * For example, log(tag, e) logs String.valueOf(e) as its text, at ERROR, with the stack trace
     * of e.
     */
    public static void log(String tag, Throwable e) {
        log(tag, null, e, eSeverityType.ERROR);
    }

    public static void log(String tag, Throwable e, eSeverityType severity) {
        log(tag, null, e, severity);
    }

    public static void log(String tag, String message, Throwable e) {
        log(tag, message, e, eSeverityType.ERROR);
    }

    public static void log(String tag, String message, Throwable e, eSeverityType severity) {
        // A null message falls back to the throwable's toString, and with neither the text is
        // empty; e is still passed on, so Log prints its stack trace when it is set.
        String text = message != null ? message : (e != null ? String.valueOf(e) : "");
        switch (severity) {
            case VERBOSE:
                Log.v(tag, text, e);
                break;
            case INFO:
                Log.i(tag, text, e);
                break;
            case WARN:
                Log.w(tag, text, e);
                break;
            case ERROR:
                Log.e(tag, text, e);
                break;
            // DEBUG lands here, since it has no case of its own; a null severity throws
            // NullPointerException at the switch.
            default:
                Log.d(tag, text, e);
                break;
        }
    }
}
