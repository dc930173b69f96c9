package com.ellevio.man;

/**
 * What the app implements to hear from an ad. obj is the view or page that reports, id the
 * AdData's id, type and status an AdResponseCode (or AdEvent.Type) pair.
 */
public interface AdListener {
    void onAdSuccessCode(Object obj, String id, String type, String status, String jsonDataString);

    void onAdFailCode(Object obj, String id, String type, String status, String jsonDataString);

    void onAdErrorCode(Object obj, String id, String type, String status, String failingUrl);

    void onAdEvent(Object obj, String id, String type, String status, String jsonDataString);

    /**
     * Location use is on but the app holds no location permission.
     */
    void onPermissionSetting(Object obj, String id);
}
