/*
 * Checks how the banner request picks up the device position. With a location permission granted,
 * the last known network location goes into the ad URL as lat and lon. Without it, the coordinates
 * stay 0 and the listener gets a permission callback. bannerParameters loads a banner with
 * location on and returns the last URL its WebView loaded.
 */
package com.ellevio.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.ellevio.AdTestBase;
import com.ellevio.man.data.AdData;
import com.ellevio.man.view.AdManView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionTest extends AdTestBase {

    private String bannerParameters(RecordingListener listener) {
        // Position keeps lat and lon in static fields, so they are zeroed first to keep one test's
        // location out of the other.
        Position.lat = 0;
        Position.lon = 0;
        AdData adData = bannerData();
        // A value of 1 for isLocation makes the banner request read the position.
        adData.setIsLocation("1");
        AdManView view = new AdManView(startActivity());
        view.setData(adData, listener);
        WebView webView = requestBanner(view);
        finishPage(webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void withPermissionTheLastKnownPositionGoesIntoTheParameters() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(37.5);
        location.setLongitude(127.25);
        // The simulated fix becomes the provider's last known location, and 37.5 and 127.25 appear
        // unchanged in the URL.
        shadowOf(lm).simulateLocation(location);

        RecordingListener listener = new RecordingListener();
        String call = bannerParameters(listener);
        assertTrue(call, call.contains("&lat=37.5&lon=127.25"));
        assertFalse(listener.has("permission banner1"));
    }

    @Test
    public void withoutPermissionTheAppIsAskedToSetIt() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RecordingListener listener = new RecordingListener();
        String call = bannerParameters(listener);
        // The permission callback can arrive after the page load, so the test waits for it.
        waitFor(() -> listener.has("permission banner1"));
        assertTrue(call, call.contains("&lat=0.0&lon=0.0"));
        assertEquals(0.0, Position.lat, 0);
    }
}
