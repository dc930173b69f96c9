/*
 * Loads an ad through an AdManView and shows it inside a Dialog, either as a popup sized from the
 * screen or stretched to fill the window. setData must come before request: it builds the view and
 * wraps the caller's listener, so that each success, failure, error, event and permission callback
 * first updates downloadStatus, jsonDataString and isShow and is then forwarded. request checks
 * foreground state, network and the call interval through AdSharedManager before asking the view
 * to load. On success the dialog is drawn at once, except for API-module ads, which wait for
 * drawAd. Forwarded callbacks run on the main looper, and destroy, reached from onDestroy or from
 * a close or click event, tears the page down and resets its state.
 */
package com.ellevio.man.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.ellevio.common.MZDisplayUtil;
import com.ellevio.common.MZUtils;
import com.ellevio.common.MzLog;
import com.ellevio.common.api.AdSharedManager;
import com.ellevio.man.AdConfig;
import com.ellevio.man.AdListener;
import com.ellevio.man.AdResponseCode;
import com.ellevio.man.data.AdData;

import org.json.JSONObject;

public class AdManPage {

    /**
     * Used to build the view and dialog, measure the screen and check the network. It is cast to
     * Activity when the dialog is shown and dismissed, so it must be an Activity for drawing to
     * work. It stays null if the constructor gets null, and then setData builds no view and
     * request reports an error.
     */
    private Context c;
    private AdManView adManView;
    private AdListener adListener;
    private AdData adData;

    /**
     * Bound to the main looper in the constructor, so every forwarded listener call runs on the UI
     * thread whatever thread raised it.
     */
    private Handler eventHandler = null;

    /**
     * Raw JSON from the last successful load; drawAdArea reads bg_color from it. It is emptied on
     * failure, on error and in destroy.
     */
    private String jsonDataString = "";
    /**
     * Stops a second draw for the same load. It is set when the dialog is built and cleared by
     * setData, failure, error and destroy.
     */
    private boolean isShow = false;
    /**
     * Load state: START in request, COMPLETE in the success callback, FAIL on failure or error,
     * and NONE after drawing or destroy. drawAdArea only proceeds on COMPLETE.
     */
    private String downloadStatus = AdResponseCode.Download.DOWNLOAD_NONE;


    /**
     * The shown dialog, or null. Cancel, dismiss and destroy set it back to null, and request
     * dismisses a still-open one first.
     */
    private Dialog dialog = null;
    /**
     * The Activity's requested orientation, saved when the dialog shows and restored when it is
     * dismissed.
     */
    int orientation;

