/*
 * Every url or parameter string starts from common(): publisher, media, section, os, sdk_ver, adid
 * and pkg, joined as name=value pairs with '&'. config and pkgList put MzConfig.DOMAIN and their
 * path before that string, while banner adds ad-specific fields and returns parameters only, with
 * no host. Values come from the Context and AdData given to the constructor, plus static state
 * (Position, PKG_TARGET_USE) read at call time, so two calls can differ.
 */
package com.ellevio.common.api;

import android.content.Context;
import android.util.Log;

import com.ellevio.common.MzConfig;
import com.ellevio.common.MzLog;
import com.ellevio.common.api.schedule.ScheduleRequestPackage;
import com.ellevio.man.AdConfig;
import com.ellevio.man.data.AdData;

import java.net.URLEncoder;

/**
 * Builds the urls of the SDK's server calls and the parameters that the ad page gets. With
 * isEncode true every value is url-encoded.
 */
public class ApiManager {
    private final Context context;
    private final AdData adData;

    public ApiManager(Context context, AdData adData) {
        this.context = context;
        this.adData = adData;
    }

    /**
     * The init_info url.
     */
    public String config(String adid, boolean isEncode) {
        return MzConfig.DOMAIN + MzConfig.URLPKGCONF + "?" + common(adid, isEncode);
    }

    /**
     * The pkg_ag_list url.
     */
    public String pkgList(String adid, boolean isEncode) {
        return MzConfig.DOMAIN + MzConfig.URLPKGLIST + "?" + common(adid, isEncode);
    }

    /**
     * The parameters that the ad page gets, for type AdConfig.API_BASE or AdConfig.API_SSP.
     */
    public String banner(String adid, String type, boolean isEncode) {
        StringBuilder sb = new StringBuilder(common(adid, isEncode));
        append(sb, "type", type, isEncode);
        append(sb, "api_mode", adData.getApiMode(), isEncode);
        append(sb, "api_module", adData.getApiModule(), isEncode);
        append(sb, "width", String.valueOf(adData.getAdAreaWidth()), isEncode);
        append(sb, "height", String.valueOf(adData.getAdAreaHeight()), isEncode);
        // format is sent only for SSP; the movie api mode picks the movie format, any other mode
        // the standard one.
        if (AdConfig.API_SSP.equals(type)) {
            append(sb, "format", AdConfig.API_MOVIE.equals(adData.getApiMode()) ? MzConfig.RESPONSE_SSP_MOVIE_FORMAT : MzConfig.RESPONSE_FORMAT, isEncode);
        }
        // Location goes out only when isLocation is exactly "1"; lat and lon are read from
        // Position at this moment.
        if ("1".equals(adData.isLocation())) {
            append(sb, "lat", String.valueOf(Position.lat), isEncode);
            append(sb, "lon", String.valueOf(Position.lon), isEncode);
        }
        // The adgroup pair appears only while package targeting is on.
        if (ScheduleRequestPackage.Data.PKG_TARGET_USE) {
            append(sb, "adgroup", AdPackageSharedManager.getAdgroup(context, adData), isEncode);
        }
        return sb.toString();
    }

    private String common(String adid, boolean isEncode) {
        StringBuilder sb = new StringBuilder();
        append(sb, "publisher", adData.getPublisher(), isEncode);
        append(sb, "media", adData.getMedia(), isEncode);
        append(sb, "section", adData.getSection(), isEncode);
        append(sb, "os", MzConfig.OS_CODE, isEncode);
        append(sb, "sdk_ver", AdConfig.SDK_VERSION, isEncode);
        append(sb, "adid", adid, isEncode);
        append(sb, "pkg", context.getPackageName(), isEncode);
        return sb.toString();
    }

    /**
     * A null value still yields "name=", so every name is always present; for example, with
     * isEncode true, appending type "a b" to "x=1" gives "x=1&type=a+b".
     */
    private static void append(StringBuilder sb, String name, String value, boolean isEncode) {
        if (value == null) {
            value = "";
        }
        if (isEncode) {
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (Exception e) {
                MzLog.e("ApiManager.append : " + Log.getStackTraceString(e));
            }
        }
        // The separator goes only between pairs, so the first pair has no leading '&'.
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(name).append('=').append(value);
    }
}
