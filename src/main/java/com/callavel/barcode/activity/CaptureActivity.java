/*
 * Runs a portrait barcode scanner that returns the scanned text or a cancel. onResume opens the
 * camera through CameraManager and adds a CameraPreview, whose surfaceChanged calls back into
 * startCaptureActivityHandler; onPause and releaseCamera undo this and keep the camera parameters
 * for the next resume. The gallery button stops the preview and picks an image, which a background
 * thread loads, shrinks and hands to DecodeHandler.ScanBarCode with this activity as its
 * DecodeCallback. onSuccess and onFail post to mHandler, so outcomes are handled on the main
 * thread. A light sensor listener switches the torch by ambient light unless the user turned it
 * on.
 */
package com.callavel.barcode.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.callavel.barcode.decode.DecodeCallback;
import com.callavel.barcode.decode.DecodeHandler;
import com.obsessive.zbar.R;

import java.io.IOException;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CaptureActivity extends Activity implements DecodeCallback{
	private ViewfinderView viewfinderView;
	private CaptureActivityHandler handler;
	private TextView statusView;
	private FrameLayout scanPreview;
	private ImageButton mButtonFlash;
	private Camera mCamera;
	private CameraPreview mPreview;
	private Parameters mParameters;
	private SensorManager mSm;
	private CameraManager mCameraManager;
	/**
	 * Same object as this, set in onCreate; used inside mHandler, where this would mean the
	 * handler.
	 */
	private CaptureActivity mActivity;
	/**
	 * True while the user has the torch on through the flash button; the light sensor listener
	 * changes nothing then, and a failed picture scan restores the torch from it.
	 */
	private boolean bLightOn;
	/**
	 * True from the gallery click until the picked image is given up on or fails; while set,
	 * startCaptureActivityHandler creates no handler, so live decoding does not run alongside the
	 * picture scan.
	 */
	private boolean bScanPicture = false;
	private boolean playBeep;
	private MediaPlayer mediaPlayer;
	private static final float BEEP_VOLUME = 1.00f;
	private static final long VIBRATE_DURATION = 100L;
	/**
	 * Request code of the gallery pick, checked in onActivityResult.
	 */
	public static final int SELECTPICTURE_REQUEST_CODE = 100;
	/**
	 * Message codes for mHandler; any code other than PARSE_BARCODE_SUC takes the failure branch.
	 */
	private static final int PARSE_BARCODE_SUC = 300;
	private static final int PARSE_BARCODE_FAIL = 303;
	private ProgressDialog mProgress = null;
	
	/**
	 * Extras keys of the result intent: RESULT_TYPE holds RESULT_SUCCESS and RESULT_STRING the
	 * decoded text.
	 */
	public static final String RESULT_STRING = "result_string";
	public static final String RESULT_TYPE = "result_type";

	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_FAILED = 2;

	/**
	 * Turns the torch on in dim light and off again only if it turned it on itself, which
	 * bLighting tracks. Readings within 3000 ms of the last handled one are dropped; while
	 * bLightOn is set a reading is dropped too, but the timer is still reset.
	 */
	SensorEventListener lightSensorListener = new SensorEventListener() {
		private boolean bLighting = false;
		private long pretime = System.currentTimeMillis();

		public void onSensorChanged(SensorEvent se) {
			//避免频繁操作灯光
			if((System.currentTimeMillis() - pretime) < 3000){
				Log.e("CaptureActivity", "--------------<3000--------");
				return;
			}
			
			pretime = System.currentTimeMillis();
			
			if(bLightOn)
				return;
			
			// values[0] is the light level in lux. Example: 4 gives a negative result and the
			// torch goes on; exactly 10 gives 0 and nothing changes.
			int retval = Float.compare(se.values[0], 10);
			Log.e("CaptureActivity", "--------------retval ="+retval);
			if (retval < 0 && !bLighting) {
				if (mCamera != null) {
					Parameters parameters = mCamera.getParameters();

					if (parameters != null) {
						parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
						mCamera.setParameters(parameters);
						bLighting = true;
					}
				}
			} else if (retval > 0 && bLighting) {
				if (mCamera != null) {
					Parameters parameters = mCamera.getParameters();

					if (parameters != null) {
						parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(parameters);
						bLighting = false;
					}
				}
			}
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
	
	public Handler getHandler() {
		return handler;
	}

	public CameraManager getCameraManager() {
		return mCameraManager;
	}
	
	/**
	 * Called by CameraPreview once the preview has started. Creates the handler only when none
	 * exists and no picture scan runs, so repeated surface changes do not stack handlers.
	 */
	public void startCaptureActivityHandler(){
		Log.e("CaptureActivity", "--------------CameraPreview-------------------");
		if(handler == null && !bScanPicture)
			handler = new CaptureActivityHandler(this, mCameraManager, 768);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Own helper, not the framework lookup: binds the views and shows the caller's
		// PROMPT_MESSAGE extra in the status line when it is non-empty.
		findViewById();
		initViews();
		mActivity = this;
	}

	@SuppressWarnings("deprecation")
	private void findViewById() {
		scanPreview = (FrameLayout) findViewById(R.id.capture_preview);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		statusView = (TextView) findViewById(R.id.status_view);
		Intent intent = getIntent();
		
		if(intent != null){
			String strPromptMessage = intent.getStringExtra("PROMPT_MESSAGE");
			if(strPromptMessage != null && strPromptMessage.length() > 0)
				statusView.setText(strPromptMessage);
		}
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		bLightOn = false;
		bScanPicture = false;
		
		// Created once per instance; onResume opens its driver and releaseCamera closes it on each
		// cycle.
		mCameraManager = new CameraManager(this);
		
		try{
			Button mButtonBack = (Button) this.findViewById(R.id.button_back);
			mButtonBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
	
			mButtonFlash = (ImageButton) this.findViewById(R.id.btn_flashlight);
			mButtonFlash.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Toggles the flash between torch and off and swaps the icon; while bLightOn
					// is set the light sensor leaves the flash alone.
					if (bLightOn) {
						Parameters parameters = mCamera.getParameters();
						parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(parameters);
						bLightOn = false;
						mButtonFlash.setImageResource(R.drawable.flashlight_on);
					}
					else{
						Parameters parameters = mCamera.getParameters();
						parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
						mCamera.setParameters(parameters);
						bLightOn = true;
						mButtonFlash.setImageResource(R.drawable.flashlight_off);
					}
				}
			});
	
			ImageButton mButtonGallery = (ImageButton) this.findViewById(R.id.btn_gallery);
			mButtonGallery.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					
					try{
						// Preview is stopped and the flash forced off before leaving for the
						// gallery; a failure here is printed and the pick still starts.
						mCameraManager.stopPreview();
						
						Parameters parameters = mCamera.getParameters();
						parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(parameters);
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
					
					// Set before the pick so that a surface change on return does not start live
					// decoding during the picture scan.
					bScanPicture = true;
					
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, SELECTPICTURE_REQUEST_CODE);
				}
			});
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try{
			// The capture handler is stopped and dropped first, so the next resume's surface
			// change makes a new one.
			if (handler != null) {
				handler.quitSynchronously();
				handler = null;
			}
			// Registered on every resume, so removed on every pause, also when no camera opened.
			mSm.unregisterListener(lightSensorListener);
			
			// Read before releaseCamera turns the flash off, so onResume reapplies the torch state
			// the user left.
			mParameters = mCamera.getParameters();
			
			releaseCamera();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		playBeep = true;
		try{
			mSm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			Sensor lightSensor = mSm.getDefaultSensor(Sensor.TYPE_LIGHT);
			mSm.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
	
			AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Beep is muted when the ringer is silent or on vibrate; vibration still runs in
			// playBeepSoundAndVibrate.
			if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				playBeep = false;
			}
			initBeepSound();
			
			mCameraManager.openDriver();
			mCamera = mCameraManager.getCamera();
	
			// Restores the parameters saved in onPause, then clears them so they are applied only
			// once.
			if(mParameters != null){
				mCamera.setParameters(mParameters);
				mParameters = null;
			}
	
			// A new preview view is made on each resume, since releaseCamera removes and drops the
			// old one; its surface callbacks start the preview.
			mPreview = new CameraPreview(this, mCamera);
			scanPreview.addView(mPreview);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Cancels with RESULT_CANCELED and no data, closing the progress dialog and freeing the
		// beep player before finishing.
		if(mProgress != null && mProgress.isShowing()){
			mProgress.dismiss();
			mProgress = null;
		}
		setResult(RESULT_CANCELED, null);
		
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) 
				mediaPlayer.stop();
			
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		finish();
	}

	private void releaseCamera() {
		// A failure turning the flash off is printed and the release still goes on. mCamera and
		// mPreview are cleared so onResume builds fresh ones.
		if (mCamera != null) { 
			try{
				Parameters parameters = mCamera.getParameters();
				parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameters);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			mCamera.release();
			mCameraManager.closeDriver();
			scanPreview.removeView(mPreview);
			mPreview = null;
			mCamera = null;
			mSm.unregisterListener(lightSensorListener);  
			}
	}

	@SuppressWarnings("deprecation")
	private void initBeepSound() {
		// Creates the player only once per instance and only while beeping is allowed; the
		// finishing paths release it and set it to null.
		if (playBeep && mediaPlayer == null) {
			// The volume on STREAM_SYSTEM is not adjustable, and users found it
			// too loud,
			// so we now play on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources()
					.openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// A player that failed to load is dropped, so playBeepSoundAndVibrate then only
				// vibrates.
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) 
			mediaPlayer.start();
				
		// Vibrates for 100 ms whether or not the beep plays.
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

	/**
	 * Rewinds after each play so the same prepared player can start again from the beginning.
	 */
	private final OnCompletionListener beepListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * Created on the main thread, so messages posted from the picture scan thread through
	 * onSuccess and onFail are handled there, where views, dialogs and the camera are touched. Any
	 * open progress dialog is closed first for either outcome.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (null != mProgress && mProgress.isShowing()) {
				mProgress.dismiss();
				mProgress = null;
			}
			
			switch (msg.what) {
			case PARSE_BARCODE_SUC:{
				// Success frees the camera, returns the text in the result extras with RESULT_OK,
				// hides the window and releases the beep player before finishing.
				releaseCamera();
				Intent resultIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt(RESULT_TYPE, RESULT_SUCCESS);
				bundle.putString(RESULT_STRING, (String) msg.obj);
				resultIntent.putExtras(bundle);
				setResult(RESULT_OK, resultIntent);
				
				CaptureActivity.this.setVisible(false);
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) 
						mediaPlayer.stop();
						
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				finish();
			}
			break;
			
			// Failure ends the picture scan, shows a toast, puts the flash back to the user's
			// torch choice and creates a capture handler if none exists.
			default:{
				bScanPicture = false;
				Toast.makeText(getApplicationContext(), "未发现二维码/条码！", Toast.LENGTH_SHORT).show();

				if(bLightOn){
					Parameters parameters = mCamera.getParameters();
					parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
					mCamera.setParameters(parameters);
				}
				else{
					Parameters parameters = mCamera.getParameters();
					parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(parameters);
				}
				
				if(handler == null)
					handler = new CaptureActivityHandler(mActivity, mCameraManager, 768);
			}
			break;
			}
		}
	};

	/**
	 * Returns the smaller of the rounded width and height ratios, or 1 when the image already fits
	 * both limits; options must hold bounds from a decode. Example: 4000x3000 into 1280x720 gives
	 * round(3.125)=3 and round(4.17)=4, so 3.
	 */
	public static int getFitInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options){
		int inSampleSize = 1;
		
		int width = options.outWidth;
		int height = options.outHeight;
		if (width > reqWidth ||height > reqHeight) {
			float widthScale = (float) width / (float) reqWidth;
			float heightScale = (float) height / (float) reqHeight;
			inSampleSize = Math.min(Math.round(widthScale), Math.round(heightScale));
		}
		
		return inSampleSize;
	}

	/**
	 * Returns the text with RESULT_OK like the success message but without releasing the camera.
	 * If the beep is still playing it waits 200 ms on the calling thread, so the stop below does
	 * not cut it off at once.
	 */
	public void handleDecode(String result) {
		playBeepSoundAndVibrate();

		Log.e("barcode result:", result);

		Intent resultIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt(RESULT_TYPE, RESULT_SUCCESS);
		bundle.putString(RESULT_STRING, result);
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);
		
		if (mediaPlayer != null) {
			try{
				if (mediaPlayer.isPlaying()){
					Thread.sleep(200);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}

			mediaPlayer.stop();
			
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		finish();
	}

	/**
	 * Returns null on any exception or an undecodable file. A sampleSize of 2 or more is used as
	 * given; below 2 the size is probed first. Example: 4000x3000 has 12,000,000 pixels, above
	 * 921600 (1280x720), is wider than tall, and so decodes with sample size 3.
	 */
	public static Bitmap createImageThumbnail(String file, int sampleSize) {
		Bitmap bitmap = null;
		
		try{
			if(sampleSize < 2){
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// First pass reads only outWidth and outHeight, without allocating pixels.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file, opts);
				
				if(opts.outHeight * opts.outWidth < 921600){
					bitmap = BitmapFactory.decodeFile(file);
				}
				else{
					if(opts.outWidth > opts.outHeight)
						opts.inSampleSize  = getFitInSampleSize(1280, 720, opts);
					else
						opts.inSampleSize  = getFitInSampleSize(720, 1280, opts);
					
					opts.inJustDecodeBounds = false;  //设置了此属性一定要记得将值设置为false
					bitmap = BitmapFactory.decodeFile(file, opts);
				}
			}
			else{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = sampleSize;
				opts.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(file, opts);
			}
		}
		catch (Exception e) {
		}

		return bitmap;
	}
	
	/**
	 * Returns -1 when the scanner finds no symbol and 0 otherwise, even when the text is empty.
	 * With several symbols the data of the last one in the set is kept; non-empty text beeps and
	 * is posted to mHandler as a success.
	 */
	private int scanningImage(ImageScanner scanner, Image mImage){
		
		int mResultCode = 0;
		String resultStr = null;
		int ret = 0;  //-1:没有读取到条码或二维码，否则为0

		mResultCode = scanner.scanImage(mImage);

		if (mResultCode == 0)
			ret = -1;
		else {
			SymbolSet syms = scanner.getResults();

			for (Symbol sym : syms) {
				resultStr = sym.getData();
			}

			if (!TextUtils.isEmpty(resultStr)) {
				playBeepSoundAndVibrate();

				Log.e("barcode result:", resultStr);
				Message m = mHandler.obtainMessage();
				m.what = PARSE_BARCODE_SUC;
				m.obj = resultStr;
				mHandler.sendMessage(m);
			}
		}

		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled or failed pick clears bScanPicture so a capture handler can be made again.
		if(resultCode != RESULT_OK){
			bScanPicture = false;
			return;
		}
		
		if(requestCode == SELECTPICTURE_REQUEST_CODE) {
			String photo_path = null;
			try{
				if (null == data)
					bScanPicture = false;
				else{
					ContentResolver resolver = getContentResolver();
					Uri originalUri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					// The path is read from the MediaStore DATA column; without a cursor, a row, the
					// column or a value, the scan is abandoned.
					Cursor cursor = resolver.query(originalUri, null, null, null, null);
					if(cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(proj[0]) >= 0)
						photo_path = cursor.getString(cursor.getColumnIndex(proj[0]));
					
					if(cursor != null)
						cursor.close();
					
					if (null == photo_path)
						bScanPicture = false;
					else {
						// The progress dialog cannot be cancelled by the user; mHandler closes it
						// when the outcome arrives.
						viewfinderView.drawViewfinder();
						
						mProgress = new ProgressDialog(this);
						mProgress.setMessage("正在扫描图片...");
						mProgress.setCancelable(false);
						mProgress.show();
						
						final String s = photo_path;
						final CaptureActivity activity = this;
						
						// Loading and scaling run off the main thread; an unreadable file reports
						// through onFail, which posts to mHandler.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Bitmap scanBitmap = createImageThumbnail(s, 1);
								
								if(scanBitmap == null)
									onFail();
								else{
									if(scanBitmap.getWidth() > scanBitmap.getHeight()){  //宽图
										// Scales down so the image fits inside 1920x1080, keeping
										// the aspect ratio. Example: 3840x2160 gives min(0.5, 0.5)
										// =0.5, so 1920x1080; 4000x1000 gives 0.48, so 1920x480.
										if(scanBitmap.getWidth() > 1920 || scanBitmap.getHeight() > 1080){
											double x = Math.min(1920.0/scanBitmap.getWidth(), 1080.0/scanBitmap.getHeight());
								            
								            Matrix matrix = new Matrix(); 
								            matrix.postScale((float) x, (float) x); 
								            scanBitmap = Bitmap.createBitmap(scanBitmap, 0, 0, scanBitmap.getWidth(), scanBitmap.getHeight(), matrix, true);
										}
									}
									else{  //长图
										// Tall or square images fit inside 1080x1920 the same way.
										// Example: 1500x4000 gives min(0.72, 0.48)=0.48, so
										// 720x1920.
										if(scanBitmap.getWidth() > 1080 || scanBitmap.getHeight() > 1920){
											double x = Math.min(1080.0/scanBitmap.getWidth(), 1920.0/scanBitmap.getHeight());
								            
								            Matrix matrix = new Matrix(); 
								            matrix.postScale((float) x, (float) x); 
								            scanBitmap = Bitmap.createBitmap(scanBitmap, 0, 0, scanBitmap.getWidth(), scanBitmap.getHeight(), matrix, true);
										}
									}
									
									DecodeHandler.ScanBarCode(scanBitmap, activity);   //开始扫描二维码
									// Recycled as soon as ScanBarCode returns, so it must be done
									// with the bitmap by then.
									scanBitmap.recycle();
								}
							}
						}).start();
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
				bScanPicture = false;
			}
		}
	}

	/**
	 * DecodeCallback methods that may run on the scan thread, so they only post a message and
	 * leave all work to mHandler.
	 */
	@Override
	public void onFail() {
		Message m = mHandler.obtainMessage();
		m.what = PARSE_BARCODE_FAIL;
		m.obj = null;
		mHandler.sendMessage(m);
	}

	@Override
	public void onSuccess(String text) {
		Message m = mHandler.obtainMessage();
		m.what = PARSE_BARCODE_SUC;
		m.obj = text;
		mHandler.sendMessage(m);
	}
}