    /*
     *
     * dp 값을 px로 변환
     */
    public int dpToPx(Context c, float dp) {
        // Returns 0 if the conversion throws, for example when c is null. At a density of 2.0, 160
        // dp becomes 320 px.
        try {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
        } catch (Exception e) {
            MzLog.e("AdManPage.dpToPx : " + Log.getStackTraceString(e));
        }
        return 0;
    }
    /**
     * 팝업 화면 그려주기
     */
    private void drawAdArea() {
        // Status goes back to NONE as soon as drawing starts, so a repeated call for the same
        // load, for example a second drawAd, does nothing.
        if(adManView != null && !isShow && AdResponseCode.Download.DOWNLOAD_COMPLETE.equals(downloadStatus)){

            isShow = true;
            downloadStatus = AdResponseCode.Download.DOWNLOAD_NONE;

            String bgcolor = "";
            String clickUrl = "";
            // Missing or unparsable JSON leaves bgcolor empty, which later gives a transparent
            // window background.
            if (jsonDataString != null && !"".equals(jsonDataString)) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonDataString);
                    if (jsonObject.has("bg_color"))
                        bgcolor = jsonObject.getString("bg_color");
                    if (jsonObject.has("click_url"))
                        clickUrl = jsonObject.getString("click_url");
                } catch (Exception e) {
                    MzLog.e("AdManPage onAdSuccessCode : " + Log.getStackTraceString(e));
                }
            }
            if (adManView != null) {
                // A view can have only one parent. Detaching it first lets addContentView attach
                // it to the new dialog without an IllegalStateException.
                if (adManView.getParent() != null)
                    ((ViewGroup) adManView.getParent()).removeView(adManView);
                Float floatW = null;
                Float floatH = null;
                int w = 0;
                int h = 0;
                // If the screen-size lookup throws, w and h stay 0, and a popup is then laid out
                // at 0 by 0.
                try {
                    floatW = MZDisplayUtil.getScreenWidthInDPs(c);
                    floatH = MZDisplayUtil.getScreenHeightInDPs(c);

                    float width = floatW;
                    float height = floatH;
                    //팝업광고일때
                    if ("1".equals(adData.isPopup())) {
                        // Swapping makes width the shorter side, so the popup keeps a tall 2:3
                        // shape in landscape as well.
                        if (width > height) {
                            width = floatH;
                            height = floatW;
                        }

                        // Height is 1.5 times the width from nearSize. If that is taller than the
                        // screen, the height is taken from nearSize against the screen height and
                        // the width is set to height / 1.5. For example, a width of 320 gives a
                        // height of 480. On a 400 dp-tall screen that is too tall, so a recomputed
                        // height of 360 gives a width of 240.
                        w = MZUtils.nearSize(160, width);
                        h = (int) (1.5 * w);

                        if (h > height) {
                            h = MZUtils.nearSize(240, height);
                            w = (int) (h / 1.5);
                        }

                    } else {
                        if (height / width < 1.5)
                            width = (int) (height / 1.5);
                        w = (int) width;
                        h = (int) height;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if ("1".equals(adData.isPopup())) {

                    // Popup branch: the default dialog theme, with the view at the computed dp
                    // size.
                    dialog = new Dialog(c);

                    // w and h are in dp and are converted to pixels in the layout params.
                    dialog.addContentView(adManView, new ViewGroup.LayoutParams(dpToPx(c, w), dpToPx(c, h)));

                } else {
                    // Full-screen branch: the view fills the dialog window.
                    dialog = new Dialog(c, 1);
                    dialog.addContentView(adManView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

                // A bg_color that Color.parseColor rejects is logged and leaves the background
                // transparent, as no bg_color does.
                if (!"".equals(bgcolor)) {
                    try {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(bgcolor)));
                    } catch (IllegalArgumentException e) {
                        MzLog.e("AdManPage bg_color : " + Log.getStackTraceString(e));
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                } else {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // A cancel, such as the back key, destroys the view and drops the dialog
                // reference. Dialog cancel also dismisses, so the dismiss listener below runs
                // afterwards and restores the orientation.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(adManView != null){
                            adManView.destroy();
                        }
                        AdManPage.this.dialog = null;
                    }
                });
                // Once visible, viewability measurement starts, the current orientation is saved,
                // and the Activity is locked to portrait until dismissal.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if(adManView != null){
                            adManView.reqeustViewability();
                        }
                        orientation = ((Activity) c).getRequestedOrientation();

                        ((Activity) c).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    }
                });
                dialog.setOwnerActivity((Activity) c);
                // Taps outside the popup do not close it, so it closes only by back, the ad's own
                // close or click, or destroy.
                dialog.setCanceledOnTouchOutside(false);
                // Puts back the orientation saved in onShow. The view is destroyed here too, so a
                // dismissed page needs a new setData before it can show again.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(adManView != null){
                            adManView.destroy();
                        }
                        AdManPage.this.dialog = null;

                        ((Activity) c).setRequestedOrientation(orientation);
                    }
                });
                dialog.show();


            }
        }
    }

    /**
     * Manual draw for API-module ads (apiModule "1"), which success does not draw. It does nothing
     * unless the ad has finished loading and has not been shown yet.
     */
    public void drawAd(){
        if ("1".equals(adData.getApiModule())){
            drawAdArea();
        }
    }

    /**
     * Lets the caller poll the load state, with the values described on the field, for example to
     * wait for COMPLETE before calling drawAd.
     */
    public String getDownloadStatus() {
        return downloadStatus;
    }

    /**
     * A null context is only logged. Later calls then report "Context is null" or skip building
     * the view.
     */
    public AdManPage(Context c) {
        if (c != null)
            this.c = c;
        else
            Log.e("MZ", "AdManPage Context is null");

        isShow = false;
        downloadStatus = AdResponseCode.Download.DOWNLOAD_NONE;
        jsonDataString = "";
        // The handler is tied to the main looper even when the page is constructed off the main
        // thread.
        eventHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Can be called again to reuse the page for another ad: it builds a new AdManView and resets
     * isShow and the load state. Exceptions are logged and not thrown.
     */
    public void setData(AdData adData, AdListener adListener) {
        try {

            this.adData = adData;
            this.adListener = adListener;

            isShow = false;
            downloadStatus = AdResponseCode.Download.DOWNLOAD_NONE;

            if (c != null) {

                jsonDataString = "";
                adManView = new AdManView(c);
                // Each callback from the view first updates this page's state and then forwards to
                // the caller's listener through the matching m* helper, passing the id from
                // adData.
                adManView.setData(adData, new AdListener() {
                    @Override
                    public void onAdSuccessCode(Object obj, String id, String type, String status, String jsdata) {
                        // Any success callback marks the load COMPLETE. Only a SUCCESS status
                        // stores the JSON, notifies the caller and, for non-API-module ads, draws
                        // right away.
                        downloadStatus = AdResponseCode.Download.DOWNLOAD_COMPLETE;

                        if (status != null && !"".equals(status) && AdResponseCode.Status.SUCCESS.equals(status)) {
                            jsonDataString = jsdata;

                            //광고 성공 리턴
                            mAdSuccessCode(obj,adData, type, status, jsonDataString);
                            if (!"1".equals(adData.getApiModule())){
                                drawAdArea();
                            }

                        }
                    }
                    @Override
                    public void onAdFailCode(Object obj, String id, String type, String status, String jsonDataString) {
                        isShow = false;
                        downloadStatus = AdResponseCode.Download.DOWNLOAD_FAIL;
                        AdManPage.this.jsonDataString = "";

                        //광고 실패 리턴
                        mAdFailCode(obj,adData, type, status, jsonDataString);
                    }
                    @Override
                    public void onAdErrorCode(Object obj, String id, String type, String status, String failingUrl) {
                        isShow = false;
                        downloadStatus = AdResponseCode.Download.DOWNLOAD_FAIL;
                        // Here jsonDataString is the field, because this callback's last parameter
                        // is failingUrl.
                        jsonDataString = "";

                        //광고 에러 리턴
                        mAdErrorCode(obj,adData,type, status, failingUrl);
                    }
                    @Override
                    public void onAdEvent(Object obj, String id, String type, String status, String jsonDataString) {
                        //각 이벤트 처리
                        mAdEvent(obj,adData,type, status, jsonDataString);
                        // Close and click both tear the page down. The forward is posted to the
                        // main looper, so the caller receives the event after destroy has run. It
                        // still gets the id, because adData was captured from setData's parameter.
                        if (type != null && !"".equals(type)) {

                            if ("close".equals(type)) {
                                MzLog.devLog("AdManPage 내부 호출 닫기");
                                MzLog.d("AdManPage 내부 호출 닫기");
                                destroy();
                            }

                            if("click".equals(type)){
                                MzLog.devLog("AdManPage 내부 호출 클릭");
                                MzLog.d("AdManPage 내부 호출 클릭");
                                destroy();
                            }
                        }
                    }
                    @Override
                    public void onPermissionSetting(Object obj, String id) {
                        //권한 설정
                        mPermissionSetting(obj,id);
                    }
                });
            } else {
                Log.e("MZ", "AdManPage Context is null");
            }
        } catch (Exception e) {
            MzLog.e("AdManPage.setData : " + Log.getStackTraceString(e));
        }

    }

    /**
     * The result arrives only through the listener. Every early exit is reported as a failure, and
     * the caller's handler goes to AdManView.request.
     */
    public void request(final Handler handler) {
        try {
            AdConfig.showVersion(c);
            MzLog.devLog("AdManPage 외부 호출");
            MzLog.d("AdManPage 외부 호출");
            // Marked "0" before any checks. A failure, reported here or later from the view, sets it
            // to "2".
            downloadStatus = AdResponseCode.Download.DOWNLOAD_START;
            if (c != null) {
                // A null adData is reported with the fallback id and "adData is null" as the last
                // argument. A null context is reported with "Context is null".
                if (adData != null) {

                    // 전면광고는 하나만 존재할 수 있으므로 adActivity finish
                    if (dialog != null) {
                        MzLog.d("전면 adActivity는 하나만 존재할 수 있으므로 adActivity finish");
                        MzLog.devLog("전면 adActivity는 하나만 존재할 수 있으므로 adActivity finish");
                        // Only one dialog can be shown. Dismissing the previous one runs its
                        // dismiss listener, which restores the orientation.
                        dialog.dismiss();
                    }

                    boolean isScreenOn = true;
                    if (isScreenOn) {
                        registerScreenOff();
                        // A backgrounded app gets an APP_LIFECYCLE_BACK failure without any load.
                        boolean isBack = MZUtils.isAppIsInBackground(c);
                        MzLog.d("AdManPage 화면 켜짐상태");


                        if (!isBack) {
                            MzLog.d("AdManPage app foreground");
                            //광고 호출 이벤트 리스너 등록
                            if (MZUtils.isOnline(c)) {
                                // 광고호출간 인터벌체킹
                                AdSharedManager adSharedManager = new AdSharedManager();
                                // The interval check answers through this Handler: 1 means the
                                // call is allowed and the view loads, and any other value fails
                                // with DEVICE_AD_INTERVAL. A Handler with no looper argument needs
                                // a Looper on the calling thread; otherwise it throws, and that is
                                // caught below and reported as ERROR.
                                adSharedManager.checkAdCall(c, adData, new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        if (msg.what == 1) {
                                            adManView.request(handler);
                                        }else {
                                            mAdFailCode(AdManPage.this, adData, AdResponseCode.Type.DEVICE_AD_INTERVAL, AdResponseCode.Status.DEVICE_AD_INTERVAL,"");
                                        }
                                    }
                                });

                            } else {
                                //광고리턴부분
                                MzLog.d("AdManPage app background");
                                // An offline device gets a DEVICE_NETWORK_ERROR failure.
                                mAdFailCode(this, adData, AdResponseCode.Type.DEVICE_NETWORK_ERROR, AdResponseCode.Status.DEVICE_NETWORK_ERROR,"");
                            }
                        } else {
                            mAdFailCode(this, adData, AdResponseCode.Type.APP_LIFECYCLE_BACK, AdResponseCode.Status.APP_LIFECYCLE_BACK,"");
                        }
                    } else {
                        MzLog.d("AdManPage 화면 꺼짐상태");
                        mAdFailCode(this, adData, AdResponseCode.Type.DEVICE_SCREEN_OFF, AdResponseCode.Status.DEVICE_SCREEN_OFF,"");
                    }
                } else {
                    mAdFailCode(this, null, AdResponseCode.Type.ERROR, AdResponseCode.Status.ERROR,"adData is null");
                }
            } else {
                mAdFailCode(this, adData, AdResponseCode.Type.ERROR, AdResponseCode.Status.ERROR,"Context is null");
            }
        } catch (Exception e) {
            // Any exception becomes an ERROR failure, with the stack trace as the last argument.
            mAdFailCode(this, adData, AdResponseCode.Type.ERROR, AdResponseCode.Status.ERROR,Log.getStackTraceString(e));
            MzLog.e("AdManPage.request : " + Log.getStackTraceString(e));
        }

    }


    /**
     * The public entry for releasing the page. It adds logging around destroy, and destroy also
     * runs internally on close and click events.
     */
    public void onDestroy() {

        try {
            MzLog.d("AdManPage onDestroy");
            MzLog.devLog("AdManPage onDestroy");
            destroy();
        } catch (Exception e) {
            MzLog.e("AdManPage.onDestroy : " + Log.getStackTraceString(e));
        }

    }

    private void destroy() {
        try {
            MzLog.devLog("AdManPage destroy");
            MzLog.d("AdManPage destroy");
            if (adData != null)
                MzLog.d("AdManPage id : " + adData.getId());

            unRegisterScreenOff();

            // The view is destroyed and nulled before the dialog is dismissed, so the dismiss
            // listener finds adManView null and only restores the orientation.
            if(adManView != null)
                adManView.destroy();

            adManView = null;

            if (dialog != null)
                dialog.dismiss();
            dialog = null;


            if(adManView != null)
                adManView.destroy();

            adManView = null;

            jsonDataString = "";
            downloadStatus = AdResponseCode.Download.DOWNLOAD_NONE;
            // Clearing adData means a later request without a new setData fails with "adData is
            // null".
            adData = null;
            isShow = false;
        } catch (Exception e) {
            MzLog.e("AdManPage.destroy : " + Log.getStackTraceString(e));
        }
    }


    private void registerScreenOff() {
    }

    private void unRegisterScreenOff() {
    }

    /**
     * The status is set to FAIL synchronously. A new thread then only posts to the main handler,
     * so the caller's onAdFailCode always runs later on the main thread and never inside request
     * itself. A null adData is forwarded with a fixed fallback id. A missing listener or handler
     * is only logged.
     */
    private void mAdFailCode(final Object obj,final AdData adData,final String type, final String status, final String jsonDataString) {
        MzLog.d("onAdFailCode type " + type + " status " + status + " jsonDataString " + jsonDataString);
        downloadStatus = AdResponseCode.Download.DOWNLOAD_FAIL;

        if(eventHandler != null){
            if(adListener != null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(adData != null){
                                    adListener.onAdFailCode(obj,adData.getId(),type, status, jsonDataString);
                                }else{
                                    adListener.onAdFailCode(obj,"mezzoInter",type, status, jsonDataString);
                                }

                            }
                        });
                    }
                }).start();
            }else{
                MzLog.d("MZWebview : adListener미적용");
                MzLog.devLog("AdManPage  adListener미적용");
            }
        }else{
            MzLog.d("MZWebview : eventHandler is null");
            MzLog.devLog("AdManPage  eventHandler is null");
        }
    }

    /**
     * Same posting pattern as mAdFailCode, but it leaves downloadStatus unchanged; the success
     * callback has already set it to COMPLETE.
     */
    private void mAdSuccessCode(final Object obj,final AdData adData,final String type, final String status, final String jsonDataString) {
        MzLog.d("onAdSuccessCode type " + type + " status " + status + " jsonDataString " + jsonDataString);

        if(eventHandler != null){
            if(adListener != null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(adData != null) {
                                    adListener.onAdSuccessCode(obj,adData.getId(), type, status, jsonDataString);
                                }else{
                                    adListener.onAdSuccessCode(obj,"mezzoInter",type, status, jsonDataString);
                                }
                            }
                        });
                    }
                }).start();
            }else{
                MzLog.d("MZWebview : adListener미적용");
                MzLog.devLog("AdManPage  adListener미적용");
            }
        }else{
            MzLog.d("MZWebview : eventHandler is null");
            MzLog.devLog("AdManPage  eventHandler is null");
        }
    }

    /**
     * The id is forwarded as received from the view, with no fallback, since no adData is
     * involved.
     */
    private void mPermissionSetting(final Object obj,final String id) {
        MzLog.d("AdManPage mPermissionSetting : id " + id);

        if(eventHandler != null){
            if(adListener != null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                adListener.onPermissionSetting(obj,id);
                            }
                        });
                    }
                }).start();
            }else{
                MzLog.d("MZWebview : adListener미적용");
                MzLog.devLog("AdManPage  adListener미적용");
            }
        }else{
            MzLog.d("MZWebview : eventHandler is null");
            MzLog.devLog("AdManPage  eventHandler is null");
        }
    }
    /**
     * Forwarded events keep the captured adData, so the id is still reported after a close or
     * click has destroyed the page.
     */
    private void mAdEvent(final Object obj,final AdData adData,final String type, final String status, final String jsonDataString) {
        MzLog.d("onAdEvent type " + type + " status " + status + " jsonDataString " + jsonDataString);

        if(eventHandler != null){
            if(adListener != null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(adData != null) {
                                    adListener.onAdEvent(obj,adData.getId(), type, status, jsonDataString);
                                }else{
                                    adListener.onAdEvent(obj,"mezzoInter",type, status, jsonDataString);
                                }
                            }
                        });
                    }
                }).start();
            }else{
                MzLog.d("MZWebview : adListener미적용");
                MzLog.devLog("AdManPage  adListener미적용");
            }
        }else{
            MzLog.d("MZWebview : eventHandler is null");
            MzLog.devLog("AdManPage  eventHandler is null");
        }
    }

    /**
     * The view's failingUrl goes to onAdErrorCode as the last argument, in the place where the
     * other helpers pass JSON.
     */
    private void mAdErrorCode(final Object obj,final AdData adData,final String type, final String status, final String failingUrl) {
        MzLog.d("mAdErrorCode type " + type + " status " + status + " failingUrl " + failingUrl);

        if(eventHandler != null){
            if(adListener != null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(adData != null) {
                                    adListener.onAdErrorCode(obj,adData.getId(), type, status, failingUrl);
                                }else{
                                    adListener.onAdErrorCode(obj,"mezzoInter",type, status, failingUrl);
                                }

                            }
                        });
                    }
                }).start();
            }else{
                MzLog.d("MZWebview : adListener미적용");
                MzLog.devLog("AdManPage  adListener미적용");
            }
        }else{
            MzLog.d("MZWebview : eventHandler is null");
            MzLog.devLog("AdManPage  eventHandler is null");
        }

    }

}
