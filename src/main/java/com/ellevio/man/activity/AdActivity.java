/*
 * Shows one ad in a full-screen activity: onCreate reads AdData and AdActivityData from the
 * launching intent, makeDefaultLayout builds a root layout with a background layer and a centred
 * popup area, and setAdManView loads the ad into that area. In popup mode the area's size comes
 * from the activity data; otherwise it comes from the screen, narrowed to a tall shape. A close
 * event from the ad finishes the activity, and onDestroy releases the AdManView. Zero transition
 * animations are requested on resume, pause and destroy.
 */
package com.ellevio.man.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.ellevio.common.MZUtils;
import com.ellevio.common.MzLog;
import com.ellevio.man.AdEvent;
import com.ellevio.man.AdListener;
import com.ellevio.man.data.AdActivityData;
import com.ellevio.man.data.AdData;
import com.ellevio.man.view.AdManView;

public class AdActivity extends Activity {

    private RelativeLayout rootLayout;
    private RelativeLayout backgroundLayout;
    private RelativeLayout popupLayout;

	private AdData adData;
    private AdActivityData adActivityData;

    RelativeLayout.LayoutParams popupParams = null;

    private AdManView adManView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
        MzLog.d("AdActivity : onCreate");
        MzLog.devLog("AdActivity : onCreate");


        // The intent must carry a Bundle extra named "bundle" holding both parcelables; a missing
        // bundle or missing activity data throws here, before any layout exists.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        adData = bundle.getParcelable("addata");
        adActivityData = bundle.getParcelable("adActivityData");
        MzLog.d(adActivityData.toString());

        // Order matters: makeDefaultLayout sets popupParams and popupLayout, which setAdManView
        // reads, so it has to run first.
        makeDefaultLayout();

