/*
 * Fetches the init configuration from the server on a repeating schedule and pushes the values it
 * returns into static settings used elsewhere. init must supply the Context and AdData first, and
 * initInfoData loads the cached JSON into data. schedule then compares the stored time of the last
 * successful request with conf_period: it requests at once or arms a Timer for the time that is
 * left. Each response arms the next request, conf_period later on success and one minute later on
 * failure, so while isSchedule holds the requests form a chain; cancel stops it, and isRunning
 * keeps a second chain from starting.
 */
package com.ellevio.common.api.schedule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ellevio.common.MzConfig;
import com.ellevio.common.MzLog;
import com.ellevio.common.api.AdInitInfoSharedManager;
import com.ellevio.common.api.ApiManager;
import com.ellevio.common.network.Nt;
import com.ellevio.common.network.SslConnect;
import com.ellevio.common.network.data.DataNTInitInfo;
import com.ellevio.common.network.parser.ParserInitInfo;
import com.ellevio.common.network.request.OnConnectionListener;
import com.ellevio.common.network.request.RequestInitInfo;
import com.ellevio.common.network.request.RequestNTCommon;
import com.ellevio.common.webview.MZWebview;
import com.ellevio.man.data.AdData;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ScheduleRequestInitInfo
{
    /**
     * Counts requests made by this instance; it is reset when schedule starts a chain and is only
     * logged.
     */
    private int count = 0;
    private AdData adData = null;
    private Context mContext = null;
    /**
     * Null until initInfoData parses a cache or a request succeeds; its conf_period, in
     * milliseconds, sets the next delay.
     */
    public DataNTInitInfo data;
    private Nt nt;
    private TimerTask mTask;
    private Timer mTimer;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps schedule() from starting a second chain. It is set on the worker thread and by
     * setTimer, and cleared by cancel() or by schedule(false).
     */
    private boolean isRunning = false;
    /**
     * When false, setTimer arms nothing, so each request runs once and nothing follows it.
     */
    private boolean isSchedule = true;

    /**
     * Must run before the other methods, because they all pass mContext to the shared-preference
     * manager and to the network classes.
     */
    public void init(Context context, AdData adData)
    {
        this.mContext = context;
        this.adData = adData;
    }

    /**
     * Loads the cached init info before it returns, so that the callers that read data right after
     * (AdSharedManager's ab_interval, AdManView, schedule()) see it.
     */
    public void initInfoData()
    {
        try
        {
            // An empty cache leaves data as it was, which is null on first use; a parse failure is
            // logged and caught.
            if (!"".equals(AdInitInfoSharedManager.getInitInfo(mContext)))
            {
                ParserInitInfo parserInitInfo = new ParserInitInfo();
                parserInitInfo.stringToJsonParser(AdInitInfoSharedManager.getInitInfo(mContext));
                data = (DataNTInitInfo) parserInitInfo.getResult();

                MzLog.e("initInfoData : " + data.toString());
            }
        }
        catch (Exception e)
        {
            MzLog.e("initInfoData : " + Log.getStackTraceString(e));
        }
    }


    /**
     * Passing false clears isRunning, so a new pass starts even while a chain exists; if data is
     * present and the period has not elapsed, that pass reaches setTimer, which then arms nothing,
     * and no request is made.
     */
    public void schedule(final boolean isSchedule, final OnScheduleListener onScheduleListener)
    {
        this.isSchedule = isSchedule;

        if (isSchedule)
        {
            MzLog.d("# use isSchedule  ");
        }
        else
        {
            MzLog.d("# don't use isSchedule  ");
            isRunning = false;
        }

        if (!isRunning)
        {
            new Thread(new Runnable()
                       {
                           @Override
                           public void run()
                           {
                               count = 0;
                               isRunning = true;

                               if (data != null)
                               {
                                   long beforeRequestTime = AdInitInfoSharedManager.getinitInfoRequestTime(mContext);
                                   long currentTime = Calendar.getInstance().getTimeInMillis();

                                   // Example: conf_period 3,600,000 and last success 2,400,000 ms
                                   // ago gives gap -1,200,000, so a timer fires in 1,200,000 ms;
                                   // at 4,200,000 ms ago gap is 600,000 and the request runs now.
                                   long confGap = currentTime - beforeRequestTime;
                                   long confPeriod = Long.valueOf(data.getConf_period());
                                   long gap = confGap - confPeriod;

                                   MzLog.d("\n");
                                   MzLog.d("###########################initinfo#######################");
                                   MzLog.d("# config schedule Calendar.getInstance().getTimeInMillis() : " + Calendar.getInstance().getTimeInMillis());
                                   MzLog.d("# config schedule System.currentTimeMillis() : " + System.currentTimeMillis());
                                   MzLog.d("# config schedule beforeRequestTime : " + beforeRequestTime);
                                   MzLog.d("# config schedule currentTime : " + currentTime);
                                   MzLog.d("# config schedule confGap : " + confGap);
                                   // The minute figure is taken modulo 60, so 4,500,000 ms (75
                                   // minutes) logs as 15.
                                   MzLog.d("# config schedule confGap(min) : " + (confGap / (1000 * 60)) % 60);
                                   MzLog.d("# config schedule confPeriod : " + confPeriod);
                                   MzLog.d("# config schedule gap" + gap);
                                   MzLog.d("##########################################################");
                                   MzLog.d("\n");

                                   if (gap >= 0)
                                   {
                                       MzLog.d("ScheduleRequestInitInfo : 시간이 지났으므로 우선 호출");
                                       // Posted to the main looper because request creates a
                                       // Handler with no looper argument, which would throw on
                                       // this plain worker thread.
                                       handler.post(new Runnable()
                                       {
                                           @Override
                                           public void run()
                                           {
                                               request(onScheduleListener);
                                           }
                                       });
                                   }
                                   else
                                   {
                                       gap = confPeriod - confGap;
                                       MzLog.d("ScheduleRequestInitInfo : 호출 없이 다음 시간차이로 예약 : " + gap);
                                       MzLog.d("# config schedule gap(min) : " + (gap / (1000 * 60)) % 60);
                                       setTimer(gap, onScheduleListener);
                                   }
                               }
                               else
                               {
                                   // With no parsed config there is no period to wait for, so the
                                   // first request goes out at once.
                                   MzLog.d("ScheduleRequestInitInfo : 호출 된 이력이 없어 바로 호출");
                                   handler.post(new Runnable()
                                   {
                                       @Override
                                       public void run()
                                       {
                                           request(onScheduleListener);
                                       }
                                   });
                               }
                           }
                       }
            ).start();
        }
    }


    /**
     * Can be called when nothing is armed; clearing isRunning lets the next schedule call start a
     * new chain.
     */
    public void cancel()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer.purge();
        }
        if (mTask != null)
        {
            mTask.cancel();
        }
        isRunning = false;
        mTimer = null;
        mTask = null;

        MzLog.d("ScheduleRequestInitInfo cancel");
    }


    /**
     * Builds the init-info request from ApiManager's config URL and sends it through Nt; the
     * outcome arrives in the connection listener, which decides the next delay. Every caller in
     * this class posts it to the main looper.
     */
    private void request(final OnScheduleListener onScheduleListener)
    {
        count++;

        // This thread only logs how long ago the last successful request was; it does not affect
        // the request.
        new Thread(new Runnable()
                   {
                       @Override
                       public void run()
                       {
                           long beforeRequestTime = AdInitInfoSharedManager.getinitInfoRequestTime(mContext);
                           long currentTime = Calendar.getInstance().getTimeInMillis();
                           long confGap = currentTime - beforeRequestTime;

                           MzLog.d("\n");
                           MzLog.d("###########################initinfo#######################");
                           MzLog.d("# config request Calendar.getInstance().getTimeInMillis() : " + Calendar.getInstance().getTimeInMillis());
                           MzLog.d("# config request System.currentTimeMillis() : " + System.currentTimeMillis());
                           MzLog.d("# config request beforeRequestTime : " + beforeRequestTime);
                           MzLog.d("# config request currentTime : " + currentTime);
                           MzLog.d("# config request confGap : " + confGap);
                           MzLog.d("# config request confGap(min) : " + (confGap / (1000 * 60)) % 60);
                           MzLog.d("##########################################################");
                           MzLog.d("\n");
                       }
                   }
        ).start();

        ApiManager apiManager = new ApiManager(mContext, adData);
        Message msg = new Message();
        msg.obj = adData;

        try
        {
            RequestInitInfo requestInitInfo = new RequestInitInfo(mContext, apiManager.config(MzConfig.adid, true), msg, adData);
            requestInitInfo.setConnectionListener(new OnConnectionListener()
            {
                @Override
                public void onConnection(Context context, RequestNTCommon.CONNECTION isConnection, RequestNTCommon request, Message msg)
                {
                    if (isConnection == RequestNTCommon.CONNECTION.NETWORK_SUCCESS)
                    {
                        // Keeps the previous bridge version before data is overwritten below,
                        // defaulting to "0" when there was no earlier config or its version was
                        // empty.
                        String bridgever="0";
                        if(data!=null)
                        if(data.getBridge_ver()!=null && !"".equals(data.getBridge_ver()))
                        {
                            bridgever=data.getBridge_ver();
                        }

                        data = (DataNTInitInfo) request.getResult();

                        if (data.getSdk_url() != null && !"".equals(data.getSdk_url()))
                        {
                        }
                        if (data.getBridge_ver() != null && !"".equals(data.getBridge_ver()))
                        {

                            MzLog.e("mezzowebview : bridgever: " + bridgever);
                            MzLog.e("mezzowebview : getBridge_ver: " + data.getBridge_ver());
                            // Example: a cached "3" and a received "4" set REFRESH; equal
                            // versions, or an empty received version, set REFRESH_NONE.
                            if(bridgever.equals(data.getBridge_ver())==false)
                            {
                                AdInitInfoSharedManager.setRefresh(mContext, AdInitInfoSharedManager.REFRESH);
                            }
                            else
                            {
                                AdInitInfoSharedManager.setRefresh(mContext, AdInitInfoSharedManager.REFRESH_NONE);
                            }
                        }
                        else
                        {
                            AdInitInfoSharedManager.setRefresh(mContext, AdInitInfoSharedManager.REFRESH_NONE);
                        }

                        // Taken from the new response, so a server-side change to the period
                        // applies from the next timer on.
                        long confPeriod = Long.valueOf(data.getConf_period());

                        if (data.getSdk_isLog() != null && !"".equals(data.getSdk_isLog()))
                        {

                            // Only "1" turns logging on and any other non-empty value turns it
                            // off; a missing or empty value leaves both flags as they were.
                            if ("1".equals(data.getSdk_isLog()))
                            {
                                MzLog.ISLOG = true;
                                MzLog.ISJAVALOG = true;
                            }
                            else
                            {
                                MzLog.ISLOG = false;
                                MzLog.ISJAVALOG = false;
                            }
                        }

                        if(data.getResponse_time() != null && !"".equals(data.getResponse_time()))
                        {
                            try
                            {
                                MZWebview.webloading_timeout = 10000;
                            }
                            catch (Exception e)
                            {
                                MZWebview.webloading_timeout = 3000;
                                MzLog.e("ScheduleRequestInitInfo.request : " + Log.getStackTraceString(e));
                            }
                        }

                        // The host list is replaced only by a non-empty array, so an empty
                        // response keeps the previous hosts.
                        if (data.getHostNames() != null && data.getHostNames().length > 0)
                        {
                            SslConnect.MZHOSTNAME = data.getHostNames();
                        }


                        // Same pattern as the log flag: "1" enables package targeting, any other
                        // non-empty value disables it, and an empty value changes nothing.
                        if (data.getPkg_target_use() != null && !"".equals(data.getPkg_target_use()))
                        {
                            if ("1".equals(data.getPkg_target_use()))
                            {
                                ScheduleRequestPackage.Data.PKG_TARGET_USE = true;
                            }
                            else
                            {
                                ScheduleRequestPackage.Data.PKG_TARGET_USE = false;
                            }
                        }

                        if (data.getPkg_target_period() != null && !"".equals(data.getPkg_target_period()))
                        {
                            ScheduleRequestPackage.Data.PKG_TARGET_PERIOD = Long.valueOf(data.getPkg_target_period());
                        }

                        // The time stored here is the last-request time that schedule and request
                        // read; it is saved only on success, so failed attempts do not restart the
                        // period.
                        AdInitInfoSharedManager.setInitInfo(mContext, data.getJson(), Calendar.getInstance().getTimeInMillis());

                        MzLog.d("initinfo api NETWORK_SUCCESS");
                        // Timer-driven requests get a null listener, so the caller's OnSchedule
                        // fires only for the request that schedule itself started.
                        setTimer(confPeriod, null);
                    }
                    else
                    {
                        MzLog.d("initinfo api error이므로 delaytime:  1000*60" + isConnection);
                        // After a failed response the next attempt is 60,000 ms later instead of a
                        // full conf_period.
                        setTimer(1000 * 60, null);
                    }

                    // Fires after both success and failure, once the next timer has been set.
                    if (onScheduleListener != null)
                    {
                        onScheduleListener.OnSchedule();
                    }
                }

                @Override
                public void onInternetNotSupport(Context context, RequestNTCommon request, Message msg)
                {
                    // With no internet the retry also comes 60,000 ms later, and the listener is
                    // still told.
                    setTimer(1000 * 60, null);

                    if (onScheduleListener != null)
                    {
                        onScheduleListener.OnSchedule();
                    }
                }
            });

            // Built on the main thread, since request always runs from a main-looper post, so this
            // Handler is bound to the main looper.
            nt = new Nt(mContext, new Handler(), false, false);
            // The progress callbacks are left empty, so this background request shows no progress
            // indicator.
            nt.setProgressbarListener(new Nt.OnProgressbarListener()
            {
                @Override
                public void show()
                {
                }

                @Override
                public void hide()
                {
                }
            });

            MzLog.e(">>>>>>>>>>>>>>>>initinfo api go");

            nt.request(requestInitInfo);
        }
        catch (Exception e)
        {
            MzLog.e("1request : " + Log.getStackTraceString(e));
        }

        MzLog.d("\n");
        MzLog.d("###########################initinfo#######################");
        MzLog.d("# initinfo api CALL");
        MzLog.d("# initinfo call COUNT : " + count);
        MzLog.d("##########################################################");
        MzLog.d("\n");
    }


    /**
     * Cancels the previous timer first, so at most one request is pending. A fresh Timer is made
     * each time because a cancelled java.util.Timer rejects new tasks.
     */
    private void setTimer(long time, final OnScheduleListener onScheduleListener)
    {
        if (isSchedule)
        {
            cancel();
            // cancel() clears isRunning, but the chain goes on with this timer.
            isRunning = true;

            mTimer = new Timer();

            mTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // TimerTask runs on the Timer's own thread, so the request is posted to the
                    // main looper for the same Handler reason as in schedule.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            request(onScheduleListener);
                        }
                    });
                }
            };

            mTimer.schedule(mTask, time);
        }
    }


    /**
     * Called after each response, success or failure, but only for requests that schedule started
     * with a listener.
     */
    public interface OnScheduleListener
    {
        public void OnSchedule();
    }
}
