/*
 * Starts AdActivity with an AdData and an AdActivityData passed as parcelables inside a bundle
 * extra, then checks the layout it builds and how it reacts. The root view holds a background view
 * at index 0 and the ad area at index 1. As a popup, the area takes the requested size over a
 * dimmed backdrop and loads the ad. Full screen, the area is sized to the screen height, the root
 * takes the background colour, and tapping the background opens the click URL.
 */
package com.ellevio.man.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ellevio.AdTestBase;
import com.ellevio.common.MzConfig;
import com.ellevio.man.data.AdActivityData;
import com.ellevio.man.data.AdData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest extends AdTestBase {

    private static AdActivity start(AdData adData, AdActivityData adActivityData) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("addata", adData);
        bundle.putParcelable("adActivityData", adActivityData);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AdActivity.class).putExtra("bundle", bundle);
        // setup() takes the activity through create, start and resume, so its layout exists when
        // this returns.
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    private static ViewGroup root(AdActivity activity) {
        // Returns the first child of the content frame, the root layout the activity set.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void popupRequestsTheAdInItsAreaAndFinishesOnClose() {
        AdData adData = bannerData();
        adData.setIsPopup("1");
        AdActivityData adActivityData = new AdActivityData();
        adActivityData.setW(300);
        adActivityData.setH(400);
        AdActivity activity = start(adData, adActivityData);

        ViewGroup popup = (ViewGroup) root(activity).getChildAt(1);
        assertEquals(300, popup.getLayoutParams().width);
        assertEquals(400, popup.getLayoutParams().height);
        // The backdrop at index 0 is drawn in #80000000, black at half alpha.
        assertEquals(Color.parseColor("#80000000"), ((ColorDrawable) root(activity).getChildAt(0).getBackground()).getColor());

        WebView webView = waitFor(() -> findWebView(popup));
        // The WebView loads MzConfig.JS_URL before the ad page, so the test waits for that before
        // finishing the page.
        waitFor(() -> MzConfig.JS_URL.equals(shadowOf(webView).getLastLoadedUrl()));
        finishPage(webView);
        // The AdActivityData size reaches the ad request as width=300&height=400.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("width=300&height=400"));

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mraid://close");
        waitFor(activity::isFinishing);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void fullScreenKeepsTheAspectColoursTheBackgroundAndOpensTheClickUrl() {
        AdActivityData adActivityData = new AdActivityData();
        adActivityData.setBackgroundColor("#FF0000");
        adActivityData.setClickUrl("https://example.com/landing");
        AdActivity activity = start(bannerData(), adActivityData);

        ViewGroup root = root(activity);
        assertEquals(Color.RED, ((ColorDrawable) root.getBackground()).getColor());
        ViewGroup.LayoutParams popup = root.getChildAt(1).getLayoutParams();
        // Landscape (640 x 360): the width shrinks to height / 1.5.
        assertEquals(360, popup.height);
        // 360 / 1.5 = 240.
        assertEquals(240, popup.width);

        // Tapping the background view starts an ACTION_VIEW intent for the click URL.
        root.getChildAt(0).performClick();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/landing", opened.getDataString());
    }
}
