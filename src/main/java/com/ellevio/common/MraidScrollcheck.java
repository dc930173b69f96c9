/*
 * Tracks how much of a view is on screen and reports changes to a MraidScrollListener. request
 * stores the view, starts checking and measures once, then registers a scroll-changed listener on
 * the view's ViewTreeObserver so every scroll measures again; destroy unregisters it and stops
 * measuring. Each measurement computes the visible share of the view's area and keeps two pieces
 * of state: status ("statusnone", "visible" or "hide"), so visible and hide fire only on a change,
 * and oldPercent, so percent fires only when the value moves. A listener must be set before
 * request, because measurements call it without a null check.
 */
package com.ellevio.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * <pre>
 * 광고노출을 체크하는 클래스
 * 배너형태의 광고를 체크하는클래스
 * </pre>
 */
public class MraidScrollcheck {
	/*
	 * ### OPTION -----------------------------------------------------------------
	 * ------------- ### 광고체크 관련 값
	 * impressionCheckPercent : 노출성공 상태에서의 상태값. default : 0
	 */

	private long impressionCheckPercent = 0;
	/**
	 * Gates getViewPercentCheck: true from check until stop, and measurements do nothing while it
	 * is false.
	 */
	private boolean isStart = false;

	/**
	 * -1 means no previous measurement, so the first visible measurement after a hide always
	 * reports percent.
	 */
	private int oldPercent = -1;

	private Context ctx;
	private MraidScrollListener mraidScrollListener;
	public MraidScrollListener getMraidScrollListener() {
		return mraidScrollListener;
	}

	public void setMraidScrollListener(MraidScrollListener mraidScrollListener) {
		this.mraidScrollListener = mraidScrollListener;
	}
	/**
	 * Instantiates a new MraidScrollcheck.
	 */
	public MraidScrollcheck(Context ctx) {// constructor
		this.ctx = ctx;
		MzLog.d("MraidScrollcheck init");
	}

	/**
	 * 광고체크 타이머가 체크할 뷰를 설정함
	 *
	 * @param v
	 *            광고체크할 뷰
	 */
	public void request(View v) {
		MzLog.d("MraidScrollcheck request");
		checkView = v;
		check();
	}

