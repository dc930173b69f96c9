/*
 * Robolectric tests that take an interstitial page from request through page load and a bridge
 * success call, then check the dialog it shows. They cover the dialog size for popup and
 * full-screen ads, portrait forced while the ad shows and the old orientation restored on close, a
 * wait for drawAd when apiModule is "1", and teardown on click and on onDestroy. Each test reaches
 * its shown ad through loaded(), and the shared listener records every callback as a string that
 * the asserts look for.
 */
package com.ellevio.man.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ellevio.AdTestBase;
import com.ellevio.common.webview.BridgeCall;
import com.ellevio.man.AdConfig;
import com.ellevio.man.data.AdData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdManPageTest extends AdTestBase {
    /**
     * JUnit makes a new instance for each test method, so recorded callbacks never carry over from
     * one test to the next.
     */
    private final RecordingListener listener = new RecordingListener();

    /**
     * Starts from the banner data and switches it to the interstitial API, out of layout; only the
     * popup flag and apiModule vary between tests.
     */
    private static AdData interData(String isPopup, String apiModule) {
        AdData adData = bannerData();
        adData.setApiMode(AdConfig.API_INTER);
        adData.setIsInLayout("0");
        adData.setIsPopup(isPopup);
        adData.setApiModule(apiModule);
        return adData;
    }

    /**
     * Requests the interstitial and plays its page up to the page's success.
     */
    private BridgeCall loaded(AdManPage page, AdData adData, String json) {
        page.setData(adData, listener);
        page.request(new Handler(Looper.getMainLooper()));
        WebView webView = waitFor(() -> webViewOf(page));
        // Finishing the page only after a URL has been loaded means the WebView has actually
        // started its page.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        finishPage(webView);
        // The test calls the JavaScript interface named "mzBridge" directly, as the page script
        // would.
        BridgeCall bridge = (BridgeCall) shadowOf(webView).getJavascriptInterface("mzBridge");
        bridge.adSuccuss("guarantee", "200", json);
        // The listener records a success as "success", the type and the code, joined by spaces.
        waitFor(() -> listener.has("success guarantee 200"));
        return bridge;
    }

    /**
     * The ad's size is set on the WebView's parent inside the dialog window, so its layout params
     * are read there rather than on the WebView.
     */
    private static ViewGroup.LayoutParams adSize(Dialog dialog) {
        return ((android.view.View) findWebView(dialog.getWindow().getDecorView()).getParent()).getLayoutParams();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void popupShowsTwoByThreeInPortraitAndCloseRestoresTheOrientation() {
        Activity activity = startActivity();
        // The activity is put in landscape first so that both the switch to portrait and its
        // restore can be seen.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        BridgeCall bridge = loaded(new AdManPage(activity), interData("1", "0"), "{\"bg_color\":\"#000000\"}");

        Dialog dialog = waitFor(ShadowDialog::getLatestDialog);
        assertTrue(dialog.isShowing());
        // 411 dp wide: 320 x 480 dp, at density 2.
        assertEquals(640, adSize(dialog).width);
        assertEquals(960, adSize(dialog).height);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        bridge.adEvent("close", "close", "{}");
        waitFor(() -> !dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(listener.has("event close close"));
    }

    @Test
    public void apiModuleOneWaitsForDrawAdAndClickTearsItDown() {
        AdManPage page = new AdManPage(startActivity());
        BridgeCall bridge = loaded(page, interData("1", "1"), "{\"bg_color\":\"#000000\"}");
        // With apiModule "1", success alone opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        page.drawAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // 320 x 470 dp: 480 would not fit, so 240 high and 160 wide.
        assertEquals(160, adSize(dialog).width);
        assertEquals(240, adSize(dialog).height);

        bridge.adEvent("click", "click", "{}");
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void fullScreenFillsTheWindowAndOnDestroyDismissesIt() {
        AdManPage page = new AdManPage(startActivity());
        // A bg_color that is no colour still shows the ad.
        loaded(page, interData("0", "0"), "{\"bg_color\":\"dark\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A non-popup ad fills the window in both directions.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adSize(dialog).width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adSize(dialog).height);

        page.onDestroy();
        // No wait is needed here: the dialog is already dismissed when onDestroy returns.
        assertFalse(dialog.isShowing());
    }
}
