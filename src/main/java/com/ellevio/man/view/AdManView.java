/*
 * Hosts one banner, interstitial, ending or movie ad in a RelativeLayout through an MZWebview.
 * setData stores the ad settings and builds the ApiManager, so it must run before request. request
 * passes several device gates, then AdSharedManager.checkAdCall answers through a Handler message;
 * on success the web view is built on the main thread, the advertising id is fetched, the two
 * schedules restart and the ad request goes out. Each failure reaches the AdListener through
 * mAdFailCode on the main looper. Viewability and MraidScrollcheck report visibility to the web
 * view, and destroy tears all of this down.
 */
package com.ellevio.man.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ellevio.common.MZDisplayUtil;
import com.ellevio.common.MZUtils;
import com.ellevio.common.MraidScrollcheck;
import com.ellevio.common.MzConfig;
import com.ellevio.common.MzLog;
import com.ellevio.common.Viewability;
import com.ellevio.common.api.AdSharedManager;
import com.ellevio.common.api.ApiManager;
import com.ellevio.common.api.Position;
import com.ellevio.common.api.schedule.ScheduleRequestInitInfo;
import com.ellevio.common.api.schedule.ScheduleRequestPackage;
import com.ellevio.common.webview.MZWebview;
import com.ellevio.man.AdConfig;
import com.ellevio.man.AdListener;
import com.ellevio.man.AdResponseCode;
import com.ellevio.man.adid.AdidClient;
import com.ellevio.man.adid.AdidListener;
import com.ellevio.man.adid.GetAdidTask;
import com.ellevio.man.data.AdData;

public class AdManView extends RelativeLayout
{
    /**
     * Current ad web view: createWebView replaces it, and destroy releases it and sets it to null.
     * Every bridge call checks it for null first.
     */
    private MZWebview mzWebview = null;
    /**
     * Stays null when the constructor gets a null context; setData and request then only log or
     * report an error.
     */
    private Context mContext = null;
    private AdData adData;
    private AdListener adListener;
    /**
     * Built by setData. requestAD and sendWebParam use it to build the base and ssp parameter
     * strings, so request before setData fails inside requestAD's catch.
     */
    private ApiManager apiManager = null;
    /**
     * Schedule helpers and the location source are rebuilt on each accepted request, after the
     * previous ones are cancelled; destroy cancels them and sets them to null.
     */
    private ScheduleRequestInitInfo scheduleRequestInitInfo;
    private ScheduleRequestPackage scheduleRequestPackage;
    private Position position;
    /**
     * Passed as the first argument to both schedule() calls in request.
     */
    private boolean isSchedule = false;
    /**
     * Makes addBannerView act only once; destroy clears it so the view can be placed again.
     */
    private boolean isBannerInit = false;
    /**
     * Bound to the main looper. Listener callbacks and web view creation are posted through it,
     * whatever thread calls in.
     */
    private Handler eventHandler = null;

    /**
     * Static, so one WebView is shared by every AdManView, and each init() call replaces it. It is
     * built on the application context, so it holds no Activity.
     */
    private static WebView tempWebview = null;


    /**
     * Impression and visibility tracker from checkViewability; destroyViewability releases it and
     * sets it to null.
     */
    private Viewability viewability;
    /**
     * Scroll tracker that exists only for MRAID ads; it pushes viewable state and exposure percent
     * to the web view.
     */
    private MraidScrollcheck mraidScrollcheck;
    private boolean isMraid = false;

    public AdManView(Context context)
    {
        this(context, null);
    }

    public AdManView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Last parameter strings sent to the web view; requestAD and sendWebParam overwrite them.
     */
    private String param = "";
    private String sspParam = "";
    /**
     * A null context is logged rather than thrown, so the view can still be inflated; later calls
     * check mContext instead.
     */
    public AdManView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        if(context != null)
            this.mContext = context;
        else
            Log.e("MZ", "AdManView Context is null");

