package com.callavel.barcode.activity;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;

/**
 * Opens the camera for the capture screen and hands its preview frames on.
 */
@SuppressWarnings("deprecation")
public class CameraManager {
	private Camera mCamera;

	public CameraManager(Context context) {
	}

	public void openDriver() {
		// Opens at most once per instance, so a repeated openDriver keeps the camera already held.
		if (mCamera == null)
			mCamera = Camera.open();
	}

	public Camera getCamera() {
		return mCamera;
	}

	/**
	 * Forgets the camera; the activity releases it itself.
	 */
	public void closeDriver() {
		mCamera = null;
	}

	public void stopPreview() {
		if (mCamera != null)
			mCamera.stopPreview();
	}

	/**
	 * Sends the next preview frame to handler as message what, with the frame in obj and its
	 * width and height in arg1 and arg2.
	 */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (mCamera == null)
			return;

		// A one-shot callback delivers a single frame, so every further frame needs a new request;
		// the scan handler makes one after each failed decode.
		mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				// The size is read when the frame arrives, so arg1 and arg2 describe the frame
				// actually sent.
				Camera.Size size = camera.getParameters().getPreviewSize();
				handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
			}
		});
	}
}
