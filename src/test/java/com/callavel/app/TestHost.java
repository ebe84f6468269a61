package com.callavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import javax.imageio.ImageIO;

/** Starts the app in the Cordova host and reaches the plug-ins the host created. */
public class TestHost {
    /**
     * setup() runs create, start and resume, so the host is live before any test uses it.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();

    public CordovaWebView webView() throws Exception {
        // appView is not reachable from this class, so it is read by reflection; the name must
        // match CordovaActivity's field.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    @SuppressWarnings("unchecked")
    public <T extends CordovaPlugin> T plugin(String feature) throws Exception {
        T plugin = (T) webView().getPluginManager().getPlugin(feature);
        // Runs anything the plug-in posted to the main thread while it started.
        idle();
        return plugin;
    }

    public Results results() throws Exception {
        return new Results(webView());
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until a result arrives from another thread, at most 10 s. */
    public static void awaitResult(final Results results) throws InterruptedException {
        // Results can arrive from worker threads; idle afterwards runs whatever their arrival
        // posted.
        await(10000, () -> !results.list.isEmpty());
        idle();
    }

    /** Runs the main thread until a toast shows, at most 10 s; returns its text. */
    public static String awaitToast() throws InterruptedException {
        await(10000, () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main thread until done holds, at most millis, for work done on other threads. */
    public static void await(long millis, BooleanSupplier done) throws InterruptedException {
        // Polls in 10 ms steps, so 10,000 ms gives at most 1,000 rounds. On timeout it returns
        // quietly and the caller's asserts report the failure.
        for (long waited = 0; waited < millis && !done.getAsBoolean(); waited += 10) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Waits for an activity to be started for a result from another thread, at most 10 s. */
    public static IntentForResult awaitStartedActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // Each call consumes one started intent. Permission requests are recorded as started
            // activities too, so they are skipped.
            if (started != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                return started;
            }
            Thread.sleep(10);
            idle();
        }
        // Null after about 10 s with no screen started.
        return null;
    }

    /** A black on white QR code of text (no text: all white), with a white margin. */
    public static BitMatrix qrCode(String text, int size) throws Exception {
        // A fresh BitMatrix is all false, which means all white.
        return text == null ? new BitMatrix(size) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /** Writes qrCode(text, size) as a PNG file. */
    public static File qrPng(File file, String text) throws Exception {
        BitMatrix matrix = qrCode(text, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** A gallery pick whose DATA column gives path. */
    public static Intent pick(Activity activity, final String path) {
        Uri uri = Uri.parse("content://gallery.test/images/1");
        // The cursor returns path for any column and any row, so code reading the DATA column gets
        // the file path.
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String columnName) {
                return 0;
            }

            @Override
            public String getString(int columnIndex) {
                return path;
            }

            @Override
            public void close() {
            }
        });
        // Only the data Uri is set, and it matches the cursor registered above.
        return new Intent().setData(uri);
    }

    /** The callback handed to a plug-in: keeps the results it is sent, and is finished by them as the host's is. */
    public static class Results extends CallbackContext {
        public final List<PluginResult> list = new ArrayList<PluginResult>();

        Results(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            list.add(result);
            // The super call marks the context finished as the host's would; the list still
            // records every result that arrives.
            super.sendPluginResult(result);
        }

        public PluginResult last() {
            // Throws if no result has arrived yet.
            return list.get(list.size() - 1);
        }
    }
}
