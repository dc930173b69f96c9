/*
 * Runs ScheduleRequestInitInfo against the AdTestBase test server, which answers with
 * init_info.json from dataDir. A fetch stores the JSON through AdInitInfoSharedManager and applies
 * its settings to static fields: logging, host names, package targeting and its period, and the
 * WebView loading timeout. A stored copy younger than conf_period suppresses the request, and a
 * changed bridge_ver raises the refresh flag. A failed or offline fetch stores nothing, but the
 * callback still runs.
 */
package com.ellevio.common.api.schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.ellevio.AdTestBase;
import com.ellevio.common.MzLog;
import com.ellevio.common.api.AdInitInfoSharedManager;
import com.ellevio.common.network.SslConnect;
import com.ellevio.common.webview.MZWebview;
import com.ellevio.man.view.AdManView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScheduleRequestInitInfoTest extends AdTestBase {
    private final AtomicInteger notified = new AtomicInteger();

    /**
     * Loads any stored init info, starts the schedule and blocks until the completion callback
     * increments the counter, so the fetch has finished when it returns.
     */
    private ScheduleRequestInitInfo schedule() {
        ScheduleRequestInitInfo schedule = new ScheduleRequestInitInfo();
        schedule.init(app, bannerData());
        schedule.initInfoData();
        int before = notified.get();
        schedule.schedule(false, notified::incrementAndGet);
        waitFor(() -> notified.get() > before);
        return schedule;
    }

    /**
     * Stores the served JSON as if it had been fetched savedAgo ms ago, which decides whether the
     * next schedule treats it as due.
     */
    private void storeInitInfo(long savedAgo) throws Exception {
        String json = new String(Files.readAllBytes(dataDir.resolve("init_info.json")), "UTF-8");
        AdInitInfoSharedManager.setInitInfo(app, json, System.currentTimeMillis() - savedAgo);
    }

    @Test
    public void initInfoIsFetchedStoredAppliedAndReloaded() {
        // The static fields are set against what the served init info holds, so the assertions
        // show that the fetch overwrote them.
        MzLog.ISLOG = false;
        MzLog.ISJAVALOG = false;
        SslConnect.MZHOSTNAME = new String[0];
        ScheduleRequestPackage.Data.PKG_TARGET_PERIOD = 0;

        ScheduleRequestInitInfo first = schedule();
        assertTrue(server.requests.get(0).startsWith("POST /init_info.mezzo?publisher=100&media=200&section=300&os=3&sdk_ver=200"));
        assertTrue(MzLog.ISLOG && MzLog.ISJAVALOG);
        assertArrayEquals(new String[]{"127.0.0.1", "localhost"}, SslConnect.MZHOSTNAME);
        assertTrue(ScheduleRequestPackage.Data.PKG_TARGET_USE);
        // 86400000 ms is one day.
        assertEquals(86400000L, ScheduleRequestPackage.Data.PKG_TARGET_PERIOD);
        assertEquals(10000, MZWebview.webloading_timeout);
        // The first schedule is cancelled and a new one only reads storage, so the values checked
        // below come from the stored copy.
        first.cancel();

        ScheduleRequestInitInfo reloaded = new ScheduleRequestInitInfo();
        reloaded.init(app, bannerData());
        reloaded.initInfoData();
        assertEquals("30", reloaded.data.getAb_interval());
        assertEquals("3600000", reloaded.data.getConf_period());
    }

    @Test
    public void requestsOnlyOnceConfPeriodHasPassedAndFlagsABridgeChange() throws Exception {
        storeInitInfo(0);
        ScheduleRequestInitInfo fresh = new ScheduleRequestInitInfo();
        fresh.init(app, bannerData());
        fresh.initInfoData();
        fresh.schedule(false, notified::incrementAndGet);
        // No callback is awaited here, so two short sleeps around a looper drain give any request
        // time to reach the server, which must stay empty.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertTrue(server.requests.isEmpty());

        // Saved more than conf_period (3600000 ms) ago, same bridge_ver: due, no refresh.
        storeInitInfo(3600001);
        schedule();
        assertEquals(1, server.requests.size());
        assertEquals(AdInitInfoSharedManager.REFRESH_NONE, AdInitInfoSharedManager.isRefresh(app));

        storeInitInfo(3600001);
        // Changing bridge_ver from 1 to 2 in the served file makes the fetched copy differ from
        // the stored one, which sets REFRESH.
        Files.write(dataDir.resolve("init_info.json"), new String(Files.readAllBytes(dataDir.resolve("init_info.json")), "UTF-8")
                .replace("\"bridge_ver\": \"1\"", "\"bridge_ver\": \"2\"").getBytes("UTF-8"));
        schedule();
        assertEquals(AdInitInfoSharedManager.REFRESH, AdInitInfoSharedManager.isRefresh(app));

        // The next ad page load clears the WebView cache and resets the flag.
        storeInitInfo(0);
        // storeInitInfo(0) keeps the stored copy fresh, so the banner load below does not trigger
        // a new fetch that could set the flag again.
        AdManView view = new AdManView(startActivity());
        view.setData(bannerData(), new RecordingListener());
        requestBanner(view);
        assertEquals(AdInitInfoSharedManager.REFRESH_NONE, AdInitInfoSharedManager.isRefresh(app));
    }

    @Test
    public void aFailedOrOfflineFetchStoresNothingAndStillNotifies() throws Exception {
        // Without the file the server returns no init info: the fetch fails, one request is
        // counted, data is null and nothing is stored.
        Files.delete(dataDir.resolve("init_info.json"));
        ScheduleRequestInitInfo failed = schedule();
        assertEquals(1, server.requests.size());
        assertNull(failed.data);
        assertEquals("", AdInitInfoSharedManager.getInitInfo(app));

        // With no active network no request is sent, so the count stays at 1; the callback still
        // runs and package targeting stays off.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        schedule();
        assertEquals(1, server.requests.size());
        assertFalse(ScheduleRequestPackage.Data.PKG_TARGET_USE);
    }
}
