/*
 * Shows a host app using the SDK's three ad forms: onCreate places a banner AdManView in a
 * 150-pixel strip and requests it at once, showInterstitial requests a popup AdManPage, and
 * openAdActivity starts AdActivity with its data in a Bundle. All three share one listener that
 * prints every callback to standard output with an "[app]" prefix. Each ad's AdData comes from
 * adData() and differs only in id, section and a few flags. onDestroy releases the banner and,
 * once it exists, the interstitial page.
 */
package com.ellevio.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ellevio.man.AdConfig;
import com.ellevio.man.AdListener;
import com.ellevio.man.activity.AdActivity;
import com.ellevio.man.data.AdActivityData;
import com.ellevio.man.data.AdData;
import com.ellevio.man.view.AdManPage;
import com.ellevio.man.view.AdManView;

/**
 * An app's part, no more: a banner in its layout, an interstitial, and AdActivity.
 */
public class ExampleActivity extends Activity {
    /**
     * Set in onCreate, so onDestroy can use it without a null check; ExampleRunner reads it to
     * find the banner's WebView.
     */
    AdManView banner;
    /**
     * Stays null until showInterstitial runs, which is why onDestroy checks it.
     */
    AdManPage page;

    /**
     * Shared by every ad; each callback forwards to print under its own method name.
     */
    final AdListener listener = new AdListener() {
        @Override
        public void onAdSuccessCode(Object obj, String id, String type, String status, String jsonDataString) {
            print("onAdSuccessCode", id, type, status, jsonDataString);
        }

        @Override
        public void onAdFailCode(Object obj, String id, String type, String status, String jsonDataString) {
            print("onAdFailCode", id, type, status, jsonDataString);
        }

        @Override
        public void onAdErrorCode(Object obj, String id, String type, String status, String failingUrl) {
            print("onAdErrorCode", id, type, status, failingUrl);
        }

        @Override
        public void onAdEvent(Object obj, String id, String type, String status, String jsonDataString) {
            print("onAdEvent", id, type, status, jsonDataString);
        }

        @Override
        public void onPermissionSetting(Object obj, String id) {
            // This callback carries only an id, so empty strings fill the type, status and data
            // columns.
            print("onPermissionSetting", id, "", "", "");
        }
    };

    static void print(String method, String id, String type, String status, String data) {
        // For example print("onAdEvent", "inter", "close", "close", "{}") writes "[app] onAdEvent
        // id=inter type=close status=close data={}".
        System.out.println("[app] " + method + " id=" + id + " type=" + type + " status=" + status + " data=" + data);
    }

    /**
     * Publisher and media are the same for every ad here; id and section tell the three apart.
     */
    static AdData adData(String id, String section) {
        AdData adData = new AdData();
        adData.setId(id);
        adData.setPublisher("100");
        adData.setMedia("200");
        adData.setSection(section);
        return adData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        RelativeLayout bannerArea = new RelativeLayout(this);
        root.addView(bannerArea, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
        setContentView(root);

        AdData bannerData = adData("banner", "300");
        // The requested ad size, 320 by 50, is separate from the 150-pixel height given to
        // bannerArea.
        bannerData.setAdAreaWidth(320);
        bannerData.setAdAreaHeight(50);
        banner = new AdManView(this);
        banner.setData(bannerData, listener);
        banner.addBannerView(bannerArea);
        banner.request(new Handler(Looper.getMainLooper()));
    }

    void showInterstitial() {
        AdData interData = adData("inter", "301");
        interData.setApiMode(AdConfig.API_INTER);
        // Marked as outside the layout and as a popup; ExampleRunner finds this ad shown as a
        // Dialog.
        interData.setIsInLayout("0");
        interData.setIsPopup("1");
        page = new AdManPage(this);
        page.setData(interData, listener);
        page.request(new Handler(Looper.getMainLooper()));
    }

    void openAdActivity() {
        AdData activityData = adData("activity", "302");
        activityData.setIsPopup("1");
        // The 320 by 480 size is carried to AdActivity alongside the AdData.
        AdActivityData adActivityData = new AdActivityData();
        adActivityData.setW(320);
        adActivityData.setH(480);
        Bundle bundle = new Bundle();
        // Both parcels go inside one Bundle under the extra "bundle", with these key names.
        bundle.putParcelable("addata", activityData);
        bundle.putParcelable("adActivityData", adActivityData);
        startActivity(new Intent(this, AdActivity.class).putExtra("bundle", bundle));
    }

    @Override
    protected void onDestroy() {
        banner.onDestroy();
        if (page != null) {
            page.onDestroy();
        }
        super.onDestroy();
    }
}
