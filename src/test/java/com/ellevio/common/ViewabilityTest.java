/*
 * Puts an AdManView banner inside a ScrollView and checks viewability reporting by reading the
 * javascript: URLs its WebView loads. The @Before builds a 100 px viewport holding a 100 px banner
 * slot over 400 px of filler, so scrolling by y hides y px of the banner. scrollTo moves the view,
 * calls onResume so the view reports its new exposure, and collects the URLs loaded within the
 * given milliseconds. The tests check exposure percentages, the MRAID viewable flag, and that
 * bridgeViewabilityCall comes only after the banner stays at least half on screen for the
 * impression time.
 */
package com.ellevio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ellevio.AdTestBase;
import com.ellevio.common.webview.BridgeCall;
import com.ellevio.man.view.AdManView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewabilityTest extends AdTestBase {
    private ScrollView scrollView;
    private AdManView view;
    private WebView webView;

    /**
     * A 100 px banner at the top of a 100 px ScrollView, its page loaded.
     */
    @Before
    public void showBanner() {
        Activity activity = startActivity();
        scrollView = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout bannerArea = new RelativeLayout(activity);
        content.addView(bannerArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        content.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        scrollView.addView(content);
        // The ScrollView is as high as the banner, 100 px, so the banner starts fully on screen.
        activity.setContentView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));

        view = new AdManView(activity);
        view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        view.setData(bannerData(), new RecordingListener());
        view.addBannerView(bannerArea);
        webView = requestBanner(view);
        finishPage(webView);
    }

    /**
     * Scrolling by y px leaves (100 - y) % of the banner visible; for example, y = 70 gives 30 %.
     */
    private List<String> scrollTo(int y, long ms) {
        scrollView.scrollTo(0, y);
        view.onResume();
        return loadedUrls(webView, ms);
    }

    @Test
    public void impressionAfterTheImpressionTimeOnScreenAndMraidToldOfViewableChanges() {
        BridgeCall bridge = (BridgeCall) shadowOf(webView).getJavascriptInterface("mzBridge");
        // The success JSON sets a 3000 ms impression time and turns MRAID on, which starts the
        // viewable and exposure reports.
        bridge.adSuccuss("guarantee", "200", "{\"viewability_time\":3000,\"mraid\":\"1\"}");

        // After 1000 ms the banner is reported viewable at 100 %, but the 3000 ms timer has not
        // fired; 2000 ms later it has.
        List<String> first = loadedUrls(webView, 1000);
        assertTrue(first.toString(), first.containsAll(Arrays.asList(
                "javascript:bridgeMraidSetViewable('true')", "javascript:bridgeExposureEvent('100')")));
        assertFalse(first.contains("javascript:bridgeViewabilityCall()"));
        assertTrue(loadedUrls(webView, 2000).contains("javascript:bridgeViewabilityCall()"));

        assertEquals(Arrays.asList("javascript:bridgeExposureEvent('30')"), scrollTo(70, 0));
        // Fully scrolled out (y = 100), the exposure is 0 % and MRAID is told the ad is no longer
        // viewable.
        assertEquals(Arrays.asList("javascript:bridgeMraidSetViewable('false')", "javascript:bridgeExposureEvent('0')"), scrollTo(100, 0));

        // Window focus also reaches MRAID: with focus and the banner back on screen it reports
        // viewable, and losing focus reports not viewable.
        view.onWindowFocusChanged(true);
        assertTrue(scrollTo(0, 0).contains("javascript:bridgeMraidSetViewable('true')"));
        view.onWindowFocusChanged(false);
        assertTrue(loadedUrls(webView, 0).contains("javascript:bridgeMraidSetViewable('false')"));
    }

    @Test
    public void noImpressionBelowHalfOnScreenOrWhenNoLongerVisibleWhenTheTimerFires() {
        // Starts the 3000 ms impression timer directly instead of through the bridge success call.
        view.checkViewability(3000, false);
        loadedUrls(webView, 1000);
        // At 100 % the timer runs; at 30 % before it fires, the impression is dropped.
        assertFalse(scrollTo(70, 2500).contains("javascript:bridgeViewabilityCall()"));
        // Back at 100 %, then scrolled out of sight before it fires: dropped as well.
        scrollTo(0, 500);
        // After 500 ms back at 100 %, the banner leaves the screen, and the 2500 ms wait reaches
        // the 3000 ms mark with no impression.
        assertFalse(scrollTo(100, 2500).contains("javascript:bridgeViewabilityCall()"));
        // 50 % on screen counts, and stays long enough this time.
        assertTrue(scrollTo(50, 2000).contains("javascript:bridgeViewabilityCall()"));
    }
}
