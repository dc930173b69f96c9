/*
 * Throttles ad calls per publisher, media and section by storing the earliest next call time, in
 * milliseconds, under getAdId in the private preferences file "AdManData". setAdCallNextTime
 * computes that time from the ab_interval of freshly loaded init info. checkAdCall compares the
 * current time with it and sends message 1 (go) or 0 (stop) to the given handler. Both do their
 * work on a new background thread, so their results arrive later. An id with no stored time reads
 * as 0 and always goes.
 */
package com.ellevio.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.ellevio.common.MzLog;
import com.ellevio.common.api.schedule.ScheduleRequestInitInfo;
import com.ellevio.man.data.AdData;

import java.util.Calendar;

public class AdSharedManager {
	private String fileName = "AdManData";
	
	/**
	 * Both the set and get paths use this key, so they must always derive it the same way. The
	 * parts are joined with "_", so that differently split ids do not share a key.
	 */
	public String getAdId ( AdData adData )
	{
		return adData.getPublisher() + "_" + adData.getMedia() + "_" + adData.getSection();
	}
	
	public void setAdCallNextTime ( Context c, AdData adData )
	{
		new Thread( new Runnable() {

			@Override
			public void run() {
				
				// init and then initInfoData are called, in this order, before data is read.
				ScheduleRequestInitInfo scheduleRequestInitInfo = new ScheduleRequestInitInfo ();
				scheduleRequestInitInfo.init( c, adData );
				scheduleRequestInitInfo.initInfoData();
		
				// Stays 0 when ab_interval is null, empty or not a number, so the next call is
				// allowed at once.
				long interval = 0L;
				try {
					if ( scheduleRequestInitInfo.data != null &&
						 scheduleRequestInitInfo.data.getAb_interval() != null && !"".equals( scheduleRequestInitInfo.data.getAb_interval()) ) 
					{
						// ab_interval is in seconds: "30" adds 30000 ms, so a current time of
						// 1000000 gives a next time of 1030000.
						interval = Long.parseLong( scheduleRequestInitInfo.data.getAb_interval() );	
					}
				}
				catch ( Exception e )
				{
					interval = 0L;
					MzLog.e( "AdSharedManager setAdCallNextTime: " +  Log.getStackTraceString( e ) ) ;
				}
				
				SharedPreferences initPreferences = c.getSharedPreferences( fileName , Context.MODE_PRIVATE );
				if ( initPreferences != null )
				{
					SharedPreferences.Editor prefEditor = initPreferences.edit();
					
					if ( prefEditor != null )
					{
						// 호출 시간 (millisecond)
						long currentTime = Calendar.getInstance().getTimeInMillis();
						// 다음 호출 시간 (millisecond)
						long nextTime = currentTime + ( interval * 1000 );
						String id = getAdId ( adData );
						MzLog.d( "setAdCallTime id : " + id );
						MzLog.d( "setAdCallTime nextTime: " + nextTime );
						prefEditor.putLong(id, nextTime);
						prefEditor.commit();
					}
				}
			}} ).start();
		
	}
	
	/**
	 * Runs on the calling thread and returns 0 when nothing was stored for the id.
	 */
	public Long getAdCallNextTime ( Context c, AdData adData )
	{
		SharedPreferences initPreferences = c.getSharedPreferences( fileName , Context.MODE_PRIVATE );
		if ( initPreferences != null )
		{
			String id = getAdId ( adData );
			MzLog.d( "getAdCallNextTime id : " + id );
			long nextTime = initPreferences.getLong( id , 0L );
			MzLog.d( "getAdCallNextTime nextTime : " + nextTime );
			return nextTime;
		}
		
		return  0L;
	}

	public void checkAdCall ( Context c, AdData adData, Handler handler )
	{
		// With no context or no adData the call is allowed at once, on the caller's thread;
		// handler is used without a null check here and below.
		if ( c == null || adData == null ) {
			MzLog.d( "c is null & adData is null but checkAdCall go" );
			handler.sendEmptyMessage( 1 );
			return;
		}
		
		new Thread( new Runnable() {

			@Override
			public void run() {
				long currentTime = Calendar.getInstance().getTimeInMillis();
				long checkTime = getAdCallNextTime ( c, adData );
				
				MzLog.d( "checkAdCall id : " + getAdId( adData ) );
				MzLog.d( "checkAdCall currentTime : " + currentTime );
				MzLog.d( "checkAdCall checkTime : " + checkTime );
				// With a stored 1030000, a current time of 1020000 sends 0, and one of 1030000 or
				// later sends 1.
				if ( currentTime >= checkTime )
				{
					MzLog.d( "checkAdCall go" );
					handler.sendEmptyMessage( 1 );
				}
				else
				{
					MzLog.d( "checkAdCall stop" );
					handler.sendEmptyMessage( 0 );
				}
				
				
			}} ).start();
	}
}
