package com.ellevio.common.webview;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ellevio.common.MZBtnUtils;
import com.ellevio.common.MZUtils;
import com.ellevio.common.Mraid;
import com.ellevio.common.MzConfig;
import com.ellevio.common.MzLog;
import com.ellevio.common.api.AdInitInfoSharedManager;
import com.ellevio.common.api.AdSharedManager;
import com.ellevio.man.AdConfig;
import com.ellevio.man.AdEvent;
import com.ellevio.man.AdListener;
import com.ellevio.man.AdResponseCode;
import com.ellevio.man.data.AdData;
import com.ellevio.man.view.AdManView;

import org.json.JSONObject;

import java.util.concurrent.Callable;

/**
 * Owns the ad page's WebView: loads the page, hands it the ad parameters through BridgeCall once
 * it has finished, and turns its bridge calls and mraid:// urls into the ad's callbacks.
 */
public class MZWebview {
    /**
     * How long the page may take to finish, in ms; ScheduleRequestInitInfo sets it.
     */
    public static int webloading_timeout = 3000;

    /**
     * The name the page calls the bridge by: window.mzBridge.adSuccuss(type, status, json).
     */
    private static final String BRIDGE_NAME = "mzBridge";

    private Context context;
    private AdData adData;
    private WebView webviewArea;
    /**
     * Created in setting(), so setDate and the bridge* methods need setting() to have run first.
     */
    private BridgeCall bridgeCall;
    private AdManView view;
    private AdListener adListener;
    /**
     * Starts on the main looper. request() swaps in the caller's handler, and the timeout and
     * later bridge calls use whichever one is current.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept so the first onPageFinished can pass them to the page. They stay empty until request()
     * or setDate sets them.
     */
    private String param = "";
    private String sspParam = "";
    /**
     * request() resets it and the first onPageFinished sets it, so the page gets its "banner" call
     * once per load even if WebView reports the finish more than once.
     */
    private boolean isPageFinished = false;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing when the page finished in time or setting() never gave a listener. With
            // the default of 3000, a page still unfinished 3000 ms after loadUrl fails the ad
            // here.
            if (!isPageFinished && adListener != null) {
                MzLog.e("MZWebview : page not loaded in " + webloading_timeout + " ms");
                adListener.onAdFailCode(view, adData.getId(), AdResponseCode.Type.DEVICE_RENDERING_TIMEOUT, AdResponseCode.Status.DEVICE_RENDERING_TIMEOUT, "");
            }
        }
    };

    public MZWebview(Context context, AdData adData) {
        this.context = context;
        this.adData = adData;
        webviewArea = new WebView(context);
        // The WebView fills its parent RelativeLayout. Nothing loads until setting() and request()
        // have run.
        webviewArea.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public WebView getWebviewArea() {
        return webviewArea;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setting(final AdManView view, final AdListener listener) {
        this.view = view;
        this.adListener = listener;

        // JavaScript must be on for the bridge registered below to be of any use; DOM storage is
        // enabled alongside it.
        webviewArea.getSettings().setJavaScriptEnabled(true);
        webviewArea.getSettings().setDomStorageEnabled(true);

        bridgeCall = new BridgeCall(context, handler, adData, view, webviewArea, new AdListener() {
            @Override
            public void onAdSuccessCode(Object obj, String id, String type, String status, String jsonDataString) {
                // Only a SUCCESS status passes context and adData to
                // AdSharedManager.setAdCallNextTime and starts the view's viewability check. Every
                // result, success or not, then reaches the app's listener unchanged.
                if (AdResponseCode.Status.SUCCESS.equals(status)) {
                    new AdSharedManager().setAdCallNextTime(context, adData);
                    int viewabilityTime = 0;
                    boolean isMraid = false;
                    // Bad or null JSON leaves the defaults, so checkViewability still runs with 0
                    // and false. For example, {"viewability_time":2} with mraid equal to
                    // AdConfig.USED gives checkViewability(2, true).
                    try {
                        JSONObject json = new JSONObject(jsonDataString);
                        viewabilityTime = json.optInt("viewability_time", 0);
                        isMraid = AdConfig.USED.equals(json.optString("mraid"));
                    } catch (Exception e) {
                        MzLog.e("MZWebview.onAdSuccessCode : " + Log.getStackTraceString(e));
                    }
                    view.checkViewability(viewabilityTime, isMraid);
                }
                listener.onAdSuccessCode(obj, id, type, status, jsonDataString);
            }

            @Override
            public void onAdFailCode(Object obj, String id, String type, String status, String jsonDataString) {
                listener.onAdFailCode(obj, id, type, status, jsonDataString);
            }

            @Override
            public void onAdErrorCode(Object obj, String id, String type, String status, String failingUrl) {
                listener.onAdErrorCode(obj, id, type, status, failingUrl);
            }

            @Override
            public void onAdEvent(Object obj, String id, String type, String status, String jsonDataString) {
                listener.onAdEvent(obj, id, type, status, jsonDataString);
            }

            @Override
            public void onPermissionSetting(Object obj, String id) {
                listener.onPermissionSetting(obj, id);
            }
        });
        // The page reaches this object as window.mzBridge, and onDestroy removes it under the same
        // name.
        webviewArea.addJavascriptInterface(bridgeCall, BRIDGE_NAME);

        final Mraid mraid = new Mraid(context);
        mraid.setMraidListener(new Mraid.MraidListener() {
            @Override
            public void open(final String actionUrl) {
                // Opening the url and reporting CLICK both happen inside the Callable, so they run
                // only when MZBtnUtils.setDelayClick runs it.
                MZBtnUtils.setDelayClick(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        MZUtils.goClickUrl(context, actionUrl);
                        listener.onAdEvent(view, adData.getId(), AdEvent.Type.CLICK, AdEvent.Type.CLICK, actionUrl);
                        return true;
                    }
                });
            }

            @Override
            public void close() {
                listener.onAdEvent(view, adData.getId(), AdEvent.Type.CLOSE, AdEvent.Type.CLOSE, "");
            }

            @Override
            public void storePicture(String actionUrl) {
                try {
                    // Saves the file into the public Pictures directory under the url's last path
                    // segment. A bad url or a failing DownloadManager is only logged, and the ad
                    // carries on.
                    Uri uri = Uri.parse(actionUrl);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, uri.getLastPathSegment());
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                } catch (Exception e) {
                    MzLog.e("MZWebview.storePicture : " + Log.getStackTraceString(e));
                }
            }

            @Override
            public void playVideo(String actionUrl) {
                MzLog.d("MZWebview playVideo : " + actionUrl);
            }

            @Override
            public void createCalendarEvent() {
                MzLog.d("MZWebview createCalendarEvent");
            }

            @Override
            public void unload() {
                // Only flags the view; nothing here closes the ad or reports to the listener.
                view.isUnload = true;
            }
        });

        webviewArea.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url != null && url.startsWith("mraid://")) {
                    mraid.parser(url);
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // This overload forwards the url string, so both WebView callback styles take the
                // same path.
                return shouldOverrideUrlLoading(webView, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                if (!isPageFinished) {
                    isPageFinished = true;
                    handler.removeCallbacks(timeoutRunnable);
                    // The timeout is cancelled before the bridge call, so a page that has finished
                    // can no longer also fail with a rendering timeout.
                    bridgeCall.javascriptCall(handler, webviewArea, "banner", param, sspParam);
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                MzLog.e("MZWebview onReceivedError : " + errorCode + " " + description);
                // A load error cancels the timeout, so the ad reports this error and not a later
                // rendering timeout. errorCode travels as the status string, so -2 becomes "-2".
                handler.removeCallbacks(timeoutRunnable);
                listener.onAdErrorCode(view, adData.getId(), AdResponseCode.Type.ERROR, String.valueOf(errorCode), failingUrl);
            }
        });
    }

    /**
     * Loads the ad page; once it has finished it gets the parameters, and if it has not within
     * webloading_timeout the ad fails with devicerenderingtimeout 408.
     */
    public void request(String param, String sspParam, AdData adData, String adid, Handler handler) {
        // The caller's handler replaces the field before the timeout is posted, so onPageFinished
        // and onDestroy remove the timeout from the same handler it was posted on.
        this.param = param;
        this.sspParam = sspParam;
        this.adData = adData;
        this.handler = handler;

        // A pending refresh clears the WebView cache and resets the flag, so only this request
        // clears it.
        if (AdInitInfoSharedManager.REFRESH.equals(AdInitInfoSharedManager.isRefresh(context))) {
            MzLog.d("MZWebview : bridge refresh, cache cleared");
            webviewArea.clearCache(true);
            AdInitInfoSharedManager.setRefresh(context, AdInitInfoSharedManager.REFRESH_NONE);
        }

        // Movie mode loads JS_MOVIE_URL; every other api mode loads JS_URL.
        String url = AdConfig.API_MOVIE.equals(adData.getApiMode()) ? MzConfig.JS_MOVIE_URL : MzConfig.JS_URL;
        MzLog.d("MZWebview request : " + url + " adid : " + adid);
        // Reset before loading, so the new page's first onPageFinished sends the "banner" call
        // again.
        isPageFinished = false;
        webviewArea.loadUrl(url);
        // The timeout counts from here. onPageFinished, onReceivedError and onDestroy remove it.
        handler.postDelayed(timeoutRunnable, webloading_timeout);
    }

    /**
     * New parameters for a page that has finished; an unfinished page gets them when it finishes.
     */
    public void setDate(String param, String sspParam) {
        this.param = param;
        this.sspParam = sspParam;
        if (isPageFinished) {
            bridgeCall.javascriptCall(handler, webviewArea, "setDate", param, sspParam);
        }
    }

    /**
     * Unlike setDate, these calls go to the page at once without waiting for onPageFinished.
     * Numbers and booleans travel as strings, so bridgeExposureEvent(50) sends "50".
     */
    public void bridgeViewabilityCall() {
        bridgeCall.javascriptCall(handler, webviewArea, "bridgeViewabilityCall");
    }

    public void bridgeMraidSetViewable(boolean isViewable) {
        bridgeCall.javascriptCall(handler, webviewArea, "bridgeMraidSetViewable", String.valueOf(isViewable));
    }

    public void bridgeExposureEvent(int percent) {
        bridgeCall.javascriptCall(handler, webviewArea, "bridgeExposureEvent", String.valueOf(percent));
    }

    public void onPause() {
        // The null check keeps onPause harmless after onDestroy.
        if (webviewArea != null) {
            webviewArea.onPause();
        }
    }

    public void onDestroy() {
        // The timeout is removed first so it cannot fire for a destroyed view. The interface is
        // removed before destroy, and the field is nulled afterwards.
        handler.removeCallbacks(timeoutRunnable);
        if (webviewArea != null) {
            webviewArea.removeJavascriptInterface(BRIDGE_NAME);
            webviewArea.destroy();
            webviewArea = null;
        }
    }
}
