/*
 * Thin wrappers over android.util.Log that pass tag and message through unchanged. The exception
 * variants build one message from the exception's class name, its message, at most five stack
 * frames and an optional extra note.
 */
package com.evmefen.wcf.commons;

import android.util.Log;

public class EOMLog {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, Exception e) {
        e(tag, e, null);
    }


    public static void e(String tag, Exception e, String message) {
        String exceptionStr = e.getClass().getSimpleName() + ": " + e.getMessage();
        StackTraceElement[] stackTraceElementArray = e.getStackTrace();
        // Only the top frames are kept, e.g. a 40-frame trace logs frames 0 to 4.
        int maxStackDepth = 5;
        if (stackTraceElementArray != null) {
            exceptionStr += " at ";
            for (int i = 0; i < stackTraceElementArray.length && i < maxStackDepth; i++) {
                exceptionStr += ("\n" + stackTraceElementArray[i].toString());
            }
        }
        // A null or empty extra message adds nothing to the log line.
        if (message != null && !message.isEmpty()) {
            exceptionStr += "\n\nAdditional message: " + message;
        }

        Log.e(tag, exceptionStr);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void wtf(String tag, String message) {
        Log.wtf(tag, message);
    }
}
