/*
 * Shows a native video player in a region placed over the Cordova web view, and passes the
 * player's events back to JavaScript. pluginInitialize, on the UI thread, adjusts the window flags
 * and builds one static layout and player, which every later call shares. setRegion stores a pixel
 * rectangle that open then uses to place the player. Call it before open, or the player is laid
 * out 0 by 0. Player events reach the page through onEvent and callJS, which call
 * navigator.videoPlayer.eventOccur, while error events go to the callback kept from the latest
 * open.
 */
package com.callavel.cordova.plugin.videoplayer;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.callavel.playerlibrary.controller.IPlayerEventImpl;
import com.callavel.playerlibrary.util.DensityUtil;
import com.callavel.playerlibrary.widget.CustomBtnInfo;
import com.callavel.playerlibrary.widget.VideoPlayer;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova entry point: execute maps action strings to player calls, and the lifecycle overrides
 * forward host pause, resume, orientation and destroy to the shared player.
 */
public class VideoPlayerPlugin extends CordovaPlugin {

	/**
	 * Callback of the most recent open call, replaced by each open; the error events in
	 * playerEventImpl report to it.
	 */
	private CallbackContext callbackContext = null;
	protected static final String ASSETS = "/android_asset/";
	protected static final String LOG_TAG = "CallavelVideoPlayer";

	/**
	 * Static, so every plugin instance in the process shares the same layout and player.
	 */
	private static LinearLayout mLinearLayout = null;
	private static VideoPlayer mVp = null;
	/**
	 * Region in pixels, written by setRegion and read by openVideoDialog; all four stay 0 until
	 * setRegion succeeds.
	 */
	private int left;
	private int top;
	private int width;
	private int height;
	private Activity activity;

