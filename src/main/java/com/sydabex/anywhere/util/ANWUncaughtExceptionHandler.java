package com.sydabex.anywhere.util;

import com.sydabex.common.util.ANWDebug;

/**
 * Logs an uncaught exception of the conference screens before the handler that was in place
 * ends the app as usual.
 */
public class ANWUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ANWUncaughtException";

    private final Thread.UncaughtExceptionHandler mPrevious;

    public ANWUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A screen opened again installs a new handler: it chains to the first one's predecessor.
        if (previous instanceof ANWUncaughtExceptionHandler) {
            previous = ((ANWUncaughtExceptionHandler) previous).mPrevious;
        }
        mPrevious = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        ANWDebug.log(TAG, "Uncaught exception in thread " + thread.getName(), throwable, ANWDebug.eSeverityType.ERROR);
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }
}
