/*
 * Static helpers that read the app's foreground state and network state, open a url in a browser
 * and round a size down to a multiple of a base. The failure handling differs by helper: the state
 * checks catch any exception, log it and return their fallback (background, offline), and
 * goClickUrl logs and does nothing.
 */
package com.ellevio.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import java.util.List;

public class MZUtils {

    /**
     * True unless ActivityManager lists this app's process as in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            // With no process list, or no foreground entry for this app, the loop ends and the
            // method answers true.
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    // A process counts as this app when either its pid or its process name
                    // matches.
                    if ((info.pid == Process.myPid() || context.getPackageName().equals(info.processName))
                            && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            MzLog.e("MZUtils.isAppIsInBackground : " + Log.getStackTraceString(e));
        }
        return true;
    }

    public static boolean isForeground(Context context) {
        return !isAppIsInBackground(context);
    }

    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network gives null, so this returns false rather than throwing.
            return info != null && info.isConnected();
        } catch (Exception e) {
            MzLog.e("MZUtils.isOnline : " + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Opens url in the browser; FLAG_ACTIVITY_NEW_TASK lets any context, not only an Activity,
     * start it.
     */
    public static void goClickUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A malformed url or no activity to handle it lands in the catch and is only logged.
            context.startActivity(intent);
        } catch (Exception e) {
            MzLog.e("MZUtils.goClickUrl : " + Log.getStackTraceString(e));
        }
    }

    /**
     * The largest multiple of base that is not above size: nearSize(160, 411.4f) gives 320.
     */
    public static int nearSize(int base, float size) {
        // The quotient is truncated toward zero, so for a negative size the result is not below
        // size; nearSize(160, -200f) gives -160.
        return ((int) (size / base)) * base;
    }
}
