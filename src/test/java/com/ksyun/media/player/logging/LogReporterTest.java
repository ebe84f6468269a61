/*
 * Robolectric test of the player's LogReporter singleton. start2 starts logging for a package and
 * signals a handler, log calls write records to the Android log, and requestInfo hands the stored
 * records back through the handler. The handler copies each message into a list that the test
 * polls. ShadowLog supplies what was logged under the expected tag.
 */
package com.ksyun.media.player.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.callavel.app.TestHost;
import com.ksy.statlibrary.log.LogClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {
    /**
     * The tag expected for com.example.app: the prefix followed by the package name with its dots
     * removed.
     */
    private static final String TAG = "ksyplayer_android_comexampleapp";

    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied with Message.obtain because the looper recycles the original once
            // handleMessage returns.
            messages.add(Message.obtain(msg));
        }
    };

    private void awaitMessages(final int count) throws InterruptedException {
        // Waits up to 5000 ms for at least count messages, then asserts exactly count so an extra
        // one fails.
        TestHost.await(5000, () -> messages.size() >= count);
        assertEquals(count, messages.size());
    }

    private List<String> logged() {
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            logged.add(item.msg);
        }
        return logged;
    }

    @Test
    public void recordsReachTheLogUnderThePackageTag() throws Exception {
        LogReporter reporter = LogReporter.getInstance();
        reporter.start2(RuntimeEnvironment.getApplication(), handler, "com.example.app");
        awaitMessages(1);
        assertEquals(LogStartTask.MSG_LOG_STARTED, messages.get(0).what);

        reporter.logString("{\"event\":\"open\"}");
        reporter.logJson(new JSONObject("{\"event\":\"play\"}"));
        reporter.logJsonWithFlag(new JSONObject("{\"event\":\"stop\"}"), true);
        // null input logs nothing, so only three entries are expected.
        reporter.logString(null);
        reporter.logJson(null);
        List<String> expected = new ArrayList<String>();
        expected.add("{\"event\":\"open\"}");
        expected.add("{\"event\":\"play\"}");
        expected.add("{\"event\":\"stop\"}");
        assertEquals(expected, logged());

        reporter.requestInfo(handler);
        awaitMessages(2);
        assertEquals(LogQueryTask.MSG_LOG_INFO, messages.get(1).what);
        @SuppressWarnings("unchecked")
        List<LogClient.Record> records = (List<LogClient.Record>) messages.get(1).obj;
        assertEquals(3, records.size());
        assertEquals(TAG, records.get(2).tag);
        // The third record came from logJsonWithFlag with true.
        assertTrue(records.get(2).flag);

        // a second start only restarts the client: the tag stays and no start message comes
        reporter.start2(RuntimeEnvironment.getApplication(), handler, "org.other");
        reporter.logString("{\"event\":\"again\"}");
        // Sleep and idle give any stray start message time to arrive; the new record still appears
        // under the first tag, making four.
        Thread.sleep(100);
        TestHost.idle();
        assertEquals(2, messages.size());
        assertEquals(4, logged().size());
    }
}
