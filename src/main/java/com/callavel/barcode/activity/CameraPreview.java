/*
 * Shows the live camera image on a surface and restarts the preview each time the surface changes.
 * surfaceCreated only attaches the surface. surfaceChanged stops the preview, applies JPEG format
 * and, where supported, continuous focus, turns the display 90 degrees, restarts the preview and
 * then asks the activity to start its capture handler. The activity opens and releases the camera;
 * nothing here releases it.
 */
package com.callavel.barcode.activity;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private CaptureActivity mActivity;

	public CameraPreview(CaptureActivity activity, Camera camera) {
		super(activity);
		mCamera = camera;
		mActivity = activity;
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			Log.e("CameraPreview", "--------------surfaceCreated-------------------");
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.d("DBG", "Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mHolder.getSurface() == null) {
			return;
		}

		try {
			Log.e("CameraPreview", "--------------surfaceChanged-------------------");
			// Camera parameters are changed only while the preview is stopped, so it is stopped
			// first, even on the first call.
			mCamera.stopPreview();
			initCamera();
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			// Reached only after startPreview succeeded; if an earlier step throws, the catch
			// below skips this call and no capture handler is started from here.
			mActivity.startCaptureActivityHandler();
		} catch (Exception e) {
			Log.d("DBG", "Error starting camera preview: " + e.getMessage());
		}
	}
	
	private void initCamera() {
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setPictureFormat(ImageFormat.JPEG);
		// A camera without continuous focus refuses the mode, so it is set only where supported.
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); 
		mCamera.setParameters(parameters);
	}
}
