/*
 * Drives the barcode scan flow end to end under Robolectric. Each test executes scan on the
 * BarcodeScanner plug-in, answers its permission request, builds the CaptureActivity it starts
 * from the captured intent, and then feeds that screen preview frames, gallery picks, light
 * readings or clicks. The result the screen sets is handed back to the host with hostAnswer and
 * read from the shared Results, which must then hold exactly one answer. setUp rebuilds the host,
 * sensor and Results for every test.
 */
package com.callavel.barcode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callavel.app.TestHost;
import com.callavel.cordova.plugin.barcodescanner.BarcodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.obsessive.zbar.R;

import java.io.File;
import java.time.Duration;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private TestHost host;
    private BarcodeScanner scanner;
    private TestHost.Results results;
    private Sensor light;
    private Intent startedIntent;

    @Before
    public void setUp() throws Exception {
        // Every MediaPlayer data source reports a 150 ms duration and no preparation delay, so a
        // player created during a test can be prepared instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(150, 0);
            }
        });
        host = new TestHost();
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // Registered on the host's sensor manager before any capture screen exists, so a light
        // sensor is present; the darkness test sends its readings to it.
        shadowOf((SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(light);
        scanner = host.plugin("BarcodeScanner");
        // A fresh Results per test, so hostAnswer's count of one counts only this test's answers.
        results = host.results();
    }

    /** Executes scan, answers its permission request, and returns the capture screen it opens. */
    private CaptureActivity scan(int grant) throws Exception {
        // The PROMPT_MESSAGE option comes back as the capture screen's status text, as the first
        // test checks.
        scanner.execute("scan", new JSONArray("[{\"PROMPT_MESSAGE\":\"Hold the code inside\"}]"), results);
        PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            // Granting in the application shadow makes later permission checks pass; delivering
            // the answer alone would not change them.
            shadowOf(host.activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant, grant, grant});
        if (grant != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // Polls, since the screen may be started off the main thread, and skips the permission
        // request intent; the intent is kept for hostAnswer.
        startedIntent = TestHost.awaitStartedActivity(host.activity).intent;
        // setup runs create, start and resume, so the screen's views exist when the test reads
        // them.
        return Robolectric.buildActivity(CaptureActivity.class, startedIntent).setup().get();
    }

    /** An NV21 preview frame of the camera's preview size, holding code in its middle. */
    private static byte[] frame(Camera camera, BitMatrix code) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds width * height luma bytes then half as many chroma bytes: 640 x 480 gives
        // 307,200 + 153,600 = 460,800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0xFF luma is white; the chroma bytes are never read, since ScanFrame decodes only the
        // first width * height bytes as gray.
        java.util.Arrays.fill(frame, (byte) 0xFF);
        int left = (size.width - code.getWidth()) / 2;
        // Centered because ScanFrame decodes only a centered square: a 200 x 200 code in 640 x 480
        // starts at left 220, top 140.
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** Hands the capture screen's result back to the host, as Android does once it finishes. */
    private JSONObject hostAnswer(CaptureActivity capture) throws Exception {
        // Result code and intent are read from the finished screen's shadow and delivered to the
        // host as the answer to startedIntent.
        shadowOf(host.activity).receiveResult(startedIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        TestHost.idle();
        assertEquals(1, results.list.size());
        assertEquals(PluginResult.Status.OK.ordinal(), results.last().getStatus());
        return new JSONObject(results.last().getMessage());
    }

    private static void awaitFinish(Activity activity) throws InterruptedException {
        // Polls up to 10 s, because the decode finishes on another thread and the finish arrives
        // through the main looper.
        TestHost.await(10000, activity::isFinishing);
    }

    @Test
    public void liveScanReadsAPreviewFrameAndAnswersTheHost() throws Exception {
        CaptureActivity capture = scan(PackageManager.PERMISSION_GRANTED);
        assertEquals("Hold the code inside", ((TextView) capture.findViewById(R.id.status_view)).getText().toString());

        // Starting the handler starts its decode thread and registers a one-shot callback for the
        // next preview frame.
        capture.startCaptureActivityHandler();
        Camera camera = capture.getCameraManager().getCamera();
        // An all-white 200 x 200 frame yields no code, so the handler asks for another frame
        // instead of finishing.
        shadowOf(camera).invokePreviewCallback(frame(camera, TestHost.qrCode(null, 200)));
        // Waits the full second, since the screen is expected to stay open.
        TestHost.await(1000, capture::isFinishing);
        assertFalse("a frame without a code goes on scanning", capture.isFinishing());

        // Reaches the callback registered again after the failed frame; its code ends the scan.
        shadowOf(camera).invokePreviewCallback(frame(camera, TestHost.qrCode("live-code", 200)));
        awaitFinish(capture);

        assertTrue(capture.isFinishing());
        // The found code is signalled with a 100 ms vibration.
        assertEquals(100, shadowOf((Vibrator) capture.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        JSONObject answer = hostAnswer(capture);
        assertEquals("live-code", answer.getString("text"));
        assertFalse(answer.getBoolean("cancelled"));
    }

    @Test
    public void liveScanReadsABarcodeLyingAcrossThePreviewFrame() throws Exception {
        CaptureActivity capture = scan(PackageManager.PERMISSION_GRANTED);
        capture.startCaptureActivityHandler();
        Camera camera = capture.getCameraManager().getCamera();
        // The 640 x 480 preview size fixes where frame places the code and how large the centered
        // crop can be.
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);

        // the portrait screen's level barcode: its bars lie along the landscape frame's width
        BitMatrix bars = new Code128Writer().encode("turned-128", BarcodeFormat.CODE_128, 300, 100);
        // BitMatrix takes width then height: a 100 wide, 300 tall matrix; set(y, x) swaps the
        // axes, turning the vertical bars into horizontal stripes.
        BitMatrix turned = new BitMatrix(100, 300);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 300; x++) {
                if (bars.get(x, y)) {
                    turned.set(y, x);
                }
            }
        }
        // The turned code sits at left 270, top 90 of the 640 x 480 frame.
        shadowOf(camera).invokePreviewCallback(frame(camera, turned));
        awaitFinish(capture);

        assertEquals("turned-128", hostAnswer(capture).getString("text"));
    }

    @Test
    public void scanDeniedAnswersError20() throws Exception {
        scan(PackageManager.PERMISSION_DENIED);
        assertEquals(1, results.list.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.last().getStatus());
        // A denial answers the host directly with error message 20, without hostAnswer.
        assertEquals("20", results.last().getMessage());
    }

    @Test
    public void backIsCancelled() throws Exception {
        CaptureActivity capture = scan(PackageManager.PERMISSION_GRANTED);
        capture.findViewById(R.id.button_back).performClick();

        assertTrue(capture.isFinishing());
        // Compared as a whole string, so the empty text and format and the key order are all
        // fixed.
        assertEquals("{\"text\":\"\",\"format\":\"\",\"cancelled\":true}", hostAnswer(capture).toString());
    }

    @Test
    public void flashlightButtonTogglesTheTorchAndItsIcon() throws Exception {
        CaptureActivity capture = scan(PackageManager.PERMISSION_GRANTED);
        ImageButton button = (ImageButton) capture.findViewById(R.id.btn_flashlight);
        Camera camera = capture.getCameraManager().getCamera();

        // The first click turns the torch on and shows the off icon, the action the next click
        // offers.
        button.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flashlight_off, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flashlight_on, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(instrumentedPackages = "com.callavel.barcode.activity") // its clock then follows SystemClock
    public void darknessTurnsTheTorchOnUnlessTheUserHas() throws Exception {
        CaptureActivity capture = scan(PackageManager.PERMISSION_GRANTED);
        Camera camera = capture.getCameraManager().getCamera();
        SensorManager sensors = (SensorManager) capture.getSystemService(Context.SENSOR_SERVICE);

        // Each reading is sent 4 s after the previous one on the clock the instrumented package
        // follows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        // A reading of 2 counts as dark and turns the torch on.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {2}).build());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {50}).build());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // Once the user has switched the torch on by hand, a bright reading leaves it on.
        capture.findViewById(R.id.btn_flashlight).performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {50}).build());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }

    @Test
    public void galleryPictureWithACodeEndsTheScreen() throws Exception {
        CaptureActivity capture = scan(PackageManager.PERMISSION_GRANTED);
        // The gallery button starts a picker for a result, taken next from the shadow.
        capture.findViewById(R.id.btn_gallery).performClick();
        IntentForResult picker = shadowOf(capture).getNextStartedActivityForResult();
        // A 300 x 300 PNG holding the code, written to the screen's cache directory.
        File png = TestHost.qrPng(new File(capture.getCacheDir(), "qr.png"), "gallery-code");
        // The pick's content URI resolves, through the fake cursor, to the PNG's path.
        shadowOf(capture).receiveResult(picker.intent, Activity.RESULT_OK, TestHost.pick(capture, png.getPath()));
        awaitFinish(capture);

        assertTrue(capture.isFinishing());
        assertEquals("gallery-code", hostAnswer(capture).getString("text"));
    }

    @Test
    public void galleryPictureWithoutCodeShowsNotFoundAndScanningGoesOn() throws Exception {
        CaptureActivity capture = scan(PackageManager.PERMISSION_GRANTED);
        capture.findViewById(R.id.btn_gallery).performClick();
        IntentForResult picker = shadowOf(capture).getNextStartedActivityForResult();
        // A null text gives an all-white picture, so no code can be found.
        File png = TestHost.qrPng(new File(capture.getCacheDir(), "blank.png"), null);
        shadowOf(capture).receiveResult(picker.intent, Activity.RESULT_OK, TestHost.pick(capture, png.getPath()));

        // The not-found toast is the only sign of failure; the screen stays open with its handler.
        assertEquals("未发现二维码/条码！", TestHost.awaitToast());
        assertFalse(capture.isFinishing());
        assertNotNull(capture.getHandler());
    }

    @Test
    public void galleryPickWithoutCursorGoesOnScanning() throws Exception {
        CaptureActivity capture = scan(PackageManager.PERMISSION_GRANTED);
        capture.findViewById(R.id.btn_gallery).performClick();
        IntentForResult picker = shadowOf(capture).getNextStartedActivityForResult();
        // No cursor is registered for this URI, so the pick yields no path.
        shadowOf(capture).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/2")));

        // the preview, shown again, starts live scanning
        capture.startCaptureActivityHandler();
        // The screen survives the unreadable pick and scans live again.
        assertNotNull(capture.getHandler());
        assertFalse(capture.isFinishing());
    }
}
