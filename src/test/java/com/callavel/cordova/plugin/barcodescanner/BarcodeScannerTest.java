/*
 * Robolectric tests for the barcode scanner plug-in's scanImage, scanScreen and scanTakephoto
 * actions, driven through a TestHost that builds the activity, the plug-in and a result collector.
 * Each test calls execute and then plays the Android side by hand. It grants or denies
 * permissions, answers the started picker or camera intent, and writes QR images for the plug-in
 * to decode. Answers are read back from the collector, which must hold exactly one result per
 * checked call, so tests that make several calls clear it in between. Scan answers are JSON
 * objects with text, format and cancelled keys.
 */
package com.callavel.cordova.plugin.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callavel.app.TestHost;
import com.google.zxing.common.BitMatrix;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    /**
     * The two storage permissions scanImage needs; granting both up front lets it go straight to
     * the picker, and scanImageAsksForStorageFirst expects a request of exactly two.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private TestHost host;
    private BarcodeScanner scanner;
    /**
     * Collects every PluginResult sent to the callback; answer reads the last one.
     */
    private TestHost.Results results;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        scanner = host.plugin("BarcodeScanner");
        results = host.results();
    }

    /** Runs scanImage with storage granted and answers the picker with data. */
    private void scanImage(Intent data) throws Exception {
        // Granted before execute, so no permission request is made and the picker starts at once.
        shadowOf(host.activity.getApplication()).grantPermissions(STORAGE);
        scanner.execute("scanImage", new JSONArray(), results);
        // Waits until the plug-in starts an activity for result; ACTION_PICK confirms it is the
        // gallery picker.
        IntentForResult picker = TestHost.awaitStartedActivity(host.activity);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // data may be null or carry no usable path; the reply comes back asynchronously, hence
        // awaitResult.
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
        TestHost.awaitResult(results);
    }

    /**
     * Asserts exactly one result with the given status, comparing ordinals because getStatus gives
     * an int, then parses the message as the JSON answer.
     */
    private JSONObject answer(PluginResult.Status status) throws Exception {
        assertEquals(1, results.list.size());
        assertEquals(status.ordinal(), results.last().getStatus());
        return new JSONObject(results.last().getMessage());
    }

    @Test
    public void scanImageReadsTheCodeOfThePickedPicture() throws Exception {
        File png = TestHost.qrPng(new File(host.activity.getCacheDir(), "qr.png"), "picked-code");
        scanImage(TestHost.pick(host.activity, png.getPath()));

        JSONObject answer = answer(PluginResult.Status.OK);
        assertEquals("picked-code", answer.getString("text"));
        // A decoded picture answers its text with an empty format.
        assertEquals("", answer.getString("format"));
        assertFalse(answer.getBoolean("cancelled"));
    }

    @Test
    public void scanImageOfAPictureWithoutCodeAnswersErrorAndShowsNotFound() throws Exception {
        // null content gives an image with no code in it.
        File png = TestHost.qrPng(new File(host.activity.getCacheDir(), "blank.png"), null);
        scanImage(TestHost.pick(host.activity, png.getPath()));

        // The error answer keeps the same JSON shape, with empty text and cancelled false, and a
        // not-found toast is shown as well.
        assertEquals("{\"text\":\"\",\"format\":\"\",\"cancelled\":false}", answer(PluginResult.Status.ERROR).toString());
        assertEquals("未发现二维码/条码！", TestHost.awaitToast());
    }

    @Test
    public void scanImageWithoutPathOrPickIsCancelled() throws Exception {
        // All four cases below expect this same OK answer: a pick without a path, no intent at
        // all, a content URI with no cursor, and a cursor whose row lacks the path column.
        String cancelled = "{\"text\":\"\",\"format\":\"\",\"cancelled\":true}";
        scanImage(TestHost.pick(host.activity, null));
        assertEquals(cancelled, answer(PluginResult.Status.OK).toString());

        // Cleared between cases because answer asserts exactly one result.
        results.list.clear();
        scanImage(null);
        assertEquals(cancelled, answer(PluginResult.Status.OK).toString());

        // a provider that answers no cursor, or a row without the path column
        results.list.clear();
        // No cursor is registered for this URI, so the query finds none.
        scanImage(new Intent().setData(Uri.parse("content://gallery.test/images/2")));
        assertEquals(cancelled, answer(PluginResult.Status.OK).toString());

        results.list.clear();
        Uri uri = Uri.parse("content://gallery.test/images/3");
        // moveToFirst reports a row but getColumnIndex answers -1 for every column, so the path
        // column is absent; close does nothing so the plug-in can close the cursor.
        shadowOf(host.activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String columnName) {
                return -1;
            }

            @Override
            public void close() {
            }
        });
        scanImage(new Intent().setData(uri));
        assertEquals(cancelled, answer(PluginResult.Status.OK).toString());
    }

    @Test
    public void scanImageAsksForStorageFirst() throws Exception {
        // Storage is not granted here, so execute must request permissions instead of starting the
        // picker.
        scanner.execute("scanImage", new JSONArray(), results);
        PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);

        shadowOf(host.activity.getApplication()).grantPermissions(STORAGE);
        // Delivers the grant under the request's own code; only after this is ACTION_PICK started.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, TestHost.awaitStartedActivity(host.activity).intent.getAction());
    }

    /**
     * NATIVE graphics mode really renders the bitmap, so the window holds pixels that scanScreen
     * can read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanScreenReadsACodeShownInTheWindow() throws Exception {
        BitMatrix matrix = TestHost.qrCode("on-screen", 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // One pixel per matrix module: set bits opaque black, clear bits opaque white.
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ImageView view = new ImageView(host.activity);
        view.setImageBitmap(bitmap);
        // Sized at 300 by 300 px so the bitmap shows unscaled; idle lets layout and drawing finish
        // before the scan.
        host.activity.addContentView(view, new FrameLayout.LayoutParams(300, 300));
        TestHost.idle();

        scanner.execute("scanScreen", new JSONArray(), results);
        TestHost.awaitResult(results);

        assertEquals("on-screen", answer(PluginResult.Status.OK).getString("text"));
    }

    @Test
    public void scanTakephotoAsksForPermissionsThenReadsThePhoto() throws Exception {
        scanner.execute("scanTakephoto", new JSONArray(), results);
        PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // scanTakephoto asks for three permissions at once, one more than scanImage.
        assertEquals(3, request.requestedPermissions.length);

        shadowOf(host.activity.getApplication()).grantPermissions(request.requestedPermissions);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        IntentForResult camera = TestHost.awaitStartedActivity(host.activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo target is passed as a content URI, not a file URI.
        assertEquals("content", ((android.net.Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());

        // the camera writes its photo where EXTRA_OUTPUT points: the app's cache folder
        TestHost.qrPng(new File(host.activity.getCacheDir(), "IMG_barcode.jpg"), "photo-code");
        // null data: the code is read from the file the test wrote, not from the returned intent.
        shadowOf(host.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        TestHost.awaitResult(results);

        JSONObject answer = answer(PluginResult.Status.OK);
        assertEquals("photo-code", answer.getString("text"));
        assertFalse(answer.getBoolean("cancelled"));
    }

    @Test
    public void scanTakephotoDeniedTakesNoPhotoAndAnswersError20() throws Exception {
        scanner.execute("scanTakephoto", new JSONArray(), results);
        PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // Only the first of the three permissions is denied, which is enough to stop the camera.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestHost.idle();

        // Robolectric records the permission request as a started activity; it must be the only
        // one, so no camera intent followed.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        assertEquals(1, results.list.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.last().getStatus());
        // The denial gives one ERROR whose message is the string 20.
        assertEquals("20", results.last().getMessage());
    }
}