	private void check() {
		// Cleared focus from an earlier run would otherwise make this first measurement report
		// hide.
		hasWindowFocus = true;

		MzLog.d("MraidScrollcheck check");

		isStart = true;
		visibleCheck();

		// Registers only once; further request calls while a listener is registered just measure
		// again.
		if (viewTreeObserver == null) {
			MzLog.d("MraidScrollcheck viewTreeObserver OnScrollChangedListener");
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
	 * isStart 값을 false로 바꾸기위한 메소드
	 */
	private void stop() {
		MzLog.d("MraidScrollcheck stop");
		isStart = false;
		if (checkView != null) {
			// Fetches the view's current observer instead of reusing the stored one, since a
			// view's ViewTreeObserver can be replaced when it is attached to a window.
			viewTreeObserver = checkView.getViewTreeObserver();
			viewTreeObserver.removeOnScrollChangedListener(onScrollChangedListener);
			MzLog.d("MraidScrollcheck viewTreeObserver removeOnScrollChangedListener");
			onScrollChangedListener = null;
			// Clearing this lets a later request register a new scroll listener.
			viewTreeObserver = null;
		}
	}

	private ViewTreeObserver viewTreeObserver;
	private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

	/**
	 * 스크롤 리스너를 해제함
	 */
	public void destroy() {
		MzLog.d("MraidScrollcheck destroy");
		stop();
	}

	private View checkView;

	public void visibleCheck() {

		if (checkView != null) {
			getViewPercentCheck();
		} else {
			MzLog.e("MraidScrollcheck visibleCheck if(checkView != null && checkView.getParent() != null){ else");
			stop();
		}
	}

	private String status = "statusnone";

	/**
	 * Makes the next measurement send visible or hide again even when the state has not changed.
	 */
	public void resetStatus() {
		status = "statusnone";
	}

	private boolean hasWindowFocus = true;

	/**
	 * A false value makes every later measurement take the hide branch until focus returns or
	 * request is called.
	 */
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		this.hasWindowFocus = hasWindowFocus;
	}
    public int getViewPercentCheck() {
        if (isStart) {
            boolean isBack = MZUtils.isAppIsInBackground(ctx);
            // In the background or without focus, hide and percent(0) fire on every call, unlike
            // the hide paths below, which check status first.
            if (!isBack && hasWindowFocus) {
                if (checkView != null) {
                    if (checkView.getParent() != null) {

                        // getLocalVisibleRect overwrites viewRect with the view's own visible
                        // rectangle and returns false when no part of the view is visible.
                        Rect viewRect = new Rect();
                        ((View) checkView.getParent()).getHitRect(viewRect);
                        if (checkView.getLocalVisibleRect(viewRect)) {

                            Log.d("MZ", "MraidScrollcheck IN!!!");

                            if (checkView.isShown()) {
                                Rect r = new Rect();
                                checkView.getGlobalVisibleRect(r);

                                // For a 300x250 view with a 300x125 visible rect: 37500 / 75000
                                // gives 50. A view with zero width or height makes total 0, and
                                // the double division then yields NaN (cast to 0) or infinity
                                // (cast to Integer.MAX_VALUE).
                                double visible = r.width() * r.height();
                                double total = checkView.getWidth() * checkView.getHeight();
                                int curPercent = (int) (100.0 * visible / total);
                                MzLog.e("MraidScrollcheck -> SHOW!!! [ VIEW : " + visible + " / TOTAL" + total + " ] / ( PER : " + curPercent + "% )");

                                MzLog.e("MraidScrollcheck status---> " + status);

                                // With the threshold at 0, any non-negative percentage counts as
                                // visible.
                                if (curPercent >= impressionCheckPercent) {
                                    if (!status.equals("visible")) {
                                        getMraidScrollListener().visible(curPercent);
                                        status = "visible";
                                    }
                                } else {
                                    if (!status.equals("hide")) {
                                        getMraidScrollListener().hide();
                                        getMraidScrollListener().percent(0);
                                        status = "hide";
                                    }
                                }
                                // Runs after visible, so the first visible measurement sends
                                // visible(p) and then percent(p); an unchanged value, for example
                                // 40 then 40, sends nothing.
                                if (oldPercent != curPercent) {
                                    getMraidScrollListener().percent(curPercent);
                                }
                                oldPercent = curPercent;

                                return curPercent;
                            } else {
                                MzLog.e("MraidScrollcheck ---> checkView no show");

                                // The callbacks fire only on a change, but status and oldPercent
                                // are reset on every call.
                                if (!"hide".equals(status)) {
                                    MzLog.e("MraidScrollcheck ---> HIDE");
                                    getMraidScrollListener().hide();
                                    getMraidScrollListener().percent(0);
                                }
                                status = "hide";
                                oldPercent = -1;
                                return -1;
                            }
                        } else {
                            Log.d("MZ", "MraidScrollcheck OUT!!!");
                            if (!"hide".equals(status)) {
                                getMraidScrollListener().hide();
                                getMraidScrollListener().percent(0);
                            }
                            status = "hide";
                            oldPercent = -1;
                            return -1;
                        }
                    } else {
                        // A detached view leaves status and oldPercent unchanged and reports
                        // nothing.
                        MzLog.e("MraidScrollcheck ---> checkviewParent is null");
                    }
                } else {
                    MzLog.e("MraidScrollcheck ---> checkview is null");
                }
            } else {
                MzLog.e("MraidScrollcheck ---> checkView no show");
                MzLog.e("MraidScrollcheck ---> HIDE");
                getMraidScrollListener().hide();
                getMraidScrollListener().percent(0);
                status = "hide";
                oldPercent = -1;
            }
        } else {
            MzLog.e("MraidScrollcheck ---> isStart is false");
        }

        return -1;
    }
	/**
	 * visible and hide mark state changes; percent carries every change in the measured value,
	 * with 0 sent alongside hide.
	 */
	public interface MraidScrollListener{
		public void visible(int percent); 
		public void hide(); 
		public void percent(int percent);
	}
}
