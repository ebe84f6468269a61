/*
 * Robolectric tests for the signature plug-in's getSignature action on a 320 by 480 dp xhdpi
 * screen, where one dp is two pixels. Each test opens the pad in a popup using position and size
 * options. It then signs by dispatching touch events to the pad and presses the OK, reset or
 * cancel button. The popup is read once in setUp from the private mSignaturePopup field, so the
 * tests expect that same PopupWindow to be shown. While it shows, the activity window is dimmed to
 * alpha 0.5 and set back to 1.0 when it closes.
 */
package com.callavel.cordova.plugin.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import com.callavel.app.TestHost;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallavelSignaturePluginTest {
    private TestHost host;
    private CallavelSignaturePlugin plugin;
    private TestHost.Results results;
    private PopupWindow popup;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        plugin = host.plugin("CallavelSignaturePlugin");
        results = host.results();
        Field field = CallavelSignaturePlugin.class.getDeclaredField("mSignaturePopup");
        field.setAccessible(true);
        popup = (PopupWindow) field.get(plugin);
    }

    private void show(String options) throws Exception {
        // Options go in as the first element of the argument array; idle runs the posted UI work
        // so the popup is showing before any assertion.
        assertTrue(plugin.execute("getSignature", new JSONArray("[" + options + "]"), results));
        TestHost.idle();
    }

    private float windowAlpha() {
        return host.activity.getWindow().getAttributes().alpha;
    }

    /** A stroke across the pad. */
    private void sign() {
        long time = SystemClock.uptimeMillis();
        float[][] points = {{40, 40}, {120, 90}, {200, 60}, {300, 120}};
        for (int i = 0; i < points.length; i++) {
            // First point ACTION_DOWN, last ACTION_UP, MOVE between; all share one down time and
            // are 20 ms apart, so the pad sees one continuous stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            plugin.mSignaturePad.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, points[i][0], points[i][1], 0));
        }
        TestHost.idle();
    }

    @Test
    public void okAnswersTheSignaturePixelsAndSize() throws Exception {
        show("{\"x\":10,\"y\":20,\"w\":400,\"h\":150}");

        assertTrue(popup.isShowing());
        // 10, 20, 400, 150 dp at 2 px a dp on a 640 px wide screen: the width is clamped
        assertEquals(620, popup.getWidth());
        // 400 dp would be 800 px; 620 is the 640 px screen width less the 20 px left offset. 150
        // dp gives 300 px.
        assertEquals(300, popup.getHeight());
        assertEquals(0.5f, windowAlpha(), 0);

        sign();
        plugin.btn_ok.performClick();
        TestHost.idle();

        assertEquals(PluginResult.MESSAGE_TYPE_ARRAYBUFFER, results.last().getMessageType());
        // The Base64 message holds four bytes per pixel, then two big-endian ints, width and
        // height, in the last eight bytes.
        ByteBuffer answer = ByteBuffer.wrap(Base64.decode(results.last().getMessage(), Base64.DEFAULT));
        int width = answer.getInt(answer.capacity() - 8);
        int height = answer.getInt(answer.capacity() - 4);
        // The answer is 128 px wide, not the 620 px popup width; the capacity check ties the
        // height to the pixel bytes.
        assertEquals(128, width);
        assertEquals(width * height * 4 + 8, answer.capacity());
        int dark = 0;
        // Counts pixels whose first byte is below 128; any such dark pixel shows the stroke was
        // drawn.
        for (int i = 0; i < width * height * 4; i += 4) {
            if ((answer.get(i) & 0xff) < 128) {
                dark++;
            }
        }
        assertTrue("the stroke is in the pixels", dark > 0);
        assertFalse(popup.isShowing());
        assertEquals(1.0f, windowAlpha(), 0);
    }

    @Test
    public void resetClearsAndCancelDismissesAnsweringCancelled() throws Exception {
        show("{\"x\":0,\"y\":0,\"w\":300,\"h\":200}");
        sign();
        assertFalse(plugin.mSignaturePad.isEmpty());

        // Reset empties the pad but leaves the popup open.
        plugin.btn_reset.performClick();
        assertTrue(plugin.mSignaturePad.isEmpty());
        assertTrue(popup.isShowing());

        plugin.btn_cancel.performClick();
        TestHost.idle();
        assertFalse(popup.isShowing());
        assertEquals(1.0f, windowAlpha(), 0);
        assertEquals(1, results.list.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.last().getStatus());
        // Cancel answers ERROR with cancelled as a JSON string, hence the quotes.
        assertEquals("\"cancelled\"", results.last().getMessage());
    }

    @Test
    public void optionsMissingAKeyShowNothingAndAnswerError() throws Exception {
        // The h key is absent.
        show("{\"x\":10,\"y\":20,\"w\":400}");

        assertFalse(popup.isShowing());
        assertEquals(1, results.list.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.last().getStatus());
    }
}
