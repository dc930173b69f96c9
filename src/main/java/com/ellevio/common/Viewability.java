/*
 * Decides when an ad view has stayed on screen long enough to count as an impression. request
 * stops any earlier run, then measures once (delayed by initCheckTime while that is nonzero) and
 * again on every scroll. Each measurement reports visible(percent) to a ViewAbleListener when the
 * state or percentage changes, and hide when the view leaves the screen. A measurement at or above
 * impressionCheckPercent sets isImpression and schedules a one-shot timer that calls impression()
 * if the flag is still set and the app is in the foreground when it fires. Falling below the
 * threshold cancels that timer.
 */
package com.ellevio.common;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Viewability {
	/*
	 * ### OPTION -----------------------------------------------------------------
	 * ------------- ### 광고체크 관련 값
	 * impressionCheckPercent : 노출성공 상태에서의 상태값. default : 50
	 * impressionCheckTime : 노출성공 후 실제 노출이 성공되었는지 확인하기 위해 실행되는 시간 default : 1000
	 * initCheckTime : 광고 로드 후 인터벌 초기화
	 *
	 */

	private long impressionCheckTime = 1000;// milliseconds
	/**
	 * Percentage of the view's area that must be visible to start the impression timer; compared
	 * as curPercent >= 50.
	 */
	private long impressionCheckPercent = 50;
	/**
	 * While nonzero, visibleCheck defers each measurement by this many ms. impressionCheck
	 * subtracts it once and sets it to 0, provided impressionCheckTime is at least as large.
	 */
	private long initCheckTime = 1000;// milliseconds
	private long viewLoadingTime = 0;
	/**
	 * Set by measurements at or above the threshold and cleared below it or when hidden. Read when
	 * the impression timer fires.
	 */
	private boolean isImpression = false;// viewAble요청 success 값을 임시로받음
	private View checkView;

	/**
	 * Joined with oldStatus into a key such as "visible_60"; a measurement reports only when its
	 * key differs from this one.
	 */
	private int oldPercent = -1;
	private String oldStatus = "none";
	/**
	 * Makes the next visible measurement's key differ, so it fires visible and re-evaluates the
	 * impression even at an unchanged percentage.
	 */
	public void resetOldStatus() {
		this.oldStatus = "none";
	}
	private boolean isStart = false;
	public void setViewLoadingTime(long viewLoadingTime) {
		this.viewLoadingTime = viewLoadingTime;
	}

	private Context ctx;
	private ViewAbleListener viewAbleListener;
	public ViewAbleListener getViewAbleListener() {
		return viewAbleListener;
	}

	public void setViewAbleListener(ViewAbleListener viewAbleListener) {
		this.viewAbleListener = viewAbleListener;
	}
	/**
	 * 광고노출 확인하는 타이머의 duration값
	 *
	 * @param impressionCheckTime
	 *            the new impression check time
	 */
	public void setImpressionCheckTime(long impressionCheckTime) {
		this.impressionCheckTime = impressionCheckTime;
	}

	/**
	 * Instantiates a new Viewability.
	 */
	public Viewability(Context ctx) {// constructor
		MzLog.d("va init");
		this.ctx = ctx;
		// checkView is still null here, so this only clears the start flag and the measurement
		// handler fields.
		stop();
		checkView = null;
		// Bound to the constructing thread's looper; the impression timer runs on that thread.
		impCheckHandler = new Handler();
	}

	/**
	 * 이 메소드서 Handler, Runnable을 destroy
	 */
	public void destroy() {
		MzLog.d("va destroy");
		stop();
		impressionDestroy();
	}

	/**
	 * 광고체크 타이머가 체크할 뷰를 설정함
	 *
	 * @param v
	 *            광고체크할 뷰
	 */
	public void request(View v) {

		MzLog.d("va request");
		checkView = v;
		check();

	}

	private boolean hasWindowFocus = true;

	public void onWindowFocusChanged(boolean hasWindowFocus) {
		this.hasWindowFocus = hasWindowFocus;
	}

	private String getCurrentTime() {
		// Used only in log lines.
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy_MM-dd-HH-mm-ss");

		return sdfNow.format(new Date());
	}

	private Runnable impCheckRunnable;
	private Handler impCheckHandler;

	/**
	 * Cancels the pending impression timer, if any. Setting oldStatus to "hide" makes the next
	 * measurement count as a change, unless a caller overwrites it afterwards, as the
	 * below-threshold branch does.
	 */
	private  void impressionDestroy(){
		if (impCheckRunnable != null) {
			MzLog.e("va IMPRESSION DESTROY");
			impCheckHandler.removeCallbacks(impCheckRunnable);
			impCheckRunnable = null;
		}

		oldStatus = "hide";
	}
	/**
	 * Removes the pending delayed measurement and drops checkHandler, so visibleCheck cannot post
	 * more delayed measurements until check creates a new handler. Then unregisters the scroll
	 * listener from the current view.
	 */
	private void stop() {

		MzLog.d("va stop");
		isStart = false;

		if (checkHandler != null) {
			checkHandler.removeCallbacks(checkRunnable);
		}

		checkRunnable = null;
		checkHandler = null;

		MzLog.e("checkView : " + checkView);

		if (checkView != null) {

			viewTreeObserver = checkView.getViewTreeObserver();
			viewTreeObserver.removeOnScrollChangedListener(onScrollChangedListener);
			MzLog.d("va viewTreeObserver removeOnScrollChangedListener");
			onScrollChangedListener = null;
			viewTreeObserver = null;
		}
	}
	private void check() {
		MzLog.d("va check");
		// Cleared focus from an earlier run would otherwise make the first measurement report
		// hide.
		hasWindowFocus = true;
		/*
		 * checkHandler !=null 이거나 checkRunnable != null이면 부정확한 값이 들어갈수도
		 * ㄴ있어서 값제거를 함
		 */
		stop();

		isStart = true;
		// A fresh handler per check; visibleCheck's delayed branch needs it to be non-null.
		checkHandler = new Handler();
		visibleCheck();

		// stop has just cleared the observer whenever a view was set, so each check registers a
		// new listener.
		if (viewTreeObserver == null) {
			MzLog.d("va viewTreeObserver OnScrollChangedListener");
			viewTreeObserver = checkView.getViewTreeObserver();
			onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {

				@Override
				public void onScrollChanged() {
					visibleCheck();
				}
			};
			viewTreeObserver.addOnScrollChangedListener(onScrollChangedListener);
		}
	}

	/**
	 * 노출이 성공되었을때 lib의 success를 바로 호출하지않고
	 * 또한번 체크을 하기위해 성공되었을때 또한번 체크를위한 타이머를 실행
	 */
	private void impressionCheck() {//success가 호출되는 경우
		// Cancels any earlier timer first, so at most one is pending and the null check below
		// always passes.
		impressionDestroy();

		if (impCheckRunnable == null) {
			impCheckRunnable = new Runnable() {
				@Override
				public void run() {
					MzLog.e("va ------> IMP TRY CURRENT TIME " + getCurrentTime());

					if (getViewAbleListener() != null) {
						// Read when the timer fires, not when it was scheduled.
						if (isImpression) {
							// In the background the impression is dropped and not scheduled again.
							if (MZUtils.isForeground(ctx)) {
								MzLog.e("va -----------> IMP SHOUT CURRENT TIME " + getCurrentTime());
								getViewAbleListener().impression();
							} else {
								MzLog.e("va -----------> BACKROUND CURRENT TIME " + getCurrentTime());
							}
						} else {
							MzLog.e("va -----------> IMP FAIL CURRENT TIME " + getCurrentTime());
						}
					}

					// After the timer fires, oldStatus becomes "hide", so the next scroll at an
					// unchanged percentage calls visible again and, above the threshold, starts
					// another timer.
					impressionDestroy();
				}

			};
			MzLog.d("va berfore viewLoadingTime : " + viewLoadingTime);
			MzLog.d("va berfore viewLoadingTime impressionCheckTime: " + impressionCheckTime);
			// Subtracts the delay visibleCheck waited before measuring. First run with both at
			// 1000: delay 0 and initCheckTime 0. With impressionCheckTime set to 3000: delay 2000.
			// With 500: delay 0, initCheckTime stays 1000, and measurements stay deferred.
			if (impressionCheckTime >= initCheckTime) {
				impressionCheckTime = impressionCheckTime - initCheckTime;
				initCheckTime = 0;
			}else{
				impressionCheckTime = 0;
			}
			MzLog.d("va viewLoadingTime : " + viewLoadingTime);
			MzLog.d("va viewLoadingTime impressionCheckTime: " + impressionCheckTime);
			impCheckHandler.postDelayed(impCheckRunnable, impressionCheckTime);

		}

	}

	/**
	 * 광고 View가 실제 화면에 보이는지 체크하는 타이머와 메소드
	 */

	private Runnable checkRunnable = null;
	private Handler checkHandler = null;

    private ViewTreeObserver viewTreeObserver;
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
    /**
     * While initCheckTime is nonzero, every call, including each scroll, posts another delayed
     * measurement. After stop, with checkHandler null, no measurement is made.
     */
    public void visibleCheck() {
        if (checkView != null) {
            if (initCheckTime == 0) {
                getViewPercentCheck();
            } else if (checkHandler != null) {
                checkRunnable = new Runnable() {

                    @Override
                    public void run() {
                        getViewPercentCheck();
                    }
                };

                checkHandler.postDelayed(checkRunnable, initCheckTime);
            }
        } else {
            MzLog.e("va visibleCheck if(checkView != null && checkView.getParent() != null){ else");
            stop();
        }
    }
    /**
     * Returns the visible percentage or -1. A listener must be set. The hide paths clear
     * isImpression, so a pending impression check is dropped when it fires.
     */
    public int getViewPercentCheck() {
        if (isStart) {
            boolean isBack = MZUtils.isAppIsInBackground(ctx);

            if (!isBack && hasWindowFocus) {
                if (checkView != null) {
                    if (checkView.getParent() != null) {

                        Rect viewRect = new Rect();
                        ((View) checkView.getParent()).getHitRect(viewRect);
                        if (checkView.getLocalVisibleRect(viewRect)) {

                            Log.d("MZ", "va IN!!!");

                            if (checkView.isShown()) {
                                Rect r = new Rect();
                                checkView.getGlobalVisibleRect(r);

                                double visible = r.width() * r.height();
                                double total = checkView.getWidth() * checkView.getHeight();
                                // For a 200x100 view with a 200x60 visible rect: 12000 / 20000
                                // gives 60.
                                int curPercent = (int) (100.0 * visible / total);
                                MzLog.e("va -> SHOW!!! [ VIEW : " + visible + " / TOTAL" + total + " ] / ( PER : " + curPercent + "% )");
                                String oldstatus = oldStatus + "_" + oldPercent;
                                String status = "visible" + "_" + curPercent;
                                MzLog.e("va status---> " + status);
                                MzLog.e("va oldstatus---> " + oldstatus);
                                // Compares state and percentage together. For example, after
                                // "visible_60", a reading of 60 changes nothing and the timer
                                // keeps running, while 61 calls visible(61) and, being above 50,
                                // restarts the timer from the full delay.
                                if (!status.equals(oldstatus)) {
                                    getViewAbleListener().visible(curPercent);
                                    if (curPercent >= impressionCheckPercent) {
                                        isImpression = true;
                                        MzLog.e("va --> IMP CATCH CURRENT TIME " + getCurrentTime() + " ( PER : " + curPercent + "% )");
                                        impressionCheck();
                                    } else {
                                        if (isImpression) {
                                            MzLog.e("va ---------------------------------------> IMPRESSION CANCEL! ");
                                        }
                                        isImpression = false;
                                        impressionDestroy();
                                    }
                                }
                                oldStatus = "visible";
                                oldPercent = curPercent;
                                return curPercent;
                            } else {
                                MzLog.e("va ---> checkView no show");

                                // hide fires only on a change, but the flag and state are cleared
                                // on every call.
                                if (!"hide".equals(oldStatus)) {
                                    MzLog.e("va ---> HIDE");
                                    getViewAbleListener().hide();
                                }
                                isImpression = false;
                                oldStatus = "hide";
                                oldPercent = -1;
                                return -1;
                            }
                        } else {
                            Log.d("MZ", "va OUT!!!");
                            if (!"hide".equals(oldStatus)) {
                                getViewAbleListener().hide();
                            }
                            isImpression = false;
                            oldStatus = "hide";
                            oldPercent = -1;
                            return -1;
                        }
                    } else {
                        // A detached view changes no state and reports nothing.
                        MzLog.e("va ---> checkviewParent is null");
                    }
                } else {
                    MzLog.e("va ---> checkview is null");
                }
            } else {
                // In the background or without focus, hide fires on every call, without the state
                // check used above.
                MzLog.e("va ---> HIDE");
                getViewAbleListener().hide();
                isImpression = false;
                oldStatus = "hide";
                oldPercent = -1;
            }
        } else {
            MzLog.e("va ---> isStart is false");
        }
        return -1;
    }

	/**
	 * Receives visible on each state or percentage change, hide when the view leaves the screen,
	 * and impression once a scheduled check succeeds.
	 */
	public interface ViewAbleListener {

		void impression();

        void visible(int percent);

		void hide();
	}

}