        setContentView(rootLayout);
        setAdManView();

    }

    private void makeDefaultLayout() {

        rootLayout = new RelativeLayout(AdActivity.this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParams);

        backgroundLayout = new RelativeLayout(AdActivity.this);
        RelativeLayout.LayoutParams layoutParamsBack = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        backgroundLayout.setLayoutParams(layoutParamsBack);

        try {
            // The popup background colour is applied first; the non-popup branch overwrites it,
            // and a colour string that Color.parseColor rejects is logged and leaves the layer
            // uncoloured.
            backgroundLayout.setBackgroundColor(Color.parseColor(adData.getPopupBackgroundColor()));
        }catch (Exception e){
            MzLog.e( "AdActivity makeDefaultLayout: "+Log.getStackTraceString(e));
        }


        rootLayout.addView(backgroundLayout);

        popupParams = null;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Popup mode starts from the screen size in pixels, and a positive width or height from
        // the activity data replaces each side on its own; e.g. a 1080x1920 screen with w 900 and
        // h 0 gives 900x1920.
        if ("1".equals(adData.isPopup()) ){


            if (adActivityData.getW() > 0){
                width = adActivityData.getW();
            }

            if (adActivityData.getH() > 0){
                height = adActivityData.getH();
            }

            popupParams = new RelativeLayout.LayoutParams(width, height);
        }
        else {

            // A non-empty activity colour is used for both layers instead of the AdData default;
            // if it cannot be parsed, the error is logged and the layers keep the popup colour.
            if (!"".equals(adActivityData.getBackgroundColor())) {
                try {
                    backgroundLayout.setBackgroundColor(Color.parseColor(adActivityData.getBackgroundColor()));
                    rootLayout.setBackgroundColor(Color.parseColor(adActivityData.getBackgroundColor()));
                } catch (Exception e) {
                    MzLog.e("AdActivity makeDefaultLayout1 : " + Log.getStackTraceString(e));


                }
            }
            else {

                try {
                    backgroundLayout.setBackgroundColor(Color.parseColor(adData.getDefaultBackgroundColor()));
                    rootLayout.setBackgroundColor(Color.parseColor(adData.getDefaultBackgroundColor()));
                } catch (Exception e) {
                    MzLog.e("AdActivity makeDefaultLayout2 : " + Log.getStackTraceString(e));
                }

            }


            // Both layers open the same click URL, so a tap on either one leads there; an empty
            // URL is only logged.
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!"".equals(adActivityData.getClickUrl())){
                        MZUtils.goClickUrl(getApplicationContext() , adActivityData.getClickUrl() );
                    }else{
                        MzLog.d("adActivityData.getClickUrl() is empty");
                    }
                }
            });

            backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!"".equals(adActivityData.getClickUrl())){
                        MZUtils.goClickUrl(getApplicationContext() , adActivityData.getClickUrl() );
                    }else{
                        MzLog.d("adActivityData.getClickUrl() is empty");
                    }
                }
            });


            // keep the popup at an aspect ratio of at least 1.5 (height / width)
            if ( ((double) height / width) < 1.5){
                // E.g. a 1920x1080 landscape screen gives 1080/1920 = 0.56, so the width becomes
                // 1080/1.5 = 720 and the height stays 1080; a 1080x1920 portrait screen has a
                // ratio of 1.78 and keeps its size.
                width = (int)(height / 1.5);
            }

            popupParams = new RelativeLayout.LayoutParams(width, height);

        }
        popupLayout = new RelativeLayout(AdActivity.this);
        // Both branches have set popupParams by this point, so the area is centred in the root in
        // either mode.
        popupParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        popupLayout.setLayoutParams(popupParams);
        rootLayout.addView(popupLayout);
    }

    /**
     * Requests the intent's ad in popupLayout; the ad's "close" event finishes the activity.
     */
    private void setAdManView() {
        // The ad's area is the popup area, in dp as ApiManager sends it.
        float density = getResources().getDisplayMetrics().density;
        // E.g. a 720 px wide popup at density 2.0 gives 360; the int cast drops any fraction.
        adData.setAdAreaWidth((int) (popupParams.width / density));
        adData.setAdAreaHeight((int) (popupParams.height / density));
        adManView = new AdManView(this);
        // Only the close event acts; every other callback is just written to the dev log.
        adManView.setData(adData, new AdListener() {
            @Override
            public void onAdSuccessCode(Object obj, String id, String type, String status, String jsonDataString) {
                MzLog.devLog("AdActivity onAdSuccessCode : " + type + " " + status);
            }

            @Override
            public void onAdFailCode(Object obj, String id, String type, String status, String jsonDataString) {
                MzLog.devLog("AdActivity onAdFailCode : " + type + " " + status);
            }

            @Override
            public void onAdErrorCode(Object obj, String id, String type, String status, String failingUrl) {
                MzLog.devLog("AdActivity onAdErrorCode : " + type + " " + status);
            }

            @Override
            public void onAdEvent(Object obj, String id, String type, String status, String jsonDataString) {
                MzLog.devLog("AdActivity onAdEvent : " + type + " " + status);
                if (AdEvent.Type.CLOSE.equals(type)) {
                    finish();
                }
            }

            @Override
            public void onPermissionSetting(Object obj, String id) {
                MzLog.devLog("AdActivity onPermissionSetting");
            }
        });
        // The view is attached to popupLayout before the request is made, and the request's
        // handler is bound to the main looper.
        adManView.addBannerView(popupLayout);
        adManView.request(new Handler(Looper.getMainLooper()));
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onResume() {
        MzLog.d("AdActivity : onResume");
        // Passing zero for both animations asks for no enter or exit animation on the pending
        // transition; pause and destroy ask the same.
        overridePendingTransition(0, 0);

        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean isFocus) {
        super.onWindowFocusChanged(isFocus);

    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();

    }

    @Override
    protected void onStop() {

        super.onStop();

    }

    @Override
    protected void onDestroy() {

        overridePendingTransition(0, 0);

        // Clearing the field after onDestroy keeps a later call from destroying the same view
        // twice.
        if (adManView != null) {
            adManView.onDestroy();
            adManView = null;
        }

        super.onDestroy();

    }

}
