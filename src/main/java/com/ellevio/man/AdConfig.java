/*
 * Holds the SDK's version strings and fixed string codes for API kinds, content types, server
 * modes and used flags, and logs identifying app and SDK details through showVersion.
 */
package com.ellevio.man;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ellevio.common.MzLog;

public class AdConfig {

     public static final String SDK_VERSION = "200";
     public static final String SDK_RELEASEDATE = "20201030";




    public static final String API_BANNER = "1";
    public static final String API_INTER = "2";
    public static final String API_ENDING = "3";
    public static final String API_MOVIE = "4";
    public static final String API_SSP = "ssp";
    public static final String API_BASE = "base";

    public static final String TYPE_HTML = "0";
    public static final String TYPE_IMAGE = "1";


    public static final String REAL_MODE = "real";
    public static final String DEV_MODE = "dev";

    public static final String NONE = "-1";

    /**
     * Flag values are text, not booleans, so callers compare them with equals, as AdActivity does
     * with "1".
     */
    public static final String USED = "1";
    public static final String NOT_USED = "0";


    public static void showVersion(Context context) {

        MzLog.DESTROY();

        String packagename = "app";
        String appname = "app";

        // If the package lookup fails, the app name stays "app" while the package name keeps what
        // getPackageName returned; the stack trace prints only when MzLog.ISLOG is set.
        try {
            packagename = context.getPackageName();
            appname = (String) context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_UNINSTALLED_PACKAGES));
        } catch (PackageManager.NameNotFoundException e) {
            if (MzLog.ISLOG)
                e.printStackTrace();
        }

        // Each detail is written twice, once at error level and once to the dev log.
        MzLog.e("appName : " + appname);
        MzLog.e("packageName : " + packagename);
        MzLog.e("version : " + SDK_VERSION);
        MzLog.e("releaseDate : " + SDK_RELEASEDATE);

        MzLog.devLog("appName : " + appname);
        MzLog.devLog("packageName : " + packagename);
        MzLog.devLog("version : " + SDK_VERSION);
        MzLog.devLog("releaseDate : " + SDK_RELEASEDATE);
    }


}
