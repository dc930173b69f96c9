package com.ellevio.common;

import android.util.Log;

/**
 * The SDK's log. d, w and e write under the tag "MZ" while ISLOG is on; javascriptLog writes the
 * page's lines while ISJAVALOG is on. ScheduleRequestInitInfo sets both from init_info's sdk_isLog.
 */
public class MzLog {
    public static boolean ISLOG = true;
    public static boolean ISJAVALOG = true;

    private static final String TAG = "MZ";
    private static final String DEV_TAG = "MZ_DEV";

    public static void d(String msg) {
        if (ISLOG)
            Log.d(TAG, msg);
    }

    public static void w(String msg) {
        if (ISLOG)
            Log.w(TAG, msg);
    }

    public static void e(String msg) {
        if (ISLOG)
            Log.e(TAG, msg);
    }

    public static void javascriptLog(String msg) {
        if (ISJAVALOG)
            Log.d(TAG, "javascript : " + msg);
    }

    /**
     * The SDK's steps for the app's developer, written whatever ISLOG says.
     */
    public static void devLog(String msg) {
        Log.i(DEV_TAG, msg);
    }

    /**
     * Closes the previous request's block of developer lines, so that each request's version block
     * starts a new one.
     */
    public static void DESTROY() {
        Log.i(DEV_TAG, "--------------------------------------------------");
    }
}
