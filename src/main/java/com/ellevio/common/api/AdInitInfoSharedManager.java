/*
 * Keeps one cached init-info string, the time it was requested and a bridge refresh flag in the
 * private preferences file "AdInitInfoManData". Every static method opens that file again by name,
 * so the file is the only state they share. Writes go through an editor and commit(), which blocks
 * until the values are written. Every method catches and logs its exceptions, so failed reads fall
 * back to 0, "" or REFRESH_NONE and failed writes do nothing. removeInitInfo drops the time and
 * data but keeps the refresh flag, while removeAll also wipes the flag.
 */
package com.ellevio.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ellevio.common.MzLog;
import com.ellevio.man.data.AdData;

public class AdInitInfoSharedManager {

	/*광고*/
	private static final String INITINFOREQUESTTIME     = "initInfoRequestTime";
	private static final String INITINFODATA 		= "initInfo";
	/**
	 * Holds whatever string setRefresh was given, and isRefresh returns it as it is.
	 */
	private static final String BRIDGEREFRESH  		= "bridgeRefresh";
	
	/**
	 * Values stored under bridgeRefresh. isRefresh falls back to REFRESH_NONE.
	 */
	public static final String REFRESH  		          = "1";
	public static final String REFRESH_NONE  		  = "0";
	
	
	/**
	 * Stores the time and the value in one editor with one commit, so both keys are written
	 * together.
	 */
	public static void setInitInfo(Context c, String value, long curTime) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdInitInfoManData", Context.MODE_PRIVATE);

			if (initPreferences != null) {

				SharedPreferences.Editor prefEditor = initPreferences.edit();
				if (prefEditor != null) {
					MzLog.d("setInitInfo : " + INITINFOREQUESTTIME);
					MzLog.d("setInitInfo curTime: " + curTime);
					MzLog.d("setInitInfo : " + INITINFODATA);
					MzLog.d("setInitInfo value: " + value);
					
					prefEditor.putLong(INITINFOREQUESTTIME, curTime);
					prefEditor.putString(INITINFODATA, value);
					prefEditor.commit();
				}
			}
		} catch (Exception e) {
			MzLog.e("AdInitInfoSharedManager.setInitInfo : "+Log.getStackTraceString( e ));
		}
	}
	
	/**
	 * adData is unused, and value and curTime only feed the log lines; the two keys removed are
	 * fixed, and bridgeRefresh is left in place.
	 */
	public static void removeInitInfo(Context c, AdData adData, String value, long curTime) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdInitInfoManData", Context.MODE_PRIVATE);

			if (initPreferences != null) {
				SharedPreferences.Editor prefEditor = initPreferences.edit();
				if (prefEditor != null) {				
					MzLog.d("InitInfo : " + INITINFOREQUESTTIME);
					MzLog.d("InitInfo curTime: " + curTime);
					MzLog.d("InitInfo : " + INITINFODATA);
					MzLog.d("InitInfo value: " + value);

					prefEditor.remove(INITINFOREQUESTTIME);
					prefEditor.remove(INITINFODATA);

					prefEditor.commit();
				}
			}
		} catch (Exception e) {
			MzLog.e("AdInitInfoSharedManager.removeInitInfo : "+Log.getStackTraceString( e ));
		}
	}

	/**
	 * clear() empties the whole file, so the refresh flag is removed as well and isRefresh then
	 * reports REFRESH_NONE.
	 */
	public static void removeAll(Context c) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdInitInfoManData", Context.MODE_PRIVATE);

			if (initPreferences != null) {
				SharedPreferences.Editor prefEditor = initPreferences.edit();
				if (prefEditor != null) {
					prefEditor.clear();
					prefEditor.commit();
				}
			}
		} catch (Exception e) {
			MzLog.e("AdInitInfoSharedManager.removeAll : "+Log.getStackTraceString( e ));
		}
	}
	
	public static Long getinitInfoRequestTime(Context c) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdInitInfoManData", Context.MODE_PRIVATE);
			
			if (initPreferences != null) {
				MzLog.d("getinitInfoRequestTime : " + INITINFOREQUESTTIME);
				// Returns 0 when the key was never stored; if the key holds a non-long value,
				// getLong throws ClassCastException, which is caught below and also yields 0.
				return initPreferences.getLong(INITINFOREQUESTTIME, 0);
			}
		} catch (Exception e) {
			MzLog.e("AdInitInfoSharedManager.getinitInfoRequestTime : "+Log.getStackTraceString( e ));
		}
		
		return  0L;
	}
	
	
	public static String getInitInfo(Context c) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdInitInfoManData", Context.MODE_PRIVATE);
			
			if (initPreferences != null) {
				MzLog.d("getInitInfo : " + INITINFODATA);
				// Gives "" when nothing was stored, or after removeInitInfo or removeAll.
				return initPreferences.getString(INITINFODATA, "");
			}
		} catch (Exception e) {
			MzLog.e("AdInitInfoSharedManager.getInitInfo : "+Log.getStackTraceString( e ));
		}
		
		return "";
	}
	
	
	
	/**
	 * Returns the stored string, not a boolean, so callers compare it with REFRESH.
	 */
	public static String isRefresh(Context c) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdInitInfoManData", Context.MODE_PRIVATE);
			
			if (initPreferences != null) {
				MzLog.d("isRefresh : " + BRIDGEREFRESH);
				return initPreferences.getString(BRIDGEREFRESH, REFRESH_NONE);
			}
		} catch (Exception e) {
			MzLog.e("AdInitInfoSharedManager.isRefresh : "+Log.getStackTraceString( e ));
		}
		
		return REFRESH_NONE;
	}
	
	
	public static void setRefresh(Context c, String isrefresh) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdInitInfoManData", Context.MODE_PRIVATE);

			if (initPreferences != null) {
				SharedPreferences.Editor prefEditor = initPreferences.edit();
				if (prefEditor != null) {
					MzLog.e("mezzowebview : setRefresh : "+BRIDGEREFRESH);
					MzLog.e("mezzowebview : isrefresh: "+isrefresh);
					// A null isrefresh removes the key, as putString with null does, so isRefresh
					// then returns REFRESH_NONE.
					prefEditor.putString(BRIDGEREFRESH, isrefresh);
					prefEditor.commit();
				}
			}
		} catch (Exception e) {
			MzLog.e("AdInitInfoSharedManager.setRefresh : "+Log.getStackTraceString( e ));
		}
	}
}
