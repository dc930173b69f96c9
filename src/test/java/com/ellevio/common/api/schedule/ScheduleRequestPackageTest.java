/*
 * Checks ScheduleRequestPackage. It fetches a package-to-ad-group list from the test server and
 * stores it along with the ad groups that match the installed packages. ApiManager then appends
 * those groups to the banner URL. The schedule helper runs one fetch and waits for its callback;
 * install adds a fake package through the shadow PackageManager.
 */
package com.ellevio.common.api.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ellevio.AdTestBase;
import com.ellevio.common.MzConfig;
import com.ellevio.common.api.AdPackageSharedManager;
import com.ellevio.common.api.ApiManager;
import com.ellevio.man.data.AdData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScheduleRequestPackageTest extends AdTestBase {
    private final AtomicInteger notified = new AtomicInteger();

    private void schedule(AdData adData) {
        ScheduleRequestPackage schedule = new ScheduleRequestPackage();
        schedule.init(app, adData);
        schedule.pkgData();
        int before = notified.get();
        schedule.schedule(false, notified::incrementAndGet);
        waitFor(() -> notified.get() > before);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void installedPackagesSelectTheSectionsAdGroupsSentWithTheAd() {
        // Package targeting is a static switch that must be on for a fetch to happen, as the
        // second test shows.
        ScheduleRequestPackage.Data.PKG_TARGET_USE = true;
        install("com.example.news");
        AdData adData = bannerData();
        schedule(adData);

        assertTrue(server.requests.get(0).startsWith("POST /pkg_ag_list.mezzo?publisher=100&media=200&section=300"));
        assertTrue(AdPackageSharedManager.getPkg(app, adData).contains("\"pkg_ag_list\""));
        // With only com.example.news installed the section's groups come down to 12, which the
        // banner URL then carries as &adgroup=12.
        assertEquals("12", AdPackageSharedManager.getAdgroup(app, adData));
        assertTrue(new ApiManager(app, adData).banner(MzConfig.adid, "base", true).endsWith("&adgroup=12"));

        // Every package of the section installed: both groups; then none: the groups go.
        install("com.example.game");
        // Clearing the stored list makes the next schedule fetch again and recompute the groups
        // from the packages now installed.
        AdPackageSharedManager.removePkg(app, adData, 0);
        schedule(adData);
        assertEquals("11,12", AdPackageSharedManager.getAdgroup(app, adData));
        shadowOf(app.getPackageManager()).removePackage("com.example.game");
        shadowOf(app.getPackageManager()).removePackage("com.example.news");
        AdPackageSharedManager.removePkg(app, adData, 0);
        schedule(adData);
        assertEquals("", AdPackageSharedManager.getAdgroup(app, adData));
    }

    @Test
    public void nothingIsFetchedWhilePackageTargetingIsOff() throws Exception {
        ScheduleRequestPackage schedule = new ScheduleRequestPackage();
        schedule.init(app, bannerData());
        schedule.schedule(false, notified::incrementAndGet);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertTrue(server.requests.isEmpty());
        // With targeting off the callback never runs, and the banner URL has no adgroup parameter.
        assertEquals(0, notified.get());
        assertTrue(!new ApiManager(app, bannerData()).banner(MzConfig.adid, "base", true).contains("adgroup"));
    }
}
