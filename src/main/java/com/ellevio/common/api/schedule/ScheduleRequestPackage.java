/*
 * Keeps one section's package-targeting data current. init stores the Context and AdData, pkgData
 * loads the saved list into data, and schedule then decides on a new thread whether a fetch is due
 * now or after a delay. request calls pkg_ag_list through Nt on the main thread; on success it
 * saves the JSON with the time, records installed ad groups per section and rearms after
 * PKG_TARGET_PERIOD, otherwise after one minute. setTimer is the only place a Timer is made and it
 * cancels the previous one first, so one instance has at most one pending. With isSchedule false
 * setTimer arms nothing, so the chain ends after the current request.
 */
package com.ellevio.common.api.schedule;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ellevio.common.MzConfig;
import com.ellevio.common.MzLog;
import com.ellevio.common.api.AdPackageSharedManager;
import com.ellevio.common.api.ApiManager;
import com.ellevio.common.network.Nt;
import com.ellevio.common.network.parser.ParserPkgAgList;
import com.ellevio.common.network.request.OnConnectionListener;
import com.ellevio.common.network.request.RequestNTCommon;
import com.ellevio.common.network.request.RequestPkgAgList;
import com.ellevio.man.data.AdData;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The twin of ScheduleRequestInitInfo for the package-targeting list: while PKG_TARGET_USE, fetches
 * pkg_ag_list one PKG_TARGET_PERIOD after the last save and keeps, per section, the ad groups whose
 * packages are installed.
 */
public class ScheduleRequestPackage
{
    public static class Data
    {
        /**
         * Defaults to off; ApiManager.banner also reads it to decide whether to send adgroup.
         */
        public static boolean PKG_TARGET_USE = false;
        /**
         * In milliseconds.
         */
        public static long PKG_TARGET_PERIOD = 1000L * 60 * 60 * 24;
    }

    /**
     * Set by init; every method after it relies on both being set.
     */
    private AdData adData = null;
    private Context mContext = null;
    /**
     * Null until pkgData loads a saved list or a fetch succeeds; schedule treats null as due at
     * once.
     */
    public ParserPkgAgList.Data data;
    private TimerTask mTask;
    private Timer mTimer;
    /**
     * Bound to the main looper, so requests armed from the schedule thread or the Timer's thread
     * run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stops schedule from starting a second check while a timer is pending.
     */
    private boolean isRunning = false;
    private boolean isSchedule = true;

    public void init(Context context, AdData adData)
    {
        this.mContext = context;
        this.adData = adData;
    }

    /**
     * Loads the cached list before it returns, as initInfoData does.
     */
    public void pkgData()
    {
        try
        {
            // Nothing is parsed when getPkg gives an empty string; a parse failure is logged and
            // data keeps its previous value.
            String pkg = AdPackageSharedManager.getPkg(mContext, adData);
            if (!"".equals(pkg))
            {
                ParserPkgAgList parser = new ParserPkgAgList();
                parser.stringToJsonParser(pkg);
                data = (ParserPkgAgList.Data) parser.getResult();
            }
        }
        catch (Exception e)
        {
            MzLog.e("ScheduleRequestPackage.pkgData : " + Log.getStackTraceString(e));
        }
    }