	/**
	 * Requests a window with no title bar and sets the window flags. requestWindowFeature must run
	 * before the activity's content is set, or Android throws. The flags end with FLAG_FULLSCREEN,
	 * FLAG_FORCE_NOT_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS all cleared.
	 */
	public static void initPlayerEnv(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		final Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final WindowManager.LayoutParams attrs = window.getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setAttributes(attrs);
		window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	/**
	 * Looks up the button drawables by name in the app's own package; getIdentifier returns 0 for
	 * any name the app does not define.
	 */
	private void setPlayerResource(Activity activity, VideoPlayer vp) {
		// 程序员将此处改为符合自己风格的，视频播放器上下左右按钮的图片资源
		ApplicationInfo appInfo = activity.getApplicationInfo();
		int videoplayer_top1 = activity.getResources().getIdentifier(
				"videoplayer_top1", "drawable", appInfo.packageName);
		int videoplayer_top2 = activity.getResources().getIdentifier(
				"videoplayer_top2", "drawable", appInfo.packageName);
		int videoplayer_top3 = activity.getResources().getIdentifier(
				"videoplayer_top3", "drawable", appInfo.packageName);
		int videoplayer_top4 = activity.getResources().getIdentifier(
				"videoplayer_top4", "drawable", appInfo.packageName);
		int videoplayer_left1 = activity.getResources().getIdentifier(
				"videoplayer_left1", "drawable", appInfo.packageName);
		int videoplayer_left2 = activity.getResources().getIdentifier(
				"videoplayer_left2", "drawable", appInfo.packageName);
		int videoplayer_right1 = activity.getResources().getIdentifier(
				"videoplayer_right1", "drawable", appInfo.packageName);
		int videoplayer_right2 = activity.getResources().getIdentifier(
				"videoplayer_right2", "drawable", appInfo.packageName);
		int videoplayer_bottom1 = activity.getResources().getIdentifier(
				"videoplayer_bottom1", "drawable", appInfo.packageName);
		int videoplayer_bottom2 = activity.getResources().getIdentifier(
				"videoplayer_bottom2", "drawable", appInfo.packageName);
		int videoplayer_back = activity.getResources().getIdentifier(
				"videoplayer_back", "drawable", appInfo.packageName);
		int videoplayer_play = activity.getResources().getIdentifier(
				"videoplayer_play", "drawable", appInfo.packageName);
		int videoplayer_pause = activity.getResources().getIdentifier(
				"videoplayer_pause", "drawable", appInfo.packageName);
		int videoplayer_expand = activity.getResources().getIdentifier(
				"videoplayer_expand", "drawable", appInfo.packageName);
		int videoplayer_shrink = activity.getResources().getIdentifier(
				"videoplayer_shrink", "drawable", appInfo.packageName);

		// Array order follows the numeric name suffix, for example top1 through top4 in slots 0 to
		// 3.
		int[] topBtnResourceIDs = new int[] { videoplayer_top1,
				videoplayer_top2, videoplayer_top3, videoplayer_top4 }; // top
		int[] leftBtnResourceIDs = new int[] { videoplayer_left1,
				videoplayer_left2 }; // left
		int[] rightBtnResourceIDs = new int[] { videoplayer_right1,
				videoplayer_right2 }; // right
		int[] bottomBtnResourceIDs = new int[] { videoplayer_bottom1,
				videoplayer_bottom2 }; // bottom
		vp.setTopBtnImage(topBtnResourceIDs);
		vp.setLeftBtnImage(leftBtnResourceIDs);
		vp.setRightBtnImage(rightBtnResourceIDs);
		vp.setBottomBtnImage(bottomBtnResourceIDs);

		// 视频播放器 通用按钮
		vp.setCommonBtnImage("back", videoplayer_back);
		vp.setCommonBtnImage("play", videoplayer_play);
		vp.setCommonBtnImage("pause", videoplayer_pause);
		vp.setCommonBtnImage("expand", videoplayer_expand);
		vp.setCommonBtnImage("shrink", videoplayer_shrink);
	}
    
	@Override
	public void pluginInitialize() {
		activity = cordova.getActivity();
		// Views must be created on the UI thread. The Runnable runs later, so mVp may still be
		// null when execute runs its first action.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Kept in its own try because this throws once the content view exists; a
					// failure then still lets the layout and player be built below.
					activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
					final Window window = activity.getWindow();
					window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					final WindowManager.LayoutParams attrs = window.getAttributes();
					attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
					window.setAttributes(attrs);
					window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
					// The layout and player are static and built once per activity, reused by every
					// later open call and dropped in onDestroy. The layout is attached to the
					// activity content view once and kept hidden until a video opens.
					if (null == mLinearLayout) {
						mLinearLayout = new LinearLayout(activity);
						mLinearLayout.setOrientation(LinearLayout.VERTICAL);
						activity.addContentView(mLinearLayout,
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						mLinearLayout.setVisibility(View.GONE); // 必须设为隐藏
					}
					if (null == mVp) {
						mVp = new VideoPlayer(activity);
						setPlayerResource(activity, mVp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns false for an unknown action, which Cordova reports as an invalid action. setRegion
	 * and setCustomBtn send no result when they succeed.
	 */
	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext cbContext) throws JSONException {
		boolean ret = true;

		if (action.equals("open")) {
			callbackContext = cbContext;
			final JSONObject options = args.getJSONObject(0);
			// No url means an error result with keepCallback set, so this context stays open.
			if (!options.has("url")) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			} else {

				this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openVideoDialog(options);
					}
				});
				// NO_RESULT with keepCallback keeps the JS callback alive, so later player errors
				// can still reach it through callbackContext.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			}
		} else if (action.equals("setRegion")) {

			final JSONObject options = args.getJSONObject(0);
			try {
				// Each value arrives in dip and is converted to pixels for the device density
				// before the negative and screen checks below.
				left = DensityUtil.dip2px(this.activity, options.getInt("x"));
				top = DensityUtil.dip2px(this.activity, options.getInt("y"));
				width = DensityUtil.dip2px(this.activity, options.getInt("w"));
				height = DensityUtil.dip2px(this.activity, options.getInt("h"));

				if (left < 0)
					left = 0;
				if (top < 0)
					top = 0;
				if (width < 0)
					width = 0;
				if (height < 0)
					height = 0;

				// Clamp the region to the screen: the right edge stays at or inside the screen
				// width. Example: left 900 px, width 400 px on a 1080 px screen gives width 1080 -
				// 900 = 180. If left itself is past the edge, width comes out 0.
				int screenWidth = (int) DensityUtil.getWidthInPx(this.activity);
				if (left + width >= screenWidth) {
					width = Math.max(screenWidth - left, 0);
				}
				int screenHeight = (int) DensityUtil.getHeightInPx(this.activity);
				if (top + height >= screenHeight) {
					height = Math.max(screenHeight - top, 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				this.catchError(e, cbContext);
			}
		} else if (action.equals("setCustomBtn")) {
			// Entries lacking either position or tag are skipped. Any position other than top,
			// left or right, including unknown strings, goes to the common group.
			final JSONArray array = args.getJSONArray(0);
			final ArrayList<CustomBtnInfo> infoTopbtn = new ArrayList<CustomBtnInfo>();
			final ArrayList<CustomBtnInfo> infoLeftbtn = new ArrayList<CustomBtnInfo>();
			final ArrayList<CustomBtnInfo> infoRightbtn = new ArrayList<CustomBtnInfo>();
			final ArrayList<CustomBtnInfo> infoCommonbtn = new ArrayList<CustomBtnInfo>();
			try {
				for (int i = 0; i < array.length(); i++) {
					JSONObject btnInfo = array.getJSONObject(i);
					if (btnInfo.has("position") && btnInfo.has("tag")) {
						CustomBtnInfo customBtnInfo = new CustomBtnInfo();
						customBtnInfo.position = btnInfo.getString("position");
						customBtnInfo.tag = btnInfo.getString("tag");
						if (btnInfo.getString("position").equals("top")) {
							infoTopbtn.add(customBtnInfo);
						} else if (btnInfo.getString("position").equals("left")) {
							infoLeftbtn.add(customBtnInfo);
						} else if (btnInfo.getString("position").equals("right")) {
							infoRightbtn.add(customBtnInfo);
						} else {
							infoCommonbtn.add(customBtnInfo);
						}
					}
				}

				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Only groups with at least one entry are passed to the player, so a call
						// that names only top buttons leaves the other positions as they were.
						if (infoTopbtn.size() > 0) {
							mVp.setCustomBtnInfo("top", infoTopbtn);
							infoTopbtn.clear();
						}
						if (infoLeftbtn.size() > 0) {
							mVp.setCustomBtnInfo("left", infoLeftbtn);
							infoLeftbtn.clear();
						}
						if (infoRightbtn.size() > 0) {
							mVp.setCustomBtnInfo("right", infoRightbtn);
							infoRightbtn.clear();
						}
						if (infoCommonbtn.size() > 0) {
							mVp.setCustomBtnInfo("common", infoCommonbtn);
							infoCommonbtn.clear();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				catchError(e, cbContext);
			}
		} else if (action.equals("seek")) {
			JSONObject jsonObject = args.getJSONObject(0);
			try {
				// Read as an int and widened to long. Unlike pause and resume, the seek goes to
				// the player on the calling thread rather than through runOnUiThread.
				long position = jsonObject.getInt("position");
				mVp.onHostSeek(position);
				PluginResult result = new PluginResult(PluginResult.Status.OK);
				result.setKeepCallback(false);
				cbContext.sendPluginResult(result);
			} catch (JSONException e) {
				catchError(e, cbContext);
			}
		} else if (action.equals("pause")) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					mVp.onHostPause();
				}
			});
			PluginResult result = new PluginResult(PluginResult.Status.OK);
			result.setKeepCallback(false);
			cbContext.sendPluginResult(result);
		} else if (action.equals("resume")) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					mVp.onHostResume();
				}
			});
			PluginResult result = new PluginResult(PluginResult.Status.OK);
			result.setKeepCallback(false);
			cbContext.sendPluginResult(result);
		} else if (action.equals("destory")) {
			if (null != cbContext) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						mVp.onHostStop();
						mLinearLayout.removeView(mVp);
						mLinearLayout.setVisibility(View.GONE);
					}
				});
				PluginResult result = new PluginResult(PluginResult.Status.OK);
				result.setKeepCallback(false);
				cbContext.sendPluginResult(result);
			}
		} else if (action.equals("exitFullScreen")) {
			// Nothing is sent back when the player does not exist yet.
			if (null != mVp) {
				if (null != cbContext) {
					mVp.exitFullScreen();
					PluginResult result = new PluginResult(PluginResult.Status.OK);
					result.setKeepCallback(false);
					cbContext.sendPluginResult(result);
				}
			}
		} else if (action.equals("isFullScreen")) {
			// The result carries a boolean, so JS receives true or false.
			PluginResult result = new PluginResult(PluginResult.Status.OK, mVp.isFullScreen());
			result.setKeepCallback(false);
			cbContext.sendPluginResult(result);
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Removes the "file://" prefix from the given URI string, if applicable. If
	 * the given string doesn't have a "file://" prefix, it is returned
	 * unchanged.
	 * 
	 * @param uriString
	 *            the URI string to operate on
	 * @return a path without the "file://" prefix
	 */
	public static String stripFileProtocol(String uriString) {
		if (uriString.startsWith("file://")) {
			return Uri.parse(uriString).getPath();
		}
		return uriString;
	}

	/**
	 * loadUrl on the web view must run on the UI thread, and player events may arrive on another
	 * thread, so the call is posted there.
	 */
	private void callJS(final String js) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl("javascript:" + js);
			}
		});
	}

	// 播放视频
	protected void openVideoDialog(JSONObject options) {
		webView.getResourceApi();
		
		// null and -1 mean not given; a timer is passed to the player only when it is above 0.
		String title = null;
		int timer = -1;
		String target_url;
		try {
			target_url = options.getString("url");

			if (options.has("title")) {
				title = options.getString("title");
			}
			if (options.has("timer")) {
				timer = options.getInt("timer");
			}
		} catch (JSONException e) {
			// Any JSON error in this block, including a bad title or timer after the URL was read,
			// replaces the URL with the bundled demo asset.
			target_url = "file:///android_asset/www/demo.mp4";
		}

		Log.v(LOG_TAG, target_url);
		// Uses the stored region, so the player gets the width, height and offsets from the last
		// setRegion call.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
				height);
		lp.setMargins(left, top, 0, 0);
		// Removing first lets a repeated open re-add the same player with new layout params;
		// adding a view that already has a parent would throw.
		mLinearLayout.removeView(mVp);
		mLinearLayout.addView(mVp, lp);
		mLinearLayout.setVisibility(View.VISIBLE);

		if (null != title) {
			mVp.setTitle(title);
		}
		if (timer > 0) {
			mVp.setTimerCallBackValue(timer);
		}

		/** 设置播放器事件回调 */
		mVp.setPlayerEventCallback(playerEventImpl);

		mVp.loadAndStartVideo(activity, target_url, left, top);
	}

	@Override
	public void onPause(boolean multitasking) {
		// The null checks cover lifecycle calls before the UI-thread setup has built the player
		// and after onDestroy has cleared it.
		Log.e(LOG_TAG, "------onPause-----");
		if (null != mVp) {
			mVp.onHostPause();
		}
	}

	@Override
	public void onResume(boolean multitasking) {
		Log.e(LOG_TAG, "------onResume-----");
		if (null != mVp) {
			mVp.onHostResume();
		}
	}

	@Override
	public void onStart() {
		Log.e(LOG_TAG, "------onStart-----");
		if (null != mVp) {
			mVp.onHostResume();
		}
	}

	@Override
	public void onStop() {
		Log.e(LOG_TAG, "------onStop-----");
		if (null != mVp) {
			mVp.onHostPause();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Passes the new orientation value (portrait or landscape) so the player can switch its
		// layout.
		Log.e(LOG_TAG, "------orientation:" + newConfig.orientation);
		if (null != mVp) {
			mVp.changeOrientation(activity, newConfig.orientation);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		Log.e(LOG_TAG, "------onDestroy-----");
		// Clearing both statics makes the next pluginInitialize build a new layout and player for
		// the new activity instead of reusing views tied to this one.
		mVp.onHostDestroy();
		mVp = null;
		mLinearLayout = null;
	}

	/**
	 * Error events show a toast and fail the stored callback, onBack hides the player without
	 * stopping it, and playback and button events become JS events through onEvent.
	 */
	private IPlayerEventImpl playerEventImpl = new IPlayerEventImpl() {

		@Override
		public void onNetWorkError() {
			showToast("网络错误");
			Log.e(LOG_TAG, "---onNetWorkError---");
			if (null != callbackContext) {
				callbackContext.error("网络错误");
			}
		}

		@Override
		public void onBack() {
			if (null != mVp) {
				Log.e(LOG_TAG, "---onBack---");
				mLinearLayout.removeView(mVp);
				mLinearLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onError(String info) {
			showToast("播放器发生异常");
			Log.e(LOG_TAG, "---onError---");
			if (null != callbackContext) {
				callbackContext.error(info);
			}
		}

		@Override
		public void onComplete() {
			Log.e(LOG_TAG, "---onComplete---");
			onEvent("didFinish");
		}

		@Override
		public void onWillPlay() {
			Log.e(LOG_TAG, "---onWillPlay---");
			onEvent("willPlay");
		}

		@Override
		public void onDidPause() {
			Log.e(LOG_TAG, "---onDidPause---");
			onEvent("didPause");
		}

		@Override
		public void onTimeInfo(int timer) {
			// JS receives {"action":"timerCallBack"} with no other field; the timer argument is
			// not placed in the payload.
			String TIMER_EVENT = "timerCallBack";
			Log.e(LOG_TAG, "---onTimeInfo---");
			try {
				JSONObject js = new JSONObject();
				js.put("action", TIMER_EVENT);
				callJS("navigator.videoPlayer.eventOccur(" + js + ")");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCustomBtnClick(String btnTag) {
			Log.e(LOG_TAG, "----onCustomBtnClick: " + btnTag);
			// The button's tag becomes the action name, so JS tells custom buttons apart by their
			// tag strings.
			onEvent(btnTag);
		}
	};

	private void showToast(String errorMsg) {
		// A null or empty message falls back to the default text.
		if (TextUtils.isEmpty(errorMsg)) {
			errorMsg = "网络异常，请检查后再试";
		}
		Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Logs the exception and sends its message as the error result, then returns false.
	 */
	private boolean catchError(Exception e, CallbackContext cbContext) {
		Log.e(LOG_TAG, "Exception: " + e.getMessage());
		cbContext.error(e.getMessage());
		return false;
	}

	/**
	 * Example: onEvent("didPause") runs navigator.videoPlayer.eventOccur({"action":"didPause"}).
	 * JSONObject.toString quotes and escapes the action string, so the result is a valid JS object
	 * literal.
	 */
	private void onEvent(String action) {
		try {
			JSONObject js = new JSONObject();
			js.put("action", action);
			Log.e(LOG_TAG, "----onEvent--js: " + js);
			callJS("navigator.videoPlayer.eventOccur(" + js + ")");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
