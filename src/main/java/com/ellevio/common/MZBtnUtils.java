/*
 * Debounces button actions with a static flag: while it is set the callable runs, then the flag is
 * cleared and a Handler, bound to the looper of the thread that first loaded the class, sets it
 * back after 3000 ms.
 */
package com.ellevio.common;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Callable;

public class MZBtnUtils {
	private static boolean isDelayClick = true;
	
	static Handler handler = new Handler();
	static Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			MZBtnUtils.setDelayClick(true);
		}
	};
	public static void setDelayClick(Callable<Boolean> fun) {
        if (getIsDelayClick()) {
			try {
				 fun.call();
			} catch (Exception e) {
				MzLog.e("setDelayClick : " + Log.getStackTraceString(e));
			}
        }

        // Runs even when the callable was skipped, but it only posts the reset while the flag is
        // still set, so taps inside the 3000 ms window do not extend it.
        setDelayClick(); // isDelay 값을 바꾸어준다.
    }
	
	public static boolean getIsDelayClick() {
		return isDelayClick;
	}

	public static void setDelayClick(boolean isDelayClick) {
		MZBtnUtils.isDelayClick = isDelayClick;
	}
	
	public static void setDelayClick() {
		if (getIsDelayClick()) {

			MZBtnUtils.setDelayClick(false);
	        handler.postDelayed(runnable,3000);
	    }
	}
	
	
}
