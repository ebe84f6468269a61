package com.callavel.barcode.activity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.callavel.barcode.decode.DecodeCallback;
import com.callavel.barcode.decode.DecodeHandler;

/**
 * Runs the live scan: asks the camera for a preview frame, decodes it on its own thread, asks
 * again after a frame without a code and hands a found code to the activity.
 */
public class CaptureActivityHandler extends Handler implements DecodeCallback {
	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	private final CaptureActivity mActivity;
	private final CameraManager mCameraManager;
	private final HandlerThread mDecodeThread;
	private final Handler mDecodeHandler;
	private boolean bRunning = true;

	/**
	 * @param cropSize side in pixels of the centered square of each frame that is decoded
	 */
	public CaptureActivityHandler(CaptureActivity activity, CameraManager cameraManager, final int cropSize) {
		// Bound to the main looper, so handleDecode and each new frame request run on the UI
		// thread, whichever thread onSuccess or onFail is called from.
		super(Looper.getMainLooper());
		mActivity = activity;
		mCameraManager = cameraManager;
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the decode thread. ScanFrame answers before returning, through onSuccess
				// or onFail, which post back to this handler.
				DecodeHandler.ScanFrame((byte[]) msg.obj, msg.arg1, msg.arg2, cropSize, CaptureActivityHandler.this);
			}
		};
		// The first request starts the loop; each failed frame asks for the next one.
		mCameraManager.requestPreviewFrame(mDecodeHandler, DECODE);
	}

	@Override
	public void onSuccess(String text) {
		obtainMessage(DECODE_SUCCEEDED, text).sendToTarget();
	}

	@Override
	public void onFail() {
		sendEmptyMessage(DECODE_FAILED);
	}

	@Override
	public void handleMessage(Message msg) {
		// Once a code is found or quitSynchronously has run, late results are dropped, so
		// handleDecode runs at most once.
		if (!bRunning)
			return;

		if (msg.what == DECODE_SUCCEEDED) {
			bRunning = false;
			mActivity.handleDecode((String) msg.obj);
		} else if (msg.what == DECODE_FAILED) {
			mCameraManager.requestPreviewFrame(mDecodeHandler, DECODE);
		}
	}

	/**
	 * Stops scanning and waits for the decode thread to end.
	 */
	public void quitSynchronously() {
		bRunning = false;
		// Quit, then join: after the decode thread has ended it can post nothing more, so the
		// removals below leave no result pending.
		mDecodeThread.quit();
		try {
			mDecodeThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
