/*
 * Converts dp to pixels and reads the screen size from the current display metrics.
 */
package com.callavel.playerlibrary.util;

import android.content.Context;

/**屏幕密度与尺寸*/
public class DensityUtil {

	/**
	 * dp转px，四舍五入
	 */
	public static int dip2px(Context cxt, float dpValue) {
		final float scale = cxt.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds: 16.5 dp at density 3.0 gives 49.5 + 0.5, so 50.
		return (int) (dpValue * scale + 0.5f);
	}

	/**屏幕宽度（px）*/
	public static float getWidthInPx(Context cxt) {
		return cxt.getResources().getDisplayMetrics().widthPixels;
	}

	/**屏幕高度（px）*/
	public static float getHeightInPx(Context cxt) {
		return cxt.getResources().getDisplayMetrics().heightPixels;
	}
}