    public void schedule(final boolean isSchedule, final OnScheduleListener onScheduleListener)
    {
        // Stored before anything else so that setTimer, reached later, sees this call's choice.
        this.isSchedule = isSchedule;

        if (!isSchedule)
        {
            // Clearing the flag lets a non-repeating call run one check even while a chain is
            // pending.
            isRunning = false;
        }

        if (!isRunning)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    isRunning = true;

                    // With no data the gap stays 0 and the fetch is due at once.
                    long gap = 0;
                    if (data != null)
                    {
                        long pkgGap = Calendar.getInstance().getTimeInMillis() - AdPackageSharedManager.getPkgRequestTime(mContext, adData);
                        // Saved 20 hours ago with a 24-hour period: pkgGap 72,000,000 minus
                        // 86,400,000 gives gap -14,400,000, so the timer fires in 14,400,000 ms,
                        // four hours.
                        gap = pkgGap - Data.PKG_TARGET_PERIOD;
                        MzLog.d("# package schedule pkgGap : " + pkgGap + " gap : " + gap);
                    }

                    if (gap >= 0)
                    {
                        // Overdue, so the request is posted to the main thread straight away.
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
                        // The listener goes with the timer, so it is told after that later request
                        // answers.
                        setTimer(-gap, onScheduleListener);
                    }
                }
            }).start();
        }
    }

    public void cancel()
    {
        // Timer.cancel ends its thread and purge drops cancelled tasks; clearing isRunning lets
        // the next schedule call start a new check.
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

        MzLog.d("ScheduleRequestPackage cancel");
    }

    /**
     * Runs on the main thread. While package targeting is off, only the next check is armed.
     */
    private void request(final OnScheduleListener onScheduleListener)
    {
        // With targeting off there is no network call and the listener is not told; the check
        // repeats every period with no listener.
        if (!Data.PKG_TARGET_USE)
        {
            MzLog.d("ScheduleRequestPackage : pkg_target_use is off");
            setTimer(Data.PKG_TARGET_PERIOD, null);
            return;
        }

        Message msg = new Message();
        msg.obj = adData;

        try
        {
            ApiManager apiManager = new ApiManager(mContext, adData);
            // The url is built with encoded values and the shared MzConfig.adid.
            RequestPkgAgList requestPkgAgList = new RequestPkgAgList(mContext, apiManager.pkgList(MzConfig.adid, true), msg, adData);
            requestPkgAgList.setConnectionListener(new OnConnectionListener()
            {
                @Override
                public void onConnection(Context context, RequestNTCommon.CONNECTION isConnection, RequestNTCommon request, Message msg)
                {
                    if (isConnection == RequestNTCommon.CONNECTION.NETWORK_SUCCESS)
                    {
                        // Saving the JSON with the current time makes the next schedule's gap
                        // count from now.
                        data = (ParserPkgAgList.Data) request.getResult();
                        long curTime = Calendar.getInstance().getTimeInMillis();
                        AdPackageSharedManager.setPkg(mContext, adData, data.getJson(), curTime);
                        saveGroups(curTime);

                        MzLog.d("pkg_ag_list api NETWORK_SUCCESS");
                        setTimer(Data.PKG_TARGET_PERIOD, null);
                    }
                    else
                    {
                        MzLog.d("pkg_ag_list api error, delaytime 1000*60 " + isConnection);
                        // Any other result (server fail, timeout, network fail) retries after
                        // 60,000 ms.
                        setTimer(1000 * 60, null);
                    }

                    // The listener hears of the answer whether or not the fetch succeeded.
                    if (onScheduleListener != null)
                    {
                        onScheduleListener.OnSchedule();
                    }
                }

                @Override
                public void onInternetNotSupport(Context context, RequestNTCommon request, Message msg)
                {
                    // Nt calls this at once when offline; it retries after the same one minute as
                    // a failure.
                    setTimer(1000 * 60, null);

                    if (onScheduleListener != null)
                    {
                        onScheduleListener.OnSchedule();
                    }
                }
            });

            // request runs on the main thread, so this Handler binds there and the answer arrives
            // on it; no progress listener and isError false.
            Nt nt = new Nt(mContext, new Handler(), false, false);
            nt.request(requestPkgAgList);
        }
        catch (Exception e)
        {
            MzLog.e("ScheduleRequestPackage.request : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Per section, the ad group numbers ("11,12") any of whose packages is installed; a section
     * with none loses its stored groups.
     */
    private void saveGroups(long curTime)
    {
        // For groups 11 with packages a, b and 12 with c, where a and c are installed, the section
        // stores "11,12"; sections absent from the answer are left untouched.
        PackageManager pm = mContext.getPackageManager();
        for (Map.Entry<String, Map<String, List<String>>> section : data.getSections().entrySet())
        {
            StringBuilder groups = new StringBuilder();
            for (Map.Entry<String, List<String>> group : section.getValue().entrySet())
            {
                for (String pkg : group.getValue())
                {
                    if (isInstalled(pm, pkg))
                    {
                        groups.append(groups.length() > 0 ? "," : "").append(group.getKey());
                        // The first installed package is enough, so each group number appears at
                        // most once.
                        break;
                    }
                }
            }

            if (groups.length() > 0)
            {
                AdPackageSharedManager.setGroupNo(mContext, adData, section.getKey(), groups.toString(), curTime);
            }
            else
            {
                AdPackageSharedManager.removeGroupNo(mContext, adData, section.getKey(), "", curTime);
            }
        }
    }

    private static boolean isInstalled(PackageManager pm, String pkg)
    {
        try
        {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the false case.
            pm.getPackageInfo(pkg, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    private void setTimer(long time, final OnScheduleListener onScheduleListener)
    {
        // When not scheduling nothing is armed, ending the chain after the current request.
        if (isSchedule)
        {
            // Cancelling first keeps a single timer pending and single requests running per
            // period.
            cancel();
            // cancel() clears isRunning, but the chain goes on with this timer.
            isRunning = true;

            mTimer = new Timer();
            mTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // TimerTask runs on the Timer's own thread, so the request is handed back to
                    // the main-thread handler.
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
     * Told once after the first answer from a schedule call; requests armed by timers carry no
     * listener.
     */
    public interface OnScheduleListener
    {
        public void OnSchedule();
    }
}
