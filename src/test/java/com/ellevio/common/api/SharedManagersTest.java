/*
 * Exercises three stores backed by SharedPreferences. AdSharedManager allows or blocks an ad call
 * by a stored next-call time. AdInitInfoSharedManager holds the init_info JSON, its request time
 * and a refresh flag. AdPackageSharedManager holds package lists and ad groups, kept apart per
 * publisher, media and section. checkAdCall answers through a Handler message on the main looper,
 * so the helper polls that looper until a reply arrives.
 */
package com.ellevio.common.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ellevio.man.data.AdData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SharedManagersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static AdData adData(String section) {
        AdData adData = new AdData();
        adData.setPublisher("100");
        adData.setMedia("200");
        adData.setSection(section);
        return adData;
    }

    /**
     * Returns msg.what of the first message posted back: the assertions read 1 as allowed and 0 as
     * blocked.
     */
    private int checkAdCall(Context c, AdData adData) throws Exception {
        LinkedBlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        new AdSharedManager().checkAdCall(c, adData, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(msg.what);
            }
        });
        // The answer may be posted from another thread, so the loop sleeps and drains the main
        // looper up to 500 times (about 5 s) until a message arrives.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If nothing arrived, poll returns null and unboxing it to int throws, failing the test.
        return answers.poll(1, TimeUnit.MILLISECONDS);
    }

    private void storeNextTime(AdData adData, long time) {
        // Writes the next allowed call time straight into the AdManData preferences, under the key
        // that getAdId builds from the ad data.
        app.getSharedPreferences("AdManData", Context.MODE_PRIVATE).edit().putLong(new AdSharedManager().getAdId(adData), time).commit();
    }

    @Test
    public void adCallIsAllowedFromTheStoredTimeOnAndNotBefore() throws Exception {
        AdData adData = adData("300");
        assertEquals(1, checkAdCall(app, adData));
        // With no context and no ad data, the call is still allowed.
        assertEquals(1, checkAdCall(null, null));
        // A next time equal to now already allows the call; one 60 s ahead blocks it.
        storeNextTime(adData, System.currentTimeMillis());
        assertEquals(1, checkAdCall(app, adData));
        storeNextTime(adData, System.currentTimeMillis() + 60000);
        assertEquals(0, checkAdCall(app, adData));
        // Section 301 has its own key, so the block on section 300 does not affect it.
        assertEquals(1, checkAdCall(app, adData("301")));

        // ab_interval "30" from the stored init_info spaces the next call.
        AdInitInfoSharedManager.setInitInfo(app, "{\"init_info\":{\"ab_interval\":\"30\",\"conf_period\":\"1\"}}", 0);
        long now = System.currentTimeMillis();
        new AdSharedManager().setAdCallNextTime(app, adData("302"));
        // The next time may be stored in the background, so the loop waits up to about 5 s for a
        // non-zero value.
        for (int i = 0; i < 500 && new AdSharedManager().getAdCallNextTime(app, adData("302")) == 0; i++) {
            Thread.sleep(10);
        }
        long next = new AdSharedManager().getAdCallNextTime(app, adData("302"));
        // An ab_interval of 30 puts the next call 30 × 1000 = 30000 ms after now, within a 1 s
        // tolerance.
        assertEquals(now + 30000, next, 1000);
    }

    @Test
    public void initInfoStoreSetsGetsAndRemoves() {
        AdInitInfoSharedManager.setInitInfo(app, "{}", 1234L);
        // The flag is set before removal to show that removeInitInfo leaves it alone.
        AdInitInfoSharedManager.setRefresh(app, AdInitInfoSharedManager.REFRESH);
        assertEquals("{}", AdInitInfoSharedManager.getInitInfo(app));
        assertEquals(1234L, (long) AdInitInfoSharedManager.getinitInfoRequestTime(app));

        // Clears the JSON and the request time back to an empty string and 0, while the refresh
        // flag stays REFRESH until removeAll resets it to REFRESH_NONE.
        AdInitInfoSharedManager.removeInitInfo(app, null, "", 0);
        assertEquals("", AdInitInfoSharedManager.getInitInfo(app));
        assertEquals(0L, (long) AdInitInfoSharedManager.getinitInfoRequestTime(app));
        assertEquals(AdInitInfoSharedManager.REFRESH, AdInitInfoSharedManager.isRefresh(app));

        AdInitInfoSharedManager.removeAll(app);
        assertEquals(AdInitInfoSharedManager.REFRESH_NONE, AdInitInfoSharedManager.isRefresh(app));
    }

    @Test
    public void packageStoreKeepsEachPublisherMediaAndSectionApart() {
        AdData adData = adData("300");
        // Same publisher and section but media 201, so it uses a different key and its package
        // list reads back empty.
        AdData otherMedia = adData("300");
        otherMedia.setMedia("201");
        AdPackageSharedManager.setPkg(app, adData, "{\"pkg_ag_list\":{}}", 1234L);
        // Ad groups are kept per section: section 300 gets 11,12 and section 301 gets 13.
        AdPackageSharedManager.setGroupNo(app, adData, "300", "11,12", 1234L);
        AdPackageSharedManager.setGroupNo(app, adData, "301", "13", 1234L);
        assertEquals("{\"pkg_ag_list\":{}}", AdPackageSharedManager.getPkg(app, adData));
        assertEquals(1234L, (long) AdPackageSharedManager.getPkgRequestTime(app, adData));
        assertEquals("11,12", AdPackageSharedManager.getAdgroup(app, adData));
        assertEquals("13", AdPackageSharedManager.getAdgroup(app, adData("301")));
        assertEquals("", AdPackageSharedManager.getPkg(app, otherMedia));

        // Removing section 300's group and this ad data's package list leaves section 301's group
        // in place; only removeAll clears that.
        AdPackageSharedManager.removeGroupNo(app, adData, "300", "", 0);
        assertEquals("", AdPackageSharedManager.getAdgroup(app, adData));
        AdPackageSharedManager.removePkg(app, adData, 0);
        assertEquals("", AdPackageSharedManager.getPkg(app, adData));
        assertEquals(0L, (long) AdPackageSharedManager.getPkgRequestTime(app, adData));
        assertEquals("13", AdPackageSharedManager.getAdgroup(app, adData("301")));

        AdPackageSharedManager.removeAll(app);
        assertEquals("", AdPackageSharedManager.getAdgroup(app, adData("301")));
    }
}
