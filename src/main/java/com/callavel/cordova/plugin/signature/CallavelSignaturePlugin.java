/*
 * When JavaScript calls getSignature, this Cordova plugin shows a signature pad in a popup, placed
 * and sized from dp values that the caller supplies. pluginInitialize builds the popup once: it
 * inflates a layout that is looked up by name and wires three buttons to it. execute converts the
 * geometry and clamps it into fields, then on the UI thread stores the callback and shows the
 * popup. OK returns pixel bytes followed by the width and height. Every other way of closing
 * reaches the dismiss listener, which answers "cancelled". The window is dimmed while the popup is
 * showing.
 */
package com.callavel.cordova.plugin.signature;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallavelSignaturePlugin extends CordovaPlugin {

    /**
     * Assigned on the UI thread just before the popup shows, and read by the OK handler and the
     * dismiss listener; a new request replaces any earlier one.
     */
    private CallbackContext mCallbackContext;

    SignaturePad mSignaturePad;
    private PopupWindow mSignaturePopup;
    Button btn_cancel, btn_ok, btn_reset;

    /**
     * These hold pixels after execute has converted and clamped them; showSignaturePopup reads
     * them on the UI thread.
     */
    private int left;
    private int top;
    private int width;
    private int height;

    @Override
    public void pluginInitialize() {
        this.initSignaturePopup();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 11 dp at density 1.5 is 16.5,
     * which becomes 17.0 and gives 17. This rounding holds only for non-negative input, which
     * execute ensures.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Only "getSignature" returns true, and its result arrives later through the stored callback;
     * any other action returns false so Cordova treats it as unknown.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean handled = true;
        if (action.equals("getSignature")) {
            JSONObject options = args.getJSONObject(0);
            if (options != null) {
                try {
                    // getInt throws JSONException when a key is missing or is not a number; the
                    // catch below handles that.
                    left = options.getInt("x");
                    top = options.getInt("y");
                    width = options.getInt("w");
                    height = options.getInt("h");
                    // 负值改为0。
                    if (left < 0) {
                        left = 0;
                    }
                    if (top < 0) {
                        top = 0;
                    }
                    if (width < 0) {
                        width = 0;
                    }
                    if (height < 0) {
                        height = 0;
                    }

                    // 界面传过来的left、top、width、height都是dp的值，因此要转换成px显示。
                    left = dip2px(cordova.getActivity(), left);
                    top = dip2px(cordova.getActivity(), top);
                    width = dip2px(cordova.getActivity(), width);
                    height = dip2px(cordova.getActivity(), height);

                    // 签名界面必须在屏幕区域内部。上面已经保证left、top、width、height肯定不是负数了。
                    int maxWidth = cordova.getActivity().getResources().getDisplayMetrics().widthPixels;
                    // Clamping keeps the popup inside the screen. The earlier negative-to-zero
                    // step guarantees left and top are non-negative here; width becomes 0 if left
                    // alone already reaches maxWidth.
                    if (left + width >= maxWidth) {
                        // For example, a screen 1080 px wide with left 900 and width 300 gives
                        // 1200 >= 1080, so the width becomes 180.
                        width = Math.max(maxWidth - left, 0);
                    }
                    int maxHeight = cordova.getActivity().getResources().getDisplayMetrics().heightPixels;
                    if (top + height >= maxHeight) {
                        height = Math.max(maxHeight - top, 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing x, y, w or h key answers the error without showing the popup.
                    callbackContext.error(e.getMessage());
                    return handled;
                }
            }
            // The PopupWindow must be shown from the UI thread. The callback is stored inside the
            // runnable, so it is set on the same thread where the button and dismiss handlers read
            // it.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mCallbackContext = callbackContext;
                    showSignaturePopup();
                }
            });
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Every resource is resolved by name with getIdentifier in the host app's package. The layout,
     * the style, the ll_signaturepad container and the three button ids therefore must exist
     * there.
     */
    private void initSignaturePopup() {
        Activity activity = cordova.getActivity();
        // The pad is built in code with the application context and no attributes, then added to
        // the ll_signaturepad container.
        mSignaturePad = new SignaturePad(activity.getApplicationContext(), null);
        LayoutInflater layoutInflater = LayoutInflater.from(cordova.getActivity());
        ApplicationInfo appInfo = activity.getApplicationInfo();

        int layout_signature_pop_id = activity.getResources().getIdentifier("layout_signature_pop", "layout", appInfo.packageName);
        // 根据layout,
        // 构建PopupWindows需要的view
        View popupView = layoutInflater.inflate(layout_signature_pop_id, null);

        if (popupView != null) {
            // 构建PopupWindows
            mSignaturePopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
            // 需要设置下面这句，PopupWindows才能通过返回键关闭
            mSignaturePopup.setFocusable(true);
            // 点击Popupwindows区域外部也能关闭
            mSignaturePopup.setOutsideTouchable(true);

            // 设置弹出窗体的动画
            int stylePopupWindowAnimationid = activity.getResources().getIdentifier("PopupWindowAnimation", "style", appInfo.packageName);
            mSignaturePopup.setAnimationStyle(stylePopupWindowAnimationid);

            int ll_signaturepad_id = activity.getResources().getIdentifier("ll_signaturepad", "id", appInfo.packageName);
            LinearLayout mainView = (LinearLayout) popupView.findViewById(ll_signaturepad_id);
            mainView.addView(mSignaturePad);
        }

        int btn_cancel_id = activity.getResources().getIdentifier("btn_cancel", "id", appInfo.packageName);
        btn_cancel = (Button) popupView.findViewById(btn_cancel_id);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing fires the dismiss listener, which answers the pending request as
                // "cancelled".
                mSignaturePopup.dismiss();
            }
        });

        int btn_ok_id = activity.getResources().getIdentifier("btn_ok", "id", appInfo.packageName);
        btn_ok = (Button) popupView.findViewById(btn_ok_id);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wider bitmaps are scaled down to a width of 128 with the same ratio applied to
                // both axes: 512x256 gets a factor of 0.25 and becomes 128x64.
                Bitmap bmp = mSignaturePad.getSignatureBitmap();
                // 缩放图片
                if (bmp.getWidth() > 128) {
                    Matrix matrix = new Matrix();
                    float scalevalue = (float) (128.0 / bmp.getWidth());
                    matrix.postScale(scalevalue, scalevalue);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                if (bmp == null) {
                    mCallbackContext.success((String) null);
                } else {
                    // 像素数据（每像素4字节）之后追加2个int值，分别代表图片的宽和高
                    int bufferSize = bmp.getWidth() * bmp.getHeight() * 4 + 8;
                    ByteBuffer bitmapBuffer = ByteBuffer.allocate(bufferSize);
                    bmp.copyPixelsToBuffer(bitmapBuffer);
                    bitmapBuffer.putInt(bmp.getWidth());
                    bitmapBuffer.putInt(bmp.getHeight());
                    // Cordova delivers a byte[] result to JavaScript as an ArrayBuffer.
                    mCallbackContext.success(bitmapBuffer.array());
                }
                // Success is sent before dismiss, so the listener's isFinished check sees the
                // request as answered and sends no "cancelled".
                mSignaturePopup.dismiss();
            }
        });

        int btn_reset_id = activity.getResources().getIdentifier("btn_reset", "id", appInfo.packageName);
        btn_reset = (Button) popupView.findViewById(btn_reset_id);
        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the strokes are cleared; the popup stays open and the request stays
                // pending.
                mSignaturePad.clear();
            }
        });

        // Every way of closing, whether by cancel, OK, back key or outside touch, clears the pad
        // and restores full window brightness set by makeWindowDark; a request that OK did not
        // answer is answered as cancelled.
        mSignaturePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mSignaturePad.clear();
                makeWindowLight();
                if (mCallbackContext != null && !mCallbackContext.isFinished()) {
                    mCallbackContext.error("cancelled");
                }
            }
        });
    }

    /**
     * Setting alpha on the activity window dims everything beneath the popup. makeWindowLight,
     * called from the dismiss listener, restores 1.0.
     */
    public void makeWindowDark() {
        Window window = cordova.getActivity().getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.alpha = 0.5f; // 设置窗口的透明度，0.0全透明，1.0不透明。
        window.setAttributes(wl);
    }

    public void makeWindowLight() {
        Window window = cordova.getActivity().getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.alpha = 1.0f;
        window.setAttributes(wl);
    }

    /**
     * The result starts from the framework boolean config_showNavigationBar. The qemu.hw.mainkeys
     * system property, read through reflection, overrides it: "1" forces false and "0" forces
     * true. Any other value, or any reflection failure, leaves the config result.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;

        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    /**
     * The width and height are set on every call from the latest request, replacing the
     * MATCH_PARENT and WRAP_CONTENT given at construction. The popup is anchored to the web view
     * with Gravity.TOP and shifted down 100 px when a navigation bar is reported.
     */
    public void showSignaturePopup() {
        this.makeWindowDark();
        boolean hasNavigationBar = checkDeviceHasNavigationBar(cordova.getActivity());
        mSignaturePopup.setWidth(width);
        mSignaturePopup.setHeight(height);
        if (hasNavigationBar) {
            mSignaturePopup.showAtLocation(this.webView.getView(), Gravity.TOP, left, top + 100);
        } else {
            mSignaturePopup.showAtLocation(this.webView.getView(), Gravity.TOP, left, top);
        }
    }
}
