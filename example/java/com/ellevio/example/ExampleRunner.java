/*
 * Drives ExampleActivity through its three ad flows in one Robolectric test. Each step waits for
 * the ad's WebView, lets finishPage complete the load and reports success over the "mzBridge"
 * interface, then checks the host-side effect: the interstitial Dialog showing and closing on a
 * "close" event, and AdActivity finishing on an mraid close URL. waitFor, findWebView, webViewOf,
 * finishPage and server are inherited from AdTestBase. At the end the activity is destroyed and
 * every request the server recorded is printed.
 */
package com.ellevio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.ellevio.AdTestBase;
import com.ellevio.common.webview.BridgeCall;
import com.ellevio.man.activity.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server, playing only the host's
 * part: the WebView finishing the page and the ad page's bridge calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner extends AdTestBase {

    private static void step(String text) {
        System.out.println("\n== " + text);
    }

    /**
     * The page has loaded: print what it got, then answer success through the bridge.
     */
    private static BridgeCall playPage(WebView webView, String success) {
        // Waits until the WebView has started loading, so the bridge is not called before the page
        // exists.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        System.out.println("[page] loaded " + shadowOf(webView).getLastLoadedUrl());
        finishPage(webView);
        System.out.println("[page] got " + shadowOf(webView).getLastLoadedUrl());
        // The interface registered as "mzBridge" is the SDK's BridgeCall; calling it here plays
        // the page's JavaScript.
        BridgeCall bridge = (BridgeCall) shadowOf(webView).getJavascriptInterface("mzBridge");
        bridge.adSuccuss("guarantee", "200", success);
        return bridge;
    }

    @Test
    public void run() {
        step("banner");
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        WebView bannerPage = waitFor(() -> findWebView(activity.banner));
        playPage(bannerPage, "{\"viewability_time\":\"1000\"}");
        // The banner's success should have led to at least one request reaching the server.
        waitFor(() -> server.requests.size() >= 1);

        step("interstitial");
        activity.showInterstitial();
        WebView interPage = waitFor(() -> webViewOf(activity.page));
        BridgeCall bridge = playPage(interPage, "{\"bg_color\":\"#000000\"}");
        Dialog dialog = waitFor(ShadowDialog::getLatestDialog);
        System.out.println("[host] interstitial shown: " + dialog.isShowing());
        // A "close" event from the page is what makes the SDK dismiss the dialog, checked on the
        // next line.
        bridge.adEvent("close", "close", "{}");
        waitFor(() -> !dialog.isShowing());
        System.out.println("[host] interstitial closed: " + !dialog.isShowing());

        step("AdActivity");
        activity.openAdActivity();
        // Robolectric records the started intent instead of launching it, so the test builds
        // AdActivity from that intent itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AdActivity adActivity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        WebView adPage = waitFor(() -> findWebView(adActivity.getWindow().getDecorView()));
        playPage(adPage, "{}");
        // This close goes through the WebViewClient's URL handling rather than through the bridge.
        shadowOf(adPage).getWebViewClient().shouldOverrideUrlLoading(adPage, "mraid://close");
        waitFor(adActivity::isFinishing);
        System.out.println("[host] AdActivity finished on close: " + adActivity.isFinishing());

        // Destroying the controller runs ExampleActivity.onDestroy, releasing the banner and page
        // before the request log is printed.
        controller.pause().stop().destroy();
        step("requests the ad server saw");
        server.requests.forEach(r -> System.out.println("[ad server] " + r));
    }
}
