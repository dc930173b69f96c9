package com.ellevio.common.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellevio.AdTestBase;
import com.ellevio.man.view.AdManView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BridgeAndMraidTest extends AdTestBase {
    private final RecordingListener listener = new RecordingListener();
    private Activity activity;
    private AdManView view;
    private WebView webView;
    private BridgeCall bridge;

    @Before
    public void loadBanner() {
        activity = startActivity();
        view = new AdManView(activity);
        view.setData(bannerData(), listener);
        webView = requestBanner(view);
        finishPage(webView);
        bridge = (BridgeCall) shadowOf(webView).getJavascriptInterface("mzBridge");
    }

    @Test
    public void thePagesBridgeCallsReachTheAppOnTheMainThread() {
        bridge.adFail("noad", "404", "{}");
        bridge.adEvent("imp", "imp", "{}");
        bridge.adMraid("mraid", "expand", "{}");
        bridge.adLog("log", "log", "hello from the page");
        bridge.adForegroundCheck("fg", "fg", "{}");
        assertEquals("javascript:bridgeCallForegroundReturn('bridgeCallForegroundReturn')", loadedUrls(webView, 0).get(0));
        assertEquals(java.util.Arrays.asList("fail noad 404", "event imp imp", "event mraid expand"), listener.calls);
        assertFalse(listener.offMainThread);
        assertTrue(ShadowLog.getLogsForTag("MZ").stream().anyMatch(l -> l.msg.equals("javascript : hello from the page")));

        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        bridge.adForegroundCheck("fg", "fg", "{\"a\":1}");
        assertTrue(listener.has("event app_lifecycle_back 5000"));
    }

    @Test
    public void javascriptCallQuotesEachArgumentAndEscapesWhatWouldBreakTheLiteral() {
        Handler main = new Handler(Looper.getMainLooper());
        bridge.javascriptCall(main, webView, "f");
        bridge.javascriptCall(main, webView, "g", "a");
        bridge.javascriptCall(main, webView, "h", "a", "b", "c");
        bridge.javascriptCall(main, webView, "e", "it's \"x\"\n%<>\\\u2028\u0001", null);
        assertEquals(java.util.Arrays.asList("javascript:f()", "javascript:g('a')", "javascript:h('a', 'b', 'c')",
                "javascript:e('it\\'s \\\"x\\\"\\n\\x25\\x3c\\x3e\\\\\\u2028\\u0001', 'null')"), loadedUrls(webView, 0));
    }

    @Test
    public void mraidCommandsFromThePage() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "mraid://open?url=https%3A%2F%2Fexample.com%2Fa"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/a", opened.getDataString());

        client.shouldOverrideUrlLoading(webView, "mraid://playVideo?url=https://example.com/v.mp4");
        assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());

        client.shouldOverrideUrlLoading(webView, "mraid://storePicture?url=https://example.com/p.png");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://example.com/p.png", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

        client.shouldOverrideUrlLoading(webView, "mraid://close");
        client.shouldOverrideUrlLoading(webView, "mraid://unload");
        assertTrue(view.isUnload);
        // No action, or no video url: nothing happens.
        client.shouldOverrideUrlLoading(webView, "mraid://playVideo");
        client.shouldOverrideUrlLoading(webView, "mraid://");
        client.shouldOverrideUrlLoading(webView, "mraid://?url=https://example.com/b");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page"));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("event click click", "event close close"), listener.calls);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
