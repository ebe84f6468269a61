/*
 * Bridges four JavaScript actions to Android barcode decoding: a live camera scan through
 * CaptureActivity, picking a gallery image, taking a photo, and decoding a capture of the current
 * screen. execute stores the callback context, action and args, and first asks for any missing
 * runtime permissions; onRequestPermissionResult then resumes the stored action. Activity results
 * return to onActivityResult, which tells them apart by request code. Camera scans are answered
 * there directly, while photo and gallery results become a file path for handleImage, which
 * shrinks the bitmap and passes it to DecodeHandler.ScanBarCode on a new thread. The decoder
 * answers through onSuccess or onFail, which reply to JavaScript and post to mHandler to close the
 * progress dialog.
 */
package com.callavel.cordova.plugin.barcodescanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.callavel.barcode.activity.CaptureActivity;
import com.callavel.barcode.decode.DecodeCallback;
import com.callavel.barcode.decode.DecodeHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScanner extends CordovaPlugin implements DecodeCallback{

    // The host's activity (an androidx FragmentActivity) takes only request codes of 16 bits.
    public static final int REQUEST_CODE = 0xc0de;
    public static final String TAG = "BarcodeScanner";
    private static final String SCAN = "scan";
    private static final String SCANIMAGE = "scanImage";
    private static final String SCANSCREEN = "scanScreen";
    private static final String SCANTAKEPHOTO = "scanTakephoto";
    /**
     * Request codes 1000, 5 and 0xc0de are distinct so that onActivityResult can tell gallery
     * picks, photo captures and camera scans apart.
     */
    private static final int SCANIMAGE_REQUEST_CODE = 1000;
    private static final String LOG_TAG = "BarcodeScanner";
    private static final String CANCELLED = "cancelled";
    private static final String FORMAT = "format";
    private static final String TEXT = "text";
    /**
     * Reset to null before each capture and then set to the output URI. onActivityResult reports a
     * cancel while it is still null.
     */
    private Uri fileUri;
    private static final int TAKEPHOTO_REQUEST_CODE = 5;


    /**
     * Replaced on every execute call. Every later answer goes to the most recent context,
     * including answers from decode threads and activity results, so a new call takes over from
     * one still pending.
     */
    private CallbackContext callbackContext;
    /**
     * mArg and mAction are kept so that onRequestPermissionResult can rerun scan or scanImage with
     * the same arguments after the user grants the permissions.
     */
    private JSONArray mArg;
    private String mAction;
    /**
     * Shown by scanScreen and handleImage while decoding runs; mHandler dismisses it and clears
     * the field.
     */
    private ProgressDialog mProgress = null;

  private static final int REQUEST_CODE_ASK_PERMISSIONS = 10000;
  /**
   * Set by handleListPermissions and handlePermissions, and called back by
   * onRequestPermissionResult with the answer to their REQUEST_CODE_ASK_PERMISSIONS request.
   */
  private Callback mCallback;



    /**
     * Uses the no-argument Handler constructor, so it binds to the looper of the thread that
     * builds the plugin. onSuccess and onFail run on decode threads and post here, so the dialog
     * and the toast are handled on that looper's thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }
            // onSuccess posts 0 and onFail posts -1, so only a failed decode shows the short toast
            // as well as closing the dialog.
            if (msg.what != 0) {
                Toast.makeText(cordova.getActivity(), "\u672a\u53d1\u73b0\u4e8c\u7ef4\u7801/\u6761\u7801\uff01", Toast.LENGTH_SHORT).show();
            }
        }

    };


    /**
     * Implemented inline by handleTakePhoto. Both methods receive the whole array of permissions
     * that was requested, not only the denied ones.
     */
    public interface Callback {
    // 获取权限成功时的回调
    void onPermissionGranted(String[] permissions);
    // 获取权限失败时的回调
    void onPermissionDenied(String[] permissions);
  }
  /**
   * This callback fires for requests made through cordova.requestPermissions: those of the scan
   * and scanImage actions, and the REQUEST_CODE_ASK_PERMISSIONS request of scanTakephoto, whose
   * answer goes to mCallback.
   */
  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions,  int[] grantResults) throws JSONException {
    // 当发生权限申请时，可根据 grantResults 数组中所记录的授权结果，进行业务处理。
    for (int r : grantResults) {
      // One denied permission fails the whole request with error code 20, and the pending action
      // is dropped; for scanTakephoto, mCallback is told and answers it.
      if (r == PackageManager.PERMISSION_DENIED) {
        // user rejected current permission
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
          // mCallback has been set by handleListPermissions or handlePermissions before any
          // request with this code is made, so it is not null here.
          mCallback.onPermissionDenied(permissions);
          return;
        }
        // JavaScript receives the bare number 20 as the error, not a JSON object.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, 20));
        return;
      }
    }
    // user accepted all permissions
    if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
      mCallback.onPermissionGranted(permissions);
    } else if (mAction.equals(SCAN)) {
      scan(mArg);
    } else if (mAction.equals(SCANIMAGE)) {
      scanImage(mArg);
    }
  }

    /***
     * 获得当前屏幕截图
     *
     * @return
     */
    private Bitmap getCurrentScreenImage() {
        // Captures the decor root view through its drawing cache. The cache is owned by the view, so
        // a copy of it is returned, which the caller may recycle.
        Window mWindow = this.cordova.getActivity().getWindow();
        View view = mWindow.getDecorView().getRootView();
        // The old cache is destroyed first so that buildDrawingCache redraws what is on screen now
        // instead of returning an earlier image.
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        return view.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        mAction = action;
        mArg = args;
        // scan needs storage and camera access; scanImage needs storage only. Before Android M
        // (API 23), permissions are granted at install time, so the check is skipped.
        if (action.equals(SCAN)) {

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsArray = new ArrayList<String>();
            if (!cordova.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
              permissionsArray.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!cordova.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              permissionsArray.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!cordova.hasPermission(android.Manifest.permission.CAMERA)) {
              permissionsArray.add(android.Manifest.permission.CAMERA);
            }
            // Missing permissions are requested with code 0, and execute returns true at once. The
            // result stays pending until onRequestPermissionResult reruns the action or reports
            // error 20.
            if (permissionsArray.size() > 0) {
              String[] permissions = permissionsArray.toArray(new String[permissionsArray.size()]);
              cordova.requestPermissions(this, 0, permissions);
              return true;
            }
          }
          scan(args);

        } else if (action.equals(SCANIMAGE)) {


          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsArray = new ArrayList<String>();
            if (!cordova.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
              permissionsArray.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!cordova.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              permissionsArray.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (permissionsArray.size() > 0) {
              String[] permissions = permissionsArray.toArray(new String[permissionsArray.size()]);
              cordova.requestPermissions(this, 0, permissions);
              return true;
            }
          }
          scanImage(args);

        }else if (action.equals(SCANSCREEN)) {

            // scanScreen needs no permission: it reads only this activity's own window.
            scanScreen(args);

        } else if (action.equals(SCANTAKEPHOTO)) {

            // Ignores args and asks for its permissions with its own request code, answered to
            // mCallback.
            handleTakePhoto(this.cordova.getActivity());

        } else {
            // Returning false tells Cordova the action is unknown, and Cordova reports that to the
            // caller.
            return false;
        }

        return true;
    }

    /**
     * Single-permission form of handleListPermissions. It uses the same request code and replaces
     * any callback that is still waiting.
     */
    @SuppressLint("NewApi") private void handlePermissions(String permission, Callback callback) {
        mCallback = callback;
        cordova.requestPermissions(this, REQUEST_CODE_ASK_PERMISSIONS, new String[]{permission});
    }

  /**
     * 处理请求权限回调
   * @param permission
     * @param callback
     */
    @SuppressLint("NewApi") private void handleListPermissions(String[] permission, Callback callback) {
        // Replaces any earlier mCallback, so only the latest requester hears the answer to a
        // REQUEST_CODE_ASK_PERMISSIONS request.
        mCallback = callback;
        cordova.requestPermissions(this, REQUEST_CODE_ASK_PERMISSIONS, permission);
    }

    /**
     * 生成图片存放地址
     *
     * @return 文件
     */
    private File getOutputMediaFile() {
        // Every capture goes to the same fixed file name.
        File mediaFile = new File(getTempDirectoryPath()
                + File.separator +
                "IMG_barcode.jpg");
        // Deleting the old file means a camera that saves nothing leaves no file behind.
        // handleImage then reports a cancel instead of decoding a photo from an earlier scan.
        if (mediaFile.exists()) {
            mediaFile.delete();
        }
        return mediaFile;
    }

    private Uri getOutputMediaFileUri() {
        Uri uri;

        // From Android N (API 24), a file URI cannot be handed to the camera app, so a
        // FileProvider content URI with authority "<package>.fileprovider" is used. getUriForFile
        // throws if no provider with that authority covers the folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String pkName = cordova.getContext().getPackageName();
            uri = FileProvider.getUriForFile(cordova.getContext(), pkName + ".fileprovider", getOutputMediaFile());
        } else {
            uri = Uri.fromFile(getOutputMediaFile());
        }
        return uri;
    }

    /**
     * With external storage mounted, this is the app folder Android/data/<package>/cache under
     * external storage; otherwise it is the internal cache. Both getOutputMediaFile and
     * onActivityResult call it, so the photo is found only if the storage state is the same at
     * both times.
     */
    private String getTempDirectoryPath() {
		File cache = null;

		// SD Card Mounted
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
					"/Android/data/" + cordova.getContext().getPackageName() + "/cache/");
		}
		// Use internal storage
		else {
			cache = cordova.getContext().getCacheDir();
		}

		// Create the cache directory if it doesn't exist
		cache.mkdirs();
		return cache.getAbsolutePath();
	}

    /**
     * 调起拍照
     *
     * @param activity
     */
    public void handleTakePhoto(Activity activity) {
      // Camera, read and write access are all checked. If any is missing, the capture is started
      // from the permission callback instead of directly; otherwise the two paths build the same
      // intent.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        int hasCameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int hasReadPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasWritePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ArrayList<String> permissionsArray = new ArrayList<>();
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
          permissionsArray.add(Manifest.permission.CAMERA);
        }

        if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
          permissionsArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
          permissionsArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionsArray.size() > 0) {
          Callback callback = new Callback() {
            @Override public void onPermissionGranted(String[] permissions) {
              Log.d("callTakePicture", "onPermissionGranted() called with: permissions = [" + permissions + "]");
              fileUri = null;
              Intent intent = new Intent(
                      MediaStore.ACTION_IMAGE_CAPTURE);// 打开相机
              fileUri = getOutputMediaFileUri();
              // With EXTRA_OUTPUT, the camera writes the full-size image to this URI instead of
              // returning a thumbnail. For that reason, onActivityResult reads the file rather
              // than the result intent.
              intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
              cordova.startActivityForResult(BarcodeScanner.this, intent, TAKEPHOTO_REQUEST_CODE);
            }

            @Override public void onPermissionDenied(String[] permissions) {
              Log.d("callTakePicture", "onPermissionDenied() called with: permissions = [" + permissions + "]");
              // This is the same error code 20 used by onRequestPermissionResult for scan and
              // scanImage.
              callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, 20));
            }
          };
          handleListPermissions(permissionsArray.toArray(new String[permissionsArray.size()]), callback);
          return;
        }
      }

      fileUri = null;
      Intent intent = new Intent(
              MediaStore.ACTION_IMAGE_CAPTURE);// 打开相机
      fileUri = getOutputMediaFileUri();
      intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
      cordova.startActivityForResult(this, intent, TAKEPHOTO_REQUEST_CODE);
    }

  /**
   * args are ignored. The picker returns to onActivityResult with SCANIMAGE_REQUEST_CODE, and the
   * chosen image's URI is in the result intent's data.
   */
  public void scanImage(final JSONArray args) {
    final BarcodeScanner scanner = this;
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        cordova.startActivityForResult(scanner, intent, SCANIMAGE_REQUEST_CODE);
      }
    });
  }

    public void scanScreen(final JSONArray args) {
        // The dialog is shown on the calling thread before any work starts. It can only be closed
        // through mHandler, once onSuccess or onFail runs.
        mProgress = new ProgressDialog(cordova.getActivity());
        mProgress.setMessage("\u6b63\u5728\u8bc6\u522b\u4e8c\u7ef4\u7801/\u6761\u7801...");
        mProgress.setCancelable(false);
        mProgress.show();
        final BarcodeScanner scanner = this;
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // The pooled task only starts a second thread, which captures the screen and runs
                // the decoder. The decoder's result comes back through onSuccess or onFail, not
                // through this method.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap scanBitmap = getCurrentScreenImage();
                        //开启子线程识别图片中的二维码
                        DecodeHandler.ScanBarCode(scanBitmap, scanner);
                        // Recycling the copy of the drawing cache here depends on ScanBarCode
                        // having finished with it before it returns.
                        scanBitmap.recycle();
                    }
                }).start();
            }
        });
    }

    public void scan(final JSONArray args) {
        final BarcodeScanner scanner = this;
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Intent intentScan = new Intent(cordova.getActivity().getBaseContext(), CaptureActivity.class);
                // Each element of args should be a JSON object whose Integer and String values
                // become intent extras under the same keys. Example: [{"a":1,"b":"x"}] gives extra
                // a=1 (int) and extra b="x". Booleans, doubles and nested values are skipped, and
                // elements that are not objects are logged and skipped.
                if (args.length() > 0) {
                    for (int i = 0; i < args.length(); i++) {
                        JSONObject obj = null;
                        try {
                            obj = args.getJSONObject(i);
                        } catch (JSONException e) {
                            Log.i("CordovaLog", e.getLocalizedMessage());
                            continue;
                        }
                        JSONArray names = obj.names();
                        for (int j = 0; j < names.length(); j++) {
                            try {
                                String key = names.getString(j);
                                Object value = obj.get(key);
                                if (value instanceof Integer) {
                                    intentScan.putExtra(key, (Integer) value);
                                } else if (value instanceof String) {
                                    intentScan.putExtra(key, (String) value);
                                }
                            } catch (JSONException e) {
                                Log.i("CordovaLog", e.getLocalizedMessage());
                            }
                        }
                    }
                }
                // Limits the intent to this app's own package, so only its own CaptureActivity can
                // be started.
                intentScan.setPackage(cordova.getActivity().getApplicationContext().getPackageName());
                cordova.startActivityForResult(scanner, intentScan, REQUEST_CODE);
            }
        });
    }

    /**
     * Any exception from building or checking the File counts as missing. Example: a null path
     * throws in new File(null), and the method returns false.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private void handleImage(final String photopath) {
        // A missing file, for example after the camera was closed without saving, is sent as an
        // error with cancelled true rather than false.
        if (!fileIsExists(photopath)) {
            try {
                JSONObject obj = new JSONObject();
                obj.put(CANCELLED, true);
                callbackContext.error(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mProgress = new ProgressDialog(cordova.getActivity());
            mProgress.setMessage("\u6b63\u5728\u626b\u63cf\u56fe\u7247...");
            mProgress.setCancelable(false);
            mProgress.show();
            final BarcodeScanner scanner = this;


            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A null bitmap means the image could not be loaded. It is reported with
                    // cancelled false, the same result a failed decode gives.
                    Bitmap scanBitmap = CaptureActivity.createImageThumbnail(photopath, 1);
                    if (scanBitmap == null) {

                        try {
                            JSONObject obj = new JSONObject();
                            obj.put(TEXT, "");
                            obj.put(FORMAT, "");
                            obj.put(CANCELLED, false);
                            callbackContext.error(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        /*缩略大图片大小*/
                        // MAX 1920 * 1080
                        if (scanBitmap.getWidth() > scanBitmap.getHeight()) {
                            if (scanBitmap.getWidth() > 1920 || scanBitmap.getHeight() > 1080) {
                                double s1 = 1920.0 / scanBitmap.getWidth();
                                double s2 = 1080.0 / scanBitmap.getHeight();
                                double scale = Math.min(s1, s2);
                                Matrix matrix = new Matrix();
                                matrix.postScale((float) scale, (float) scale);
                                // createBitmap returns a new bitmap. The reassignment means the
                                // scaled copy is what gets decoded and then recycled.
                                scanBitmap = Bitmap.createBitmap(scanBitmap, 0, 0, scanBitmap.getWidth(), scanBitmap.getHeight(), matrix, true);
                            }
                        } else {
                            if (scanBitmap.getWidth() > 1080 || scanBitmap.getHeight() > 1920) {
                                double s1 = 1080.0 / scanBitmap.getWidth();
                                double s2 = 1920.0 / scanBitmap.getHeight();
                                double scale = Math.min(s1, s2);
                                Matrix matrix = new Matrix();
                                matrix.postScale((float) scale, (float) scale);
                                scanBitmap = Bitmap.createBitmap(scanBitmap, 0, 0, scanBitmap.getWidth(), scanBitmap.getHeight(), matrix, true);
                            }
                        }
                        //开启子线程识别图片中的二维码
                        DecodeHandler.ScanBarCode(scanBitmap, scanner);
                        // Like scanScreen, this relies on ScanBarCode having finished with the
                        // bitmap when it returns.
                        scanBitmap.recycle();
                    }
                }
            }).start();
        }
    }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Camera scans are answered here, in the onActivityResult call, and not through onSuccess. A
    // cancel is reported as success with cancelled true rather than as an error.
    if (requestCode == REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        JSONObject obj = new JSONObject();
        try {
          Bundle bundle = intent.getExtras();
          if (bundle == null) {
            return;
          }
          // Any result type other than RESULT_SUCCESS still calls success, but with an empty object.
          if (bundle.getInt(CaptureActivity.RESULT_TYPE) == CaptureActivity.RESULT_SUCCESS) {
            String text = bundle.getString(CaptureActivity.RESULT_STRING);
            obj.put(TEXT, text);
            // When the extra is absent, getStringExtra returns null, and org.json's put removes
            // the key, so the object then has no format entry.
            obj.put(FORMAT, intent.getStringExtra("SCAN_RESULT_FORMAT"));
            obj.put(CANCELLED, false);
          }
        } catch (JSONException e) {
          Log.d(LOG_TAG, "This should never happen");
        }
        callbackContext.success(obj);
      } else if (resultCode == Activity.RESULT_CANCELED) {
        JSONObject obj = new JSONObject();
        try {
          obj.put(TEXT, "");
          obj.put(FORMAT, "");
          obj.put(CANCELLED, true);
        } catch (JSONException e) {
          Log.d(LOG_TAG, "This should never happen");
        }
        callbackContext.success(obj);
      }
    } else if (requestCode == TAKEPHOTO_REQUEST_CODE) {

      // fileUri is still null only if building the output URI failed before the capture started.
      if (fileUri == null) {
        JSONObject obj = new JSONObject();
        try {
          obj.put(TEXT, "");
          obj.put(FORMAT, "");
          obj.put(CANCELLED, true);
        } catch (JSONException e) {
          Log.d(LOG_TAG, "This should never happen");
        }
        callbackContext.success(obj);
      } else {
        // getPath of a FileProvider URI is its path inside the provider, not a filesystem path, so
        // the file is found by its name in the folder getOutputMediaFile wrote it to.
        handleImage(new File(getTempDirectoryPath(), fileUri.getLastPathSegment()).getPath());
      }

    } else if (requestCode == SCANIMAGE_REQUEST_CODE) {

      // A null intent means the picker was closed without a choice; this is reported as a success
      // with cancelled true.
      if (intent == null) {
        JSONObject obj = new JSONObject();
        try {
          obj.put(TEXT, "");
          obj.put(FORMAT, "");
          obj.put(CANCELLED, true);
        } catch (JSONException e) {
          Log.d(LOG_TAG, "This should never happen");
        }
        callbackContext.success(obj);
      } else {


        String photo_path;
        // The query can return null for some providers. The DATA column can also be missing, and
        // then the index is -1; either way there is no path.
        Cursor cursor = cordova.getActivity().getContentResolver().query(intent.getData(), null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {

          int column_index = cursor
                  .getColumnIndex(MediaStore.Images.Media.DATA);
          photo_path = column_index < 0 ? null : cursor.getString(column_index);
        } else {
          photo_path = null;
        }

        // The cursor is closed only after the path string has been read out of it.
        if (cursor != null) {
          cursor.close();
        }

        if (photo_path == null) {
          JSONObject obj = new JSONObject();
          try {
            obj.put(TEXT, "");
            obj.put(FORMAT, "");
            obj.put(CANCELLED, true);
          } catch (JSONException e) {
            Log.d(LOG_TAG, "This should never happen");
          }
          callbackContext.success(obj);
        } else {

          // handleImage checks that the path exists before it decodes, so a stale or unreachable
          // DATA path is reported as a cancel.
          handleImage(photo_path);
        }
      }
    }
  }

    /**
     * Called by DecodeHandler on the decode thread. Cancelled false separates "no code found" from
     * a user cancel. Message -1 closes the dialog and shows the toast on mHandler's thread.
     */
    @Override
    public void onFail() {
        try {
            JSONObject obj = new JSONObject();
            obj.put(TEXT, "");
            obj.put(FORMAT, "");
            obj.put(CANCELLED, false);
            callbackContext.error(obj);

            Message m = mHandler.obtainMessage();
            m.what = -1;
            m.obj = null;
            mHandler.sendMessage(m);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The format is left empty because the decoder passes back only the text. Message 0 closes the
     * dialog without a toast.
     */
    @Override
    public void onSuccess(String text) {
        Log.e("barcode result:", text);
        try {
            JSONObject obj = new JSONObject();
            obj.put(TEXT, text);
            obj.put(FORMAT, "");
            obj.put(CANCELLED, false);
            callbackContext.success(obj);

            Message m = mHandler.obtainMessage();
            m.what = 0;
            m.obj = null;
            mHandler.sendMessage(m);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
