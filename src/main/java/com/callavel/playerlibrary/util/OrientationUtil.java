package com.callavel.playerlibrary.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**屏幕方向管理*/
public class OrientationUtil {

	/**
	 * 判断是竖屏还是横屏
	 * 
	 * @Return int 竖屏=1；横屏=2
	 */
	public static int getOrientation(Context cxt) {
		// 非横屏的情况都按竖屏处理
		int ori = Configuration.ORIENTATION_PORTRAIT;

		// Configuration may also report ORIENTATION_UNDEFINED or SQUARE; those count as portrait.
		int orientation = cxt.getResources().getConfiguration().orientation;

		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			ori = Configuration.ORIENTATION_PORTRAIT;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			ori = Configuration.ORIENTATION_LANDSCAPE;
			break;
		}
		return ori;
	}
	
	/**
	 * 强制转屏（竖->横、横->竖）
	 * @param act
	 * @param orientation 目标屏幕方向
	 */
	public static void forceOrientation(Activity act,int orientation){
		// Compares the requested orientation, not the current one, so a request that is already
		// set is not repeated.
		int oriOrientation;
		oriOrientation = act.getRequestedOrientation();
		//竖屏
		if(orientation != Configuration.ORIENTATION_LANDSCAPE){
			// Only UNSPECIFIED or LANDSCAPE are overridden; sensor or reverse requests are left as
			// they are.
			if(oriOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || oriOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		//横屏
		else {
			if(oriOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || oriOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}
	
	/**
	 * 变换屏幕方向（竖->横、横->竖）
	 * @param act
	 */
	public static void changeOrientation(Activity act){
		int orientation = getOrientation(act);
		// Anything other than landscape flips to landscape; only landscape flips back to portrait.
		int changeTo = Configuration.ORIENTATION_LANDSCAPE;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) 
			changeTo = Configuration.ORIENTATION_PORTRAIT;
		forceOrientation(act, changeTo);
	}
}
