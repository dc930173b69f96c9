/*
 * Base for Robolectric tests of the ad SDK. Before each test it copies the two JSON fixtures into
 * a fresh temp directory, starts AdServerStub on it, rewrites the static MzConfig urls and other
 * shared statics, and registers "test-adid" as the advertising id; after each test it stops the
 * server. The helpers drive the main looper by hand: waitFor polls a condition, requestBanner and
 * finishPage step a banner through loading and page finish, and loadedUrls records the urls a
 * WebView loads over a span of the fake clock. RecordingListener logs each callback as a string.
 */
package com.ellevio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.ellevio.common.MZBtnUtils;
import com.ellevio.common.MzConfig;
import com.ellevio.common.api.schedule.ScheduleRequestPackage;
import com.ellevio.common.webview.MZWebview;
import com.ellevio.man.AdListener;
import com.ellevio.man.data.AdData;
import com.ellevio.man.view.AdManPage;
import com.ellevio.man.view.AdManView;
import com.ellevio.stubs.AdServerStub;
import com.ellevio.stubs.AdvertisingIdServiceStub;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Starts the stand-in ad server on a copy of stubs/data, points MzConfig at it and registers the
 * advertising-id stand-in, as an app's run would have them.
 */
public abstract class AdTestBase {
    protected Application app;
    protected AdServerStub server;
    protected Path dataDir;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh copy per test lets a test edit the JSON files without changing stubs/data or
        // other tests.
        dataDir = Files.createTempDirectory("addata");
        for (String name : new String[]{"init_info.json", "pkg_ag_list.json"}) {
            Files.copy(Paths.get("stubs/data", name), dataDir.resolve(name));
        }
        server = new AdServerStub(dataDir);
        // These statics persist across tests in one JVM, so each test resets them,
        // webloading_timeout included, in case an earlier test changed them.
        MzConfig.DOMAIN = server.url();
        MzConfig.JS_URL = server.url() + "/contents.html";
        MzConfig.JS_MOVIE_URL = server.url() + "/contents_movie.html";
        MzConfig.adid = "";
        ScheduleRequestPackage.Data.PKG_TARGET_USE = false;
        MZWebview.webloading_timeout = 3000;
        MZBtnUtils.setDelayClick(true);
        AdvertisingIdServiceStub.register(app, "test-adid");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static AdData bannerData() {
        AdData adData = new AdData();
        adData.setId("banner1");
        adData.setPublisher("100");
        adData.setMedia("200");
        adData.setSection("300");
        adData.setAdAreaWidth(320);
        adData.setAdAreaHeight(50);
        return adData;
    }

    /**
     * Runs the main looper until condition holds, for at most 10 s.
     */
    protected static <T> T waitFor(Supplier<T> condition) {
        // The limit is wall-clock time, not the looper's clock, since background threads such as
        // the adid read run in real time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling runs everything posted to the main looper, so callbacks land before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            // Any non-null value counts except Boolean.FALSE. A Supplier of a view therefore
            // returns the view, and one of a boolean waits for true.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Fails the test; the return after it is never reached.
        assertTrue("condition not met in time", false);
        return null;
    }

    protected static WebView findWebView(View view) {
        // Searches depth-first and returns the first WebView found, or null if there is none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Requests the banner and gives its WebView once the ad page has been loaded.
     */
    protected static WebView requestBanner(AdManView view) {
        view.request(new Handler(Looper.getMainLooper()));
        // Waits first for the WebView to appear in the view tree and then for it to have loaded a
        // url, so the page has been requested before the test goes on.
        WebView webView = waitFor(() -> findWebView(view));
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return webView;
    }

    /**
     * The WebView of an interstitial's AdManView, which no window holds until the ad is shown.
     */
    protected static WebView webViewOf(AdManPage page) {
        try {
            Field field = AdManPage.class.getDeclaredField("adManView");
            // Reads the private field by reflection; a renamed or missing field fails the test
            // with an AssertionError.
            field.setAccessible(true);
            return findWebView((View) field.get(page));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The page being finished: what the host's WebView does once JS_URL has loaded.
     */
    protected static void finishPage(WebView webView) {
        // Calls the installed client's onPageFinished directly with the last loaded url, then
        // idles the looper so the work it posts runs.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An app's listener: records each callback as "method type status" and whether it came on the
     * main thread.
     */
    public static class RecordingListener implements AdListener {
        /**
         * Thread-safe lists, as callbacks may arrive from other threads. calls[i] and data[i]
         * always belong to the same callback.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        public final List<String> data = new CopyOnWriteArrayList<>();
        public volatile boolean offMainThread = false;

        private void record(String call, String jsonDataString) {
            // offMainThread stays true once any callback has come from another thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                offMainThread = true;
            }
            calls.add(call);
            data.add(jsonDataString);
        }

        public boolean has(String call) {
            return calls.contains(call);
        }

        @Override
        public void onAdSuccessCode(Object obj, String id, String type, String status, String jsonDataString) {
            record("success " + type + " " + status, jsonDataString);
        }

        @Override
        public void onAdFailCode(Object obj, String id, String type, String status, String jsonDataString) {
            record("fail " + type + " " + status, jsonDataString);
        }

        @Override
        public void onAdErrorCode(Object obj, String id, String type, String status, String failingUrl) {
            record("error " + type + " " + status, failingUrl);
        }

        @Override
        public void onAdEvent(Object obj, String id, String type, String status, String jsonDataString) {
            record("event " + type + " " + status, jsonDataString);
        }

        @Override
        public void onPermissionSetting(Object obj, String id) {
            record("permission " + id, "");
        }
    }

    /**
     * Runs the main looper one task at a time for ms of its clock and gives every url the WebView
     * loaded meanwhile, javascript: calls included (ShadowWebView keeps only the last).
     */
    protected static List<String> loadedUrls(WebView webView, long ms) {
        List<String> urls = new java.util.ArrayList<>();
        String last = shadowOf(webView).getLastLoadedUrl();
        // Makes ms+1 passes and drains the looper before each 1 ms advance, so loadedUrls(w, 2)
        // runs tasks at clock +0, +1 and +2.
        for (long i = 0; i <= ms; i++) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                String url = shadowOf(webView).getLastLoadedUrl();
                // Only changes are recorded, so the same url loaded twice in a row shows up once.
                if (url != null && !url.equals(last)) {
                    urls.add(url);
                }
                last = url;
            }
            if (i < ms) {
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1));
            }
        }
        return urls;
    }

    protected static Activity startActivity() {
        // A plain Activity, created and resumed by setup(), for tests that need a window to attach
        // views to.
        return org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
    }
}