        // Uses the main looper explicitly, so a view built on another thread still delivers its
        // events on the UI thread.
        eventHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns at once; the worker thread only posts to the main looper, so the shared WebView is
     * created later, on the UI thread where WebView must be used. The application context keeps
     * the static field from holding an Activity.
     */
    public static void init(final Context context, final Handler handler)
    {



        MzLog.d("webview");

        new Thread(new Runnable() {

            @Override
            public void run() {

                Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tempWebview = new WebView(context.getApplicationContext());
                    }
                });
            }
        }).start();


    }

    /**
     * Stores the data and listener even when the context is null. Any exception, such as one from
     * a null adData getter, is only logged and the listener is not called.
     */
    public void setData(AdData adData, AdListener adListener)
    {
        try
        {
            this.adData = adData;
            this.adListener = adListener;

            if(mContext != null)
            {
                // Sizes are recalculated only for interstitial mode when isInLayout is "0"; in
                // every other case the ad area stays as adData already holds it.
                if("0".equals(adData.getIsInLayout()))
                {
                    float width = MZDisplayUtil.getScreenWidthInDPs(this.mContext);
                    float height = MZDisplayUtil.getScreenHeightInDPs(this.mContext);

                    MzLog.d(adData.toString());
                    MzLog.d( "device width : " + width);
                    MzLog.d("device height : " + height);

                    if(AdConfig.API_INTER.equals(adData.getApiMode()))	//only inter report
                    {
                        MzLog.d("전면광고는 내부적으로 다시 계산한다. ");
                        int w = 0;
                        int h = 0;

                        // Popup: the width comes from nearSize with 160 and the height is 1.5
                        // times it; for example w=320 gives h=480. If that is taller than the
                        // screen, the height comes from nearSize with 240 instead and the width
                        // becomes h/1.5, for example 360 gives 240.
                        if ("1".equals(adData.isPopup()))
                        {
                            w = MZUtils.nearSize(160, width);
                            h = (int) (w * 1.5);

                            if(h > height)
                            {
                                h = MZUtils.nearSize(240, height);
                                w = (int) (h / 1.5);
                            }

                        }
                        else
                        {
                            // Full screen: screens less than 1.5 times taller than wide get a
                            // narrower width. For example 400x360 dp has a ratio of 0.9, so the
                            // width becomes (int)(360/1.5)=240 and the area is 240x360. A 360x640
                            // screen (ratio 1.78) is kept as it is.
                            if ((height / width) < 1.5)
                            {
                                width = (int)(height / 1.5);
                            }
                            w = (int) width;
                            h = (int) height;

                        }

                        MzLog.d("inter width : " + w);
                        MzLog.d("inter height : " + h);
                        adData.setAdAreaWidth(w);
                        adData.setAdAreaHeight(h);
                    }
                }
                MzLog.d(adData.toString());

                // A new ApiManager on every setData call, so the parameter strings follow the
                // latest adData, including any size written just above.
                apiManager = new ApiManager(this.mContext, adData);
            }
            else
                Log.e("MZ", "Context is null");
        }
        catch (Exception e)
        {
            MzLog.e("adSharedManager.checkAdCall : " + Log.getStackTraceString(e));
        }

    }

    /**
     * Checks run in order: context, adData, app in the foreground, passCheck, then network. The
     * first one that fails reports its own response code and stops.
     */
    @SuppressLint("MissingPermission")
    public void request(Handler handler)
    {
        MzLog.e("AdManView request");

        // Reset so the first visible or hidden state of the new ad is always pushed to the web
        // view.
        mraidViewable = -1;

        try
        {
            if (this.mContext != null)
            {
                if(adData != null)
                {
                    MzLog.e("apiModule : " + adData.getApiModule());
                    MzLog.devLog("apiModule : " + adData.getApiModule());


                    // These branches only log the mode; they change nothing.
                    if(AdConfig.API_BANNER.equals(adData.getApiMode()))
                    {
                        MzLog.e("API_BANNER");
                        MzLog.devLog("API_BANNER");
                    }
                    else if(AdConfig.API_INTER.equals(adData.getApiMode()))
                    {
                        MzLog.e("API_INTER");
                        MzLog.devLog("API_INTER");
                    }
                    else if(AdConfig.API_ENDING.equals(adData.getApiMode()))
                    {
                        MzLog.e("API_ENDING");
                        MzLog.devLog("API_ENDING");
                    }
                    else if(AdConfig.API_MOVIE.equals(adData.getApiMode()))
                    {
                        MzLog.e("API_MOVIE");
                        MzLog.devLog("API_MOVIE");
                    }
                    else
                    {
                        MzLog.e("미정의");
                        MzLog.devLog("미정의");
                    }
                }


                if(adData != null)
                {
                    // Interstitials log the version only when isInLayout is "1"; every other mode
                    // always logs it.
                    if(AdConfig.API_INTER.equals(adData.getApiMode()))
                    {
                        if(AdConfig.API_INTER.equals(adData.getApiMode()) && "1".equals(adData.getIsInLayout()))
                        {
                            AdConfig.showVersion(this.mContext);
                            MzLog.e("AdManView 외부 호출");
                            MzLog.devLog("AdManView 외부 호출");
                        }
                    }
                    else
                    {
                        AdConfig.showVersion(this.mContext);
                        MzLog.e("AdManView 외부 호출");
                        MzLog.devLog("AdManView 외부 호출");
                    }

                    boolean isScreenOn = true;

                    if(isScreenOn)
                    {
                        // An app in the background gets APP_LIFECYCLE_BACK and sends no request.
                        boolean isBack = MZUtils.isAppIsInBackground(this.mContext);

                        MzLog.e("AdManView 화면 켜짐상태");

                        if(!isBack)
                        {
                            MzLog.e("AdManView app foreground");
                            if(adData.passCheck())
                            {
                                if(AdConfig.API_BANNER.equals(adData.getApiMode()))
                                {
                                    isSchedule = false;
                                }
                                else
                                {
                                    isSchedule = false;
                                }

                                if(AdConfig.API_INTER.equals(adData.getApiMode()))
                                {
                                    if(AdConfig.API_INTER.equals(adData.getApiMode()) && "1".equals(adData.getIsInLayout()))
                                    {
                                        registerScreenOff();
                                    }
                                }
                                else
                                {
                                    registerScreenOff();
                                }

                                MzLog.d("isonline : " + MZUtils.isOnline(mContext));

                                if(MZUtils.isOnline(mContext))
                                {
                                    // Handler() binds to the looper of the thread that called
                                    // request; on a thread without a Looper it throws, and the
                                    // outer catch reports ERROR.
                                    Handler onLifeCycleHandler =  new Handler(){

                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);

                                            int isSuccess = msg.what;
                                            MzLog.d("isSuccess :::::::::::::::    " + isSuccess);
                                            // checkAdCall sends what=1 to allow the call; any
                                            // other value is reported as DEVICE_AD_INTERVAL.
                                            if(isSuccess == 1)
                                            {
                                                // Only posts the web view construction to the main
                                                // looper; mzWebview is set once that task runs, and
                                                // the null check in onAdid below depends on that
                                                // having happened first.
                                                createWebView();

                                                // The advertising id arrives later. A null AdInfo
                                                // keeps the earlier static MzConfig.adid, which
                                                // every instance shares.
                                                GetAdidTask task = new GetAdidTask(mContext, new AdidListener() {
                                                    @Override
                                                    public void onAdid(AdidClient.AdInfo adInfo) {
                                                        if(adInfo != null)
                                                        {
                                                            MzConfig.adid = adInfo.getId();
                                                        }
                                                        // Cancels the previous request's schedules and GPS
                                                        // before replacing them, so repeated requests don't
                                                        // leave old timers or location updates running.
                                                        if(scheduleRequestInitInfo != null)
                                                        {
                                                            scheduleRequestInitInfo.cancel();

                                                        }

                                                        if(scheduleRequestPackage != null)
                                                        {
                                                            scheduleRequestPackage.cancel();
                                                        }

                                                        if(position != null)
                                                        {
                                                            position.stopUsingGPS();
                                                        }

                                                        // A Position is created only when isLocation is "1",
                                                        // and requestAD checks the same flag before using
                                                        // it.
                                                        if("1".equals(adData.isLocation()))
                                                        {
                                                            position = new Position();
                                                        }

                                                        scheduleRequestInitInfo = new ScheduleRequestInitInfo();
                                                        scheduleRequestPackage = new ScheduleRequestPackage();


                                                        // init must run before initInfoData and pkgData,
                                                        // because both work on the context and adData given
                                                        // to init.
                                                        scheduleRequestInitInfo.init(mContext, adData);
                                                        scheduleRequestInitInfo.initInfoData();

                                                        scheduleRequestPackage.init(mContext, adData);
                                                        scheduleRequestPackage.pkgData();



                                                        // "1" sets the static PKG_TARGET_USE to true and any
                                                        // other non-empty value sets it to false; null or
                                                        // empty leaves the earlier value, which all
                                                        // instances share.
                                                        if(scheduleRequestInitInfo.data != null)
                                                        {
                                                            MzLog.d("Conf isn't null, request banner");
                                                            if( scheduleRequestInitInfo.data.getPkg_target_use() != null && !"".equals( scheduleRequestInitInfo.data.getPkg_target_use())) {

                                                                if ("1".equals(scheduleRequestInitInfo.data.getPkg_target_use()))
                                                                    ScheduleRequestPackage.Data.PKG_TARGET_USE = true;

                                                                else
                                                                    ScheduleRequestPackage.Data.PKG_TARGET_USE = false;

                                                            }
                                                        }



                                                        scheduleRequestInitInfo.schedule(isSchedule, new ScheduleRequestInitInfo.OnScheduleListener() {
                                                            @Override
                                                            public void OnSchedule() {
                                                                MzLog.d("Conf schedule OnSchedule"+ ScheduleRequestPackage.Data.PKG_TARGET_USE);
                                                            }
                                                        });



                                                        // Each package schedule run calls sendWebParam,
                                                        // which sends fresh parameters only for banner mode.
                                                        scheduleRequestPackage.schedule(isSchedule, new ScheduleRequestPackage.OnScheduleListener() {
                                                            @Override
                                                            public void OnSchedule() {
                                                                MzLog.d("Package schedule OnSchedule");
                                                                sendWebParam();
                                                            }
                                                        });

                                                        // Without a web view no ad is requested, and the
                                                        // listener gets ERROR with the message "webview is
                                                        // null".
                                                        if(mzWebview != null)
                                                        {
                                                            requestAD();
                                                        }
                                                        else
                                                        {
                                                            mAdFailCode(AdManView.this, adData, AdResponseCode.Type.ERROR, AdResponseCode.Status.ERROR, "webview is null");
                                                            MzLog.e("adSharedManager.checkAdCall : webview is null");
                                                        }



                                                    }
                                                });


                                                task.request();

                                            }
                                            else
                                            {
                                                mAdFailCode(AdManView.this, adData, AdResponseCode.Type.DEVICE_AD_INTERVAL, AdResponseCode.Status.DEVICE_AD_INTERVAL, "");
                                            }
                                        }
                                    };


                                    try
                                    {


                                        // A checkAdCall that throws is reported as ERROR with the
                                        // stack trace, just as the outer catch does.
                                        AdSharedManager adSharedManager = new AdSharedManager();
                                        adSharedManager.checkAdCall(this.mContext, adData, onLifeCycleHandler);
                                    }
                                    catch (Exception e)
                                    {
                                        mAdFailCode(this, adData, AdResponseCode.Type.ERROR, AdResponseCode.Status.ERROR, Log.getStackTraceString(e));
                                        MzLog.e("adSharedManager.checkAdCall : " + Log.getStackTraceString(e));
                                    }
                                }
                                else
                                {
                                    mAdFailCode(this, adData, AdResponseCode.Type.DEVICE_NETWORK_ERROR, AdResponseCode.Status.DEVICE_NETWORK_ERROR, "");
                                }
                            }
                            else
                            {
                                mAdFailCode(this, adData, AdResponseCode.Type.DEVICE_SETTING_ERROR, AdResponseCode.Status.DEVICE_SETTING_ERROR, "");
                            }

                        }
                        else
                        {
                            MzLog.d("AdManView app background");
                            mAdFailCode(this, adData, AdResponseCode.Type.APP_LIFECYCLE_BACK, AdResponseCode.Status.APP_LIFECYCLE_BACK, "");
                        }
                    }
                    else
                    {
                        MzLog.d("AdManView 화면 꺼짐상태");
                        mAdFailCode(this, adData, AdResponseCode.Type.DEVICE_SCREEN_OFF, AdResponseCode.Status.DEVICE_SCREEN_OFF, "");
                    }
                }
                else
                {
                    mAdFailCode(this, null, AdResponseCode.Type.ERROR, AdResponseCode.Status.ERROR, "adData is null");
                }
            }
            else
            {
                mAdFailCode(this, adData, AdResponseCode.Type.ERROR, AdResponseCode.Status.ERROR, "Context is null");
            }

        }
        catch (Exception e)
        {
            mAdFailCode(this, adData, AdResponseCode.Type.ERROR, AdResponseCode.Status.ERROR, Log.getStackTraceString(e));
            MzLog.e("adSharedManager.checkAdCall : " + Log.getStackTraceString(e));
        }
    }





    /**
     * Reports a failure. The callback is posted to the main looper from a short worker thread, so
     * the listener is called later on the UI thread, never inside this call. A null adData is
     * reported under a fixed id, and without a listener or handler the failure is only logged.
     */
    private void mAdFailCode(final Object obj, final AdData adData, final String type, final String status, final String jsonDataString)
    {
        MzLog.w("AdManView mAdFailCode : type " + type);
        MzLog.w("AdManView mAdFailCode : status " + status);
        MzLog.w("AdManView mAdFailCode : jsonDataString " + jsonDataString);

        if(eventHandler != null )
        {

            if(adListener != null)
            {
                new Thread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        eventHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (adData != null)
                                {
                                    adListener.onAdFailCode(obj, adData.getId(), type, status, jsonDataString);
                                }
                                else
                                {
                                    adListener.onAdFailCode(obj, "mezzobanner", type, status, jsonDataString);
                                }


                            }

                        });



                    }
                }).start();
            }
            else
            {
                MzLog.w("AdManView : adListener미적용");
                MzLog.devLog("AdManView : adListener미적용");
            }


        }
        else
        {
            MzLog.w("AdManView : eventHandler is null");
            MzLog.devLog("AdManView : eventHandler is null");
        }
    }

    /**
     * Same delivery path as mAdFailCode, but it calls onAdEvent, for example the "destroy" event
     * sent from onDetachedFromWindow.
     */
    private void mAdEvent(final Object obj, final AdData adData, final String type, final String status, final String jsonDataString)
    {
        MzLog.d("onAdEvent type " + type + " status " + status +" jsonDataString "+ jsonDataString);
        if(eventHandler != null)
        {
            if(adListener != null)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        eventHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(adData != null)
                                {
                                    adListener.onAdEvent(obj, adData.getId(), type, status, jsonDataString);

                                }
                                else
                                {
                                    adListener.onAdEvent(obj, "mezzobanner", type, status, jsonDataString);
                                }


                            }

                        });
                    }
                }).start();
            }
            else
            {
                MzLog.d("AdManView : adListener미적용");
                MzLog.devLog("AdManView  adListener미적용");
            }

        }
        else
        {
            MzLog.d("AdManView : eventHandler is null");
            MzLog.devLog("AdManView  eventHandler is null");
        }
    }


    /**
     * Starts the location request when it is enabled, builds the base and ssp parameters with the
     * current advertising id, and gives both to the web view. Exceptions here are only logged; the
     * listener gets no failure.
     */
    private void requestAD()
    {
        try
        {
            if("1".equals(adData.isLocation()))
            {
                position.request(this.mContext, new Position.LocationChange() {
                    @Override
                    public void onPermissionSetting() {
                        MzLog.devLog("AdManView onPermissionSetting");

                        // Passes the permission prompt on to the host app under this ad's id.
                        adListener.onPermissionSetting(AdManView.this, AdManView.this.adData.getId());
                    }
                });
            }
            param = apiManager.banner(MzConfig.adid, "base", true);
            sspParam = apiManager.banner(MzConfig.adid,"ssp", true);

            mzWebview.request( param, sspParam, adData, MzConfig.adid, eventHandler);
        }
        catch (Exception e)
        {
            MzLog.e("AdManview requestAD: " + Log.getStackTraceString(e));
        }
    }


    /**
     * A View can have only one parent, so it is detached before being added. If it is attached to
     * a window, that removal runs onDetachedFromWindow and therefore destroy.
     */
    public void addBannerView(ViewGroup bannerArea)
    {
        if(!isBannerInit)
        {
            if (this.getParent() != null)
            {
                ((ViewGroup) this.getParent()).removeView(this);
            }

            MzLog.devLog("AdManView addBannerView");
            MzLog.d("AdManView addBannerView");
            bannerArea.addView(this);
            isBannerInit = true;

        }
    }

    /**
     * Runs on the main looper. Any exception while building or adding the web view reaches the
     * listener as ERROR.
     */
    private void createWebView()
    {
        MzLog.d("createWebView");
        eventHandler.post(new Runnable() {
            @Override
            public void run() {

                try
                {
                    // A repeated request replaces the previous web view rather than leaving it
                    // running in the layout.
                    if (mzWebview != null)
                    {
                        removeView(mzWebview.getWebviewArea());
                        mzWebview.onDestroy();
                    }
                    mzWebview = new MZWebview(mContext, adData);
                    mzWebview.setting(AdManView.this, adListener);
                    addView(mzWebview.getWebviewArea());
                }
                catch (Exception e)
                {
                    mAdFailCode(AdManView.this, adData, AdResponseCode.Type.ERROR, AdResponseCode.Status.ERROR, Log.getStackTraceString(e));
                    MzLog.e("createWebView : " + Log.getStackTraceString(e));
                }
            }
        });



    }


    /**
     * Only for banner mode with a live web view. It rebuilds both parameter strings, so a changed
     * advertising id or package schedule data reaches the running ad.
     */
    public void sendWebParam()
    {
        if (AdConfig.API_BANNER.equals(adData.getApiMode()) && mzWebview != null)
        {
            try
            {
                param = apiManager.banner(MzConfig.adid, "base", true);
                sspParam = apiManager.banner(MzConfig.adid, "ssp", true);

                mzWebview.setDate(param, sspParam);
            }
            catch (Exception e)
            {
                MzLog.e("sendWebParam : " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Host-facing teardown: it logs the version and then runs the same steps as destroy.
     */
    public void onDestroy()
    {
        AdConfig.showVersion(this.mContext);
        MzLog.devLog("외부 호출 AdManView onDestroy");
        MzLog.d("외부 호출 onDestroy");
        this.destroy();
    }

    /**
     * Stops the trackers first, then the schedules and GPS, then the web view, and then drops the
     * references and child views. adData, adListener and apiManager are kept, so setData is not
     * needed again before the next request.
     */
    public void destroy() {
        MzLog.devLog("AdManView destroy");
        MzLog.d("AdManView destroy");
        mraidViewable = -1;
        destroyViewability();
        destroyMraidScroll();
        unRegisterScreenOff();

        if( scheduleRequestInitInfo != null) {
            scheduleRequestInitInfo.cancel();
        }

        if( scheduleRequestPackage != null) {
            scheduleRequestPackage.cancel();
        }

        if (position != null) {
            position.stopUsingGPS();
        }

        if (mzWebview != null)
        {
            mzWebview.onDestroy();
        }

        scheduleRequestInitInfo = null;
        scheduleRequestPackage = null;
        position = null;
        isBannerInit = false;
        removeAllViews();
        mzWebview = null;
    }


    /**
     * Resets the stored status of each tracker before passing on the focus change, so the percent
     * check that follows reports the current state from scratch.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        MzLog.e("onWindowFocusChanged hasWindowFocus : " + hasWindowFocus);
        if(viewability != null)
        {
            viewability.resetOldStatus();
            viewability.onWindowFocusChanged(hasWindowFocus);
            viewability.getViewPercentCheck();
        }

        if(mraidScrollcheck != null)
        {
            mraidScrollcheck.resetStatus();
            mraidScrollcheck.onWindowFocusChanged(hasWindowFocus);
            mraidScrollcheck.getViewPercentCheck();
        }
    }

    /**
     * Only re-runs the visibility checks; the web view itself is not resumed here.
     */
    public void onResume()
    {
        if(viewability != null)
        {
            viewability.getViewPercentCheck();
        }

        if(mraidScrollcheck != null)
        {
            mraidScrollcheck.getViewPercentCheck();
        }
    }

    // banner 사라졌을때
    @Override
    protected void onDetachedFromWindow()
    {
        MzLog.devLog("banner : onDetachedFromWindow");
        MzLog.d("banner : onDetachedFromWindow");
        this.destroy();
        mAdEvent(this, this.adData, "destroy", "destroy", "");
        super.onDetachedFromWindow();
    }

    /**
     * Pauses only the web view; the trackers keep their state.
     */
    public void onPause()
    {
        MzLog.devLog("AdManView onPause");
        MzLog.d("AdManView onPause");
        if(mzWebview != null)
        {
            mzWebview.onPause();
        }
    }

    private void registerScreenOff()
    {
    }

    private void unRegisterScreenOff()
    {
    }

    /**
     * Last viewable state pushed over the MRAID bridge: -1 unknown, 1 visible, 0 hidden. The
     * checks against it mean the bridge is called only when the state changes.
     */
    private int mraidViewable = -1;

    /**
     * Replaces any earlier tracker. With viewability_time of 0 or less no impression tracker is
     * made, but the MRAID scroll check is still set up for MRAID ads.
     */
    public void checkViewability(int viewability_time, boolean isMraid) {
        destroyViewability();

        MzLog.d("AdManView : va viewability_time : " + viewability_time);
        this.isMraid = isMraid;

        if (viewability_time > 0) {
            viewability = new Viewability(mContext);
            viewability.setImpressionCheckTime(viewability_time);
            viewability.setViewAbleListener(new Viewability.ViewAbleListener() {
                @Override
                public void impression() {
                    MzLog.d("AdManView : va impression");

                    // The tracker is destroyed before the bridge call, so one checkViewability
                    // call reports at most one impression.
                    destroyViewability();
                    if (mzWebview != null) {
                        mzWebview.bridgeViewabilityCall();
                    }
                }

                @Override
                public void visible(int percent) {
                    MzLog.d("AdManView : va visible");
                    if (mzWebview != null) {
                        // This isMraid is the method parameter captured by the listener, which has
                        // the same value as the field set above.
                        if (isMraid && mraidViewable != 1) {
                            mraidViewable = 1;
                            mzWebview.bridgeMraidSetViewable(true);
                        }
                    } else {
                        MzLog.e("viewability : visible mzWebview is null");
                    }
                }

                @Override
                public void hide() {
                    MzLog.d("AdManView : va hide");

                    if (mzWebview != null) {
                        if (isMraid && mraidViewable != 0) {
                            mraidViewable = 0;
                            mzWebview.bridgeMraidSetViewable(false);
                        }
                    } else {
                        MzLog.e("viewability : hide mzWebview is null");
                    }
                }
            });
            // Starts the tracker just built; checkMraidScroll then replaces the scroll tracker.
            reqeustViewability();
        }

        checkMraidScroll(isMraid);
    }

    /**
     * Always drops the previous scroll tracker, so a non-MRAID call leaves none.
     */
    public void checkMraidScroll(boolean isMraid)
    {
        destroyMraidScroll();
        if(isMraid)
        {
            mraidScrollcheck = new MraidScrollcheck(mContext);
            mraidScrollcheck.setMraidScrollListener(new MraidScrollcheck.MraidScrollListener() {
                @Override
                public void visible(int percent) {
                    MzLog.d("AdManView : mraidScrollcheck visible");

                    if (mzWebview != null)
                    {
                        if(mraidViewable != 1)
                        {
                            mraidViewable = 1;
                            mzWebview.bridgeMraidSetViewable(true);
                        }
                    }
                    else
                    {
                        MzLog.e("MraidScrollListener : visible mzWebview is null");
                    }
                }

                @Override
                public void hide() {
                    MzLog.d("AdManView : mraidScrollcheck hide");
                    if (mzWebview != null)
                    {
                        if(mraidViewable != 0)
                        {
                            mraidViewable = 0;
                            mzWebview.bridgeMraidSetViewable(false);
                        }
                    }
                    else
                    {
                        MzLog.e("MraidScrollListener : hide mzWebview is null");
                    }
                }

                @Override
                public void percent(int per) {
                    // Sends each reported exposure percent to the web view with no de-duplication,
                    // unlike the viewable state.
                    if (mzWebview != null) {
                        mzWebview.bridgeExposureEvent(per);
                    } else {
                        MzLog.e("MraidScrollListener : percent mzWebview is null");
                    }
                }
            });

            mraidScrollcheck.request(this);
        }
        else
        {
            MzLog.e("MraidScrollListener : isMraid is " + isMraid);
        }

    }

    /**
     * Starts the viewability tracker on this view and asks the scroll tracker, if there is one, to
     * check visibility again.
     */
    public void reqeustViewability()
    {
        MzLog.d("AdManView : reqeustViewability");

        if (viewability != null) {
            MzLog.d("AdManView : Viewability reqeustViewability");
            viewability.request(this);
        }

        if(mraidScrollcheck != null)
        {
            mraidScrollcheck.visibleCheck();
        }
    }

    /**
     * Safe to call repeatedly: it does nothing once the field is null.
     */
    public void destroyViewability() {
        MzLog.e("destroyViewability");
        if (viewability != null) {
            viewability.destroy();
            viewability = null;
        }
    }

    /**
     * Like destroyViewability, it does nothing after the first call until checkMraidScroll builds
     * a new tracker.
     */
    public void destroyMraidScroll()
    {
        MzLog.e("destroyMraidScroll");
        if(mraidScrollcheck != null)
        {
            mraidScrollcheck.destroy();
            mraidScrollcheck = null;

        }
    }

    public boolean isUnload = false;


}
