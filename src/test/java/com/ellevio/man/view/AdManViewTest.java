/*
 * Robolectric tests for the banner view against the stub ad server. One test traces a request: it
 * loads MzConfig.JS_URL, fetches init info for the publisher, media and section, calls the page's
 * banner function with those values plus device parameters, passes the bridge success to the
 * listener on the main thread and sets the next allowed call time. The other tests check that a
 * second request replaces the WebView, and that each refusal reaches onAdFail with its own reason
 * and code.
 */
package com.ellevio.man.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ellevio.AdTestBase;
import com.ellevio.common.MzConfig;
import com.ellevio.common.api.AdInitInfoSharedManager;
import com.ellevio.common.api.AdSharedManager;
import com.ellevio.common.webview.BridgeCall;
import com.ellevio.man.data.AdData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdManViewTest extends AdTestBase {

    /**
     * Each banner gets a fresh RelativeLayout as the activity's content, and data and listener are
     * set on it before the view is added to that layout.
     */
    private AdManView banner(Activity activity, AdData adData, RecordingListener listener) {
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        AdManView view = new AdManView(activity);
        view.setData(adData, listener);
        view.addBannerView(layout);
        return view;
    }

    @Test
    public void bannerRequestHandsThePageItsParametersAndSuccessReachesTheApp() {
        RecordingListener listener = new RecordingListener();
        AdData adData = bannerData();
        AdManView view = banner(startActivity(), adData, listener);
        WebView webView = requestBanner(view);

        assertEquals(MzConfig.JS_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals("test-adid", MzConfig.adid);
        // Each entry in server.requests is "METHOD path?query", so the check matches on the path
        // and query whatever the method.
        waitFor(() -> server.requests.stream().anyMatch(r -> r.contains("/init_info.mezzo?publisher=100&media=200&section=300")));
        // The init info is stored only once the server's answer has been parsed; an empty string
        // means it has not arrived yet.
        waitFor(() -> !"".equals(AdInitInfoSharedManager.getInitInfo(app)));

        finishPage(webView);
        String call = shadowOf(webView).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:banner('publisher=100&media=200&section=300&os=3&sdk_ver=200&adid=test-adid"));
        // The query carries both a base and an ssp entry, plus the banner size of 320 x 50.
        assertTrue(call, call.contains("type=base") && call.contains("type=ssp") && call.contains("width=320&height=50"));

        BridgeCall bridge = (BridgeCall) shadowOf(webView).getJavascriptInterface("mzBridge");
        bridge.adSuccuss("guarantee", "200", "{}");
        waitFor(() -> listener.has("success guarantee 200"));
        // The flag stays false only if every callback arrived on the main thread.
        assertFalse(listener.offMainThread);

        // ab_interval "30" in stubs/data/init_info.json: the next call is allowed 30 s on.
        long now = System.currentTimeMillis();
        // The next call time is success time + 30000 ms, with success before "now". The 25000
        // bound leaves 5 s of slack for scheduling delay between the two.
        waitFor(() -> new AdSharedManager().getAdCallNextTime(app, adData) >= now + 25000);
    }

    @Test
    public void aSecondRequestReplacesTheFirstWebView() {
        AdManView view = banner(startActivity(), bannerData(), new RecordingListener());
        WebView first = requestBanner(view);
        view.request(new Handler(Looper.getMainLooper()));
        // Waits until the last child is no longer the first WebView; the asserts below then need
        // exactly one child and the old one destroyed.
        waitFor(() -> view.getChildAt(view.getChildCount() - 1) != first);
        assertEquals(1, view.getChildCount());
        assertTrue(shadowOf(first).wasDestroyCalled());
    }

    @Test
    public void eachRefusalReachesOnAdFailCode() {
        Activity activity = startActivity();

        RecordingListener noData = new RecordingListener();
        // Null ad data is refused with error 499.
        banner(activity, null, noData).request(new Handler(Looper.getMainLooper()));
        waitFor(() -> noData.has("fail error 499"));

        RecordingListener noSettings = new RecordingListener();
        AdData missing = bannerData();
        // An empty section counts as missing settings, giving code 2000.
        missing.setSection("");
        banner(activity, missing, noSettings).request(new Handler(Looper.getMainLooper()));
        waitFor(() -> noSettings.has("fail device_setting_error 2000"));

        RecordingListener timeout = new RecordingListener();
        requestBanner(banner(activity, bannerData(), timeout));
        // The page is never finished here, and advancing the main looper 3000 ms lets the render
        // timeout fire with 408.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        waitFor(() -> timeout.has("fail devicerenderingtimeout 408"));

        RecordingListener interval = new RecordingListener();
        AdData shown = bannerData();
        // Section 301 marks this case apart from the section 300 that the other cases use.
        shown.setSection("301");
        WebView webView = requestBanner(banner(activity, shown, interval));
        finishPage(webView);
        ((BridgeCall) shadowOf(webView).getJavascriptInterface("mzBridge")).adSuccuss("guarantee", "200", "{}");
        // Waits for the success to record a future next call time; a second request with the same
        // data then falls inside the interval and is refused with 3000.
        waitFor(() -> new AdSharedManager().getAdCallNextTime(app, shown) > System.currentTimeMillis());
        RecordingListener again = new RecordingListener();
        banner(activity, shown, again).request(new Handler(Looper.getMainLooper()));
        waitFor(() -> again.has("fail device_ad_interval 3000"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request is refused as offline, with 1000.
        shadowOf(cm).setActiveNetworkInfo(null);
        RecordingListener offline = new RecordingListener();
        banner(activity, bannerData(), offline).request(new Handler(Looper.getMainLooper()));
        waitFor(() -> offline.has("fail devicenetworkerror 1000"));

        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        // With this app's only process marked cached, it counts as in the background, and the
        // request fails with 5000.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        RecordingListener back = new RecordingListener();
        banner(activity, bannerData(), back).request(new Handler(Looper.getMainLooper()));
        waitFor(() -> back.has("fail app_lifecycle_back 5000"));
    }
}
