/*
 * Caches package info with its request time per publisher and media, and ad group numbers per
 * publisher, media and section, in the private preferences file "AdPkgManData". Each key joins a
 * fixed prefix with "_" to adData.getPublisher(), adData.getMedia() and, for groups, a section. A
 * setter and its getter therefore meet only when they build the same string. For publisher "10",
 * media "20" and section "3" the keys are "pkgRequestTime_10_20", "pkgInfo_10_20" and
 * "adgroupNo_10_20_3". Every method catches and logs its exceptions, so a null adData writes
 * nothing and reads return 0 or "".
 */
package com.ellevio.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ellevio.common.MzLog;
import com.ellevio.man.data.AdData;

public class AdPackageSharedManager {
	
	/*초기*/
	private static final String PKGREQUESTTIME     = "pkgRequestTime";
	private static final String PKGDATA 		= "pkgInfo";
	private static final String ADGROUPNO 		= "adgroupNo";

	
	/**
	 * Writes the time and the package string in one commit; getPkgRequestTime and getPkg later
	 * read the same two keys.
	 */
	public static void setPkg(Context c, AdData adData, String value, long curTime) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdPkgManData", Context.MODE_PRIVATE);

			if (initPreferences != null) {
				SharedPreferences.Editor prefEditor = initPreferences.edit();
				if (prefEditor != null) {
					// The same expression appears in removePkg, getPkgRequestTime and getPkg;
					// changing it here alone would leave stored entries that no reader finds.
					String timeName = PKGREQUESTTIME + "_" + adData.getPublisher()+"_"+adData.getMedia();
					String contentsName = PKGDATA + "_" + adData.getPublisher()+"_"+adData.getMedia();
					
					MzLog.d("setPkg timeName: "+timeName);
					MzLog.d("setPkg curTime: "+curTime);
					MzLog.d("setPkg contentsName: "+contentsName);
					MzLog.d("setPkg value: "+value);
					
					prefEditor.putLong(timeName, curTime);
					prefEditor.putString(contentsName, value);
					prefEditor.commit();
				}
			}
		} catch (Exception e) {
			MzLog.e("AdPackageSharedManager setPkg : "+Log.getStackTraceString( e ));
		}
	}
	
	/**
	 * Takes the section as an argument, while getAdgroup reads adData.getSection(), so the stored
	 * group is found only if these agree. curTime is only logged, and no time is stored for
	 * groups.
	 */
	public static void setGroupNo(Context c, AdData adData, String section, String value, long curTime) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdPkgManData", Context.MODE_PRIVATE);

			if (initPreferences != null) {
				SharedPreferences.Editor prefEditor = initPreferences.edit();
				if (prefEditor != null) {
					String group = ADGROUPNO + "_" + adData.getPublisher()+"_"+adData.getMedia()+"_"+section;
					
					MzLog.d("setGroupNo group: "+group);
					MzLog.d("setGroupNo value: "+value);
					MzLog.d("setGroupNo curTime: "+curTime);
					
					prefEditor.putString(group, value);
					prefEditor.commit();
				}
			}
		} catch (Exception e) {
			MzLog.e("AdPackageSharedManager setGroupNo : "+Log.getStackTraceString( e ));
		}
	}
	
	/**
	 * Removes just the one group key; value and curTime appear only in the log.
	 */
	public static void removeGroupNo(Context c, AdData adData, String section, String value, long curTime) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdPkgManData", Context.MODE_PRIVATE);

			if (initPreferences != null) {
				SharedPreferences.Editor prefEditor = initPreferences.edit();
				if (prefEditor != null) {
					String group = ADGROUPNO + "_" + adData.getPublisher()+"_"+adData.getMedia()+"_"+section;
					
					MzLog.d("removeGroupNo group: "+group);
					MzLog.d("removeGroupNo value: "+value);
					MzLog.d("removeGroupNo curTime: "+curTime);
					
					prefEditor.remove(group);
					prefEditor.commit();
				}
			}
		} catch (Exception e) {
			MzLog.e("AdPackageSharedManager removeGroupNo : "+Log.getStackTraceString( e ));
		}
	}
	
	/**
	 * Removes the package time and data for this publisher and media but leaves their group
	 * numbers in place.
	 */
	public static void removePkg(Context c, AdData adData, long curTime) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdPkgManData", Context.MODE_PRIVATE);

			if (initPreferences != null) {
				SharedPreferences.Editor prefEditor = initPreferences.edit();
				if (prefEditor != null) {
					String timeName = PKGREQUESTTIME + "_" + adData.getPublisher()+"_"+adData.getMedia();
					String contentsName = PKGDATA + "_" + adData.getPublisher()+"_"+adData.getMedia();
					
					MzLog.d("removePkg timeName: "+timeName);
					MzLog.d("removePkg curTime: "+curTime);
					MzLog.d("removePkg contentsName: "+contentsName);
					
					prefEditor.remove(timeName);
					prefEditor.remove(contentsName);
					
					prefEditor.commit();
				}
			}
		} catch (Exception e) {
			MzLog.e("AdPackageSharedManager removePkg : "+Log.getStackTraceString( e ));
		}
	}
	
	public static Long getPkgRequestTime(Context c, AdData adData) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdPkgManData", Context.MODE_PRIVATE);
			
			if (initPreferences != null) {
				String name = PKGREQUESTTIME + "_" + adData.getPublisher()+"_"+adData.getMedia();
				MzLog.d("getPkgRequestTime : " + name);
				// Returns 0 when the key is absent; a non-long value makes getLong throw
				// ClassCastException, which is caught below and also gives 0.
				return initPreferences.getLong(name, 0);
			}
		} catch (Exception e) {
			MzLog.e("AdPackageSharedManager getPkgRequestTime : "+Log.getStackTraceString( e ));
		}
		
		return  0L;
	}
	
	public static String getAdgroup(Context c, AdData adData) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdPkgManData", Context.MODE_PRIVATE);
			
			if (initPreferences != null) {
				// Unlike setGroupNo, this takes the section from adData.
				String name = ADGROUPNO + "_" + adData.getPublisher()+"_"+adData.getMedia()+"_"+adData.getSection();
				MzLog.d("getAdgroup : " + name);
				return initPreferences.getString(name, "");
			}
		} catch (Exception e) {
			MzLog.e("AdPackageSharedManager getAdgroup : "+Log.getStackTraceString( e ));
		}
		
		return "";
	}
	
	
	public static String getPkg(Context c, AdData adData) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdPkgManData", Context.MODE_PRIVATE);
			
			if (initPreferences != null) {
				String name = PKGDATA + "_" + adData.getPublisher()+"_"+adData.getMedia();
				MzLog.d("getPkg : " + name);
				// Returns "" when no package was stored for this publisher and media.
				return initPreferences.getString(name, "");
			}
		} catch (Exception e) {
			MzLog.e("AdPackageSharedManager getPkg : "+Log.getStackTraceString( e ));
		}
		
		return "";
	}

	/**
	 * clear() removes both package and group entries for every publisher and media; other
	 * preference files are untouched.
	 */
	public static void removeAll(Context c) {
		try {
			SharedPreferences initPreferences = c.getSharedPreferences("AdPkgManData", Context.MODE_PRIVATE);

			if (initPreferences != null) {
				SharedPreferences.Editor prefEditor = initPreferences.edit();
				if (prefEditor != null) {
					prefEditor.clear();
					MzLog.d("removeAll : ");
					prefEditor.commit();
				}
			}
		} catch (Exception e) {
			MzLog.e("AdPackageSharedManager removeAll : "+Log.getStackTraceString( e ));
		}
	}
	
}
