/*
 * Robolectric tests for the video player plug-in on a 320 by 480 dp xhdpi screen unless a test
 * sets other qualifiers. ShadowMediaPlayer plays every source as a 60 second clip, and the tests
 * follow the newest MediaPlayer the plug-in creates. Moving the main looper's clock moves
 * playback, so play(ms) is time passing. Actions go through execute either on the test thread or
 * on a separate thread, as the bridge calls them. Events the plug-in sends to the page are read as
 * the last javascript URL the WebView loaded.
 */
package com.callavel.cordova.plugin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callavel.app.TestHost;
import com.callavel.playerlibrary.R;
import com.callavel.playerlibrary.widget.VideoPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-xhdpi")
public class VideoPlayerPluginTest {
    private static final String URL = "https://example.com/video.mp4";

    private TestHost host;
    private VideoPlayerPlugin plugin;
    private TestHost.Results results;
    /**
     * The newest MediaPlayer created, kept current by the create listener.
     */
    private MediaPlayer player;
    /**
     * The plug-in's static mVp, read after the host starts.
     */
    private VideoPlayer videoPlayer;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // the plug-in keeps its player in statics, which outlive the activity of an earlier test
        for (String name : new String[] {"mVp", "mLinearLayout"}) {
            // Both fields are static, so get and set take null as the target.
            Field field = VideoPlayerPlugin.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source reports 60000 ms of duration and a preparation delay of 0, so it
                // prepares at once.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                // Overwritten on each creation, so after a reopen player is the newest instance.
                player = mediaPlayer;
            }
        });
        // Called only after both listeners are set, so any player created from here on is
        // captured.
        start();
        results = host.results();
    }

    /** Starts the app and reaches the plug-in the host created, and its player. */
    private void start() throws Exception {
        host = new TestHost();
        plugin = host.plugin("VideoPlayerPlugin");
        webView = (WebView) host.webView().getView();
        Field field = VideoPlayerPlugin.class.getDeclaredField("mVp");
        field.setAccessible(true);
        // Read only here; a test that replaces the host calls start again to refresh it.
        videoPlayer = (VideoPlayer) field.get(null);
    }

    private void execute(String action, String args) throws Exception {
        assertTrue(plugin.execute(action, new JSONArray(args), results));
        TestHost.idle();
    }

    /** Calls execute on a thread of its own, as the host's JavaScript bridge does. */
    private void executeOnBridge(final String action, final String args) throws Exception {
        // call.get blocks until execute returns on the other thread and its result must be true;
        // idle then runs whatever the call posted to the main looper.
        FutureTask<Boolean> call = new FutureTask<Boolean>(() -> plugin.execute(action, new JSONArray(args), results));
        new Thread(call).start();
        assertTrue(call.get());
        TestHost.idle();
    }

    /** setRegion then open, played until prepared. */
    private void open(String options) throws Exception {
        // The region is set first so open places the player there.
        execute("setRegion", "[{\"x\":10,\"y\":20,\"w\":400,\"h\":150}]");
        execute("open", "[" + options + "]");
    }

    private String lastEvent() {
        // Events reach the page as loaded javascript: URLs, so the last loaded URL is the last
        // event.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static String event(String action) {
        return "javascript:navigator.videoPlayer.eventOccur({\"action\":\"" + action + "\"})";
    }

    private static void play(long millis) {
        // Runs delayed main-looper work that falls due within millis; ShadowMediaPlayer ties
        // playback position to this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void openPlaysAtTheRegionWithTheTitleUntilTheEnd() throws Exception {
        open("{\"url\":\"" + URL + "\",\"title\":\"Demo\"}");

        // open answers NO_RESULT and keeps the callback, so later errors can still answer it.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.last().getStatus());
        assertTrue(results.last().getKeepCallback());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoPlayer.getLayoutParams();
        // 10, 20, 400, 150 dp at 2 px a dp on a 640 px wide screen: the width is clamped
        assertEquals(20, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(620, params.width);
        assertEquals(300, params.height);
        assertEquals(View.VISIBLE, ((View) videoPlayer.getParent()).getVisibility());
        assertEquals("Demo", ((TextView) videoPlayer.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(player.isPlaying());
        assertEquals(event("willPlay"), lastEvent());

        // 61000 ms passes the 60000 ms clip end by one second.
        play(61000);
        assertFalse(player.isPlaying());
        assertEquals(event("didFinish"), lastEvent());

        // played again from the end, a second tap pauses
        View playButton = videoPlayer.findViewById(R.id.iv_play);
        playButton.performClick();
        TestHost.idle();
        assertTrue(player.isPlaying());
        playButton.performClick();
        TestHost.idle();
        assertFalse(player.isPlaying());
        assertEquals(event("didPause"), lastEvent());

        // a plain local path, with no scheme
        execute("open", "[{\"url\":\"/sdcard/Movies/demo.mp4\"}]");
        assertTrue(player.isPlaying());
    }

    @Test
    public void openWithoutUrlAnswersErrorAndKeepsTheCallback() throws Exception {
        execute("open", "[{\"title\":\"Demo\"}]");

        assertEquals(PluginResult.Status.ERROR.ordinal(), results.last().getStatus());
        assertTrue(results.last().getKeepCallback());
    }

    @Test
    public void hostActionsPauseResumeSeekAndDestroy() throws Exception {
        open("{\"url\":\"" + URL + "\"}");

        // Sent from another thread, pause and resume must still reach the player.
        executeOnBridge("pause", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), results.last().getStatus());
        assertFalse(player.isPlaying());
        executeOnBridge("resume", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), results.last().getStatus());
        assertTrue(player.isPlaying());
        // While playing, the window holds FLAG_KEEP_SCREEN_ON.
        assertTrue(keepsScreenOn());

        execute("seek", "[{\"position\":30000}]");
        assertEquals(30000, player.getCurrentPosition());

        execute("isFullScreen", "[]");
        // The player opened in its region, not in full screen.
        assertEquals("false", results.last().getMessage());
        executeOnBridge("exitFullScreen", "[]");
        // Leaving full screen asks the activity for portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());

        View layout = (View) videoPlayer.getParent();
        // The action name is destory, spelled as the plug-in matches it.
        execute("destory", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), results.last().getStatus());
        assertEquals(View.GONE, layout.getVisibility());
        // The player view is detached and its layout hidden.
        assertEquals(null, videoPlayer.getParent());
        assertFalse(player.isPlaying());

        // nothing plays after destory, so a resume lets the screen turn off
        executeOnBridge("resume", "[]");
        // The activity's own pause and resume run the plug-in's lifecycle handlers after the
        // bridge resume.
        host.controller.pause().resume();
        assertFalse(keepsScreenOn());
    }

    private boolean keepsScreenOn() {
        // Reads only the keep-screen-on bit of the window flags.
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void timerEventArrivesOncePlaybackReachesItsSecond() throws Exception {
        open("{\"url\":\"" + URL + "\",\"timer\":2}");
        SeekBar seekBar = (SeekBar) videoPlayer.findViewById(R.id.sb_progress);

        // Each round moves the looper clock 250 ms and sleeps 250 ms of real time, because the
        // update timer ticks on real time; 40 rounds cap both at 10 s, and the loop stops once the
        // timer event is last.
        for (int i = 0; i < 40 && !event("timerCallBack").equals(lastEvent()); i++) {
            play(250);
            Thread.sleep(250);
            TestHost.idle();
        }

        assertEquals(event("timerCallBack"), lastEvent());
        // Progress is in ms, so second 2 spans 2000 to 2999 and divides to 2.
        assertEquals(2, seekBar.getProgress() / 1000);
    }

    @Test
    public void customButtonsShowAndSendTheirTags() throws Exception {
        open("{\"url\":\"" + URL + "\"}");
        // Each entry puts its tag at one or two comma-separated places; back binds its tag to the
        // back button.
        execute("setCustomBtn", "[[{\"position\":\"top\",\"tag\":\"share\"},{\"position\":\"left\",\"tag\":\"like\"},"
                + "{\"position\":\"right\",\"tag\":\"next\"},{\"position\":\"bottom,left\",\"tag\":\"list\"},"
                + "{\"position\":\"back\",\"tag\":\"leave\"}]]");

        int[] shown = {R.id.iv_top1, R.id.iv_left1, R.id.iv_right1, R.id.iv_bottom1};
        for (int id : shown) {
            assertEquals(View.VISIBLE, videoPlayer.findViewById(id).getVisibility());
        }
        // Only one top button was given, so the second top slot stays hidden.
        assertEquals(View.GONE, videoPlayer.findViewById(R.id.iv_top2).getVisibility());

        videoPlayer.findViewById(R.id.iv_right1).performClick();
        TestHost.idle();
        // A click sends the button's tag as the event action.
        assertEquals(event("next"), lastEvent());

        videoPlayer.findViewById(R.id.iv_back).performClick();
        TestHost.idle();
        assertEquals(event("leave"), lastEvent());
        assertTrue("the back entry takes over the back button", player.isPlaying());
    }

    @Test
    public void controlsPlayPauseSeekTurnAndGoBack() throws Exception {
        open("{\"url\":\"" + URL + "\"}");
        View playButton = videoPlayer.findViewById(R.id.iv_play);

        playButton.performClick();
        TestHost.idle();
        assertFalse(player.isPlaying());
        assertEquals(event("didPause"), lastEvent());
        host.controller.pause().resume();
        assertFalse("paused by the user, it stays paused", player.isPlaying());
        playButton.performClick();
        TestHost.idle();
        assertTrue(player.isPlaying());

        SeekBar seekBar = (SeekBar) videoPlayer.findViewById(R.id.sb_progress);
        // Puts the bar at 45 s of a 60 s clip, then replays a drag start and stop through the
        // bar's listener; the stop seeks the player to the bar's progress.
        seekBar.setMax(60000);
        seekBar.setProgress(45000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        TestHost.idle();
        assertEquals(45000, player.getCurrentPosition());

        videoPlayer.findViewById(R.id.iv_orientation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        // Puts the activity back in portrait before the back tap below.
        host.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        View layout = (View) videoPlayer.getParent();
        // With no back entry set, back pauses the player and hides its layout.
        videoPlayer.findViewById(R.id.iv_back).performClick();
        TestHost.idle();
        assertFalse(player.isPlaying());
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void barsHideAfterAWhileAndATapShowsThem() throws Exception {
        open("{\"url\":\"" + URL + "\"}");
        View controller = videoPlayer.findViewById(R.id.pc_controller);

        // 5000 ms with no touch hides the control bars.
        play(5000);
        assertEquals(View.GONE, controller.getVisibility());

        // A tap on the player area shows them again within 1000 ms.
        videoPlayer.findViewById(R.id.rl_player).performClick();
        play(1000);
        assertEquals(View.VISIBLE, controller.getVisibility());
    }

    @Test
    public void playbackResumedAfterAnErrorGoesOnWhereItWas() throws Exception {
        open("{\"url\":\"" + URL + "\"}");
        play(20000);
        // Paused at about 20 s when the error comes.
        execute("pause", "[]");

        // An unknown error answers the kept callback with an error message and restarts play near
        // 20 s; the delta of 100 ms allows for clock steps.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        TestHost.idle();

        assertEquals("\"播放视频出错\"", results.last().getMessage());
        assertTrue(player.isPlaying());
        assertEquals(20000, player.getCurrentPosition(), 100);

        // a stream error with time left reloads the stream in place
        play(10000);
        // An IO error 10 s later keeps playing from about 30 s, the 20 s plus 10 s.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        TestHost.idle();
        assertTrue(player.isPlaying());
        assertEquals(30000, player.getCurrentPosition(), 100);
    }

    @Test
    public void progressAndTimerGoOnAfterAHostPauseAndResume() throws Exception {
        open("{\"url\":\"" + URL + "\",\"timer\":20}");
        // 10 s, a bridge pause and resume, then 10 s more: playback reaches 20 s, the second the
        // timer of 20 waits for.
        play(10000);
        executeOnBridge("pause", "[]");
        executeOnBridge("resume", "[]");
        play(10000);

        // the update timer ticks on real time
        TestHost.await(5000, () -> event("timerCallBack").equals(lastEvent()));
        assertEquals(event("timerCallBack"), lastEvent());
        assertEquals(20, ((SeekBar) videoPlayer.findViewById(R.id.sb_progress)).getProgress() / 1000);
    }

    @Test
    public void lifecycleBeforeOpenThrowsNothingAndTheAppOpenedAgainPlaysInItsWindow() throws Exception {
        // Runs the whole lifecycle down to destroy with nothing opened; none of these callbacks
        // may throw.
        host.controller.pause().stop().restart().resume().pause().stop().destroy();

        // A fresh host opens the app again, and start reads the new mVp.
        start();
        open("{\"url\":\"" + URL + "\"}");
        // The player must sit under the new activity's decor view, not the destroyed one's.
        assertSame(host.activity.getWindow().getDecorView(), videoPlayer.getRootView());
        assertTrue(player.isPlaying());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void controlsDoNotOverlapInAPhoneRegion() throws Exception {
        // At xxhdpi one dp is three px, so the region is 1080 by 609 px, the full 360 dp width.
        execute("setRegion", "[{\"x\":0,\"y\":0,\"w\":360,\"h\":203}]");
        execute("open", "[{\"url\":\"" + URL + "\"}]");
        // Ten custom buttons: four top, two left, two right and one in each bottom corner.
        execute("setCustomBtn", "[[{\"position\":\"top\",\"tag\":\"t1\"},{\"position\":\"top\",\"tag\":\"t2\"},"
                + "{\"position\":\"top\",\"tag\":\"t3\"},{\"position\":\"top\",\"tag\":\"t4\"},"
                + "{\"position\":\"left\",\"tag\":\"l1\"},{\"position\":\"left\",\"tag\":\"l2\"},"
                + "{\"position\":\"right\",\"tag\":\"r1\"},{\"position\":\"right\",\"tag\":\"r2\"},"
                + "{\"position\":\"bottom,left\",\"tag\":\"b1\"},{\"position\":\"bottom,right\",\"tag\":\"b2\"}]]");

        // With back, play and orientation that makes 13 views, each of which must be visible on
        // screen.
        int[] ids = {R.id.iv_back, R.id.iv_top1, R.id.iv_top2, R.id.iv_top3, R.id.iv_top4, R.id.iv_left1, R.id.iv_left2,
                R.id.iv_right1, R.id.iv_right2, R.id.iv_bottom1, R.id.iv_bottom2, R.id.iv_play, R.id.iv_orientation};
        Rect[] rects = new Rect[ids.length];
        for (int i = 0; i < ids.length; i++) {
            View view = videoPlayer.findViewById(ids[i]);
            assertEquals(View.VISIBLE, view.getVisibility());
            rects[i] = new Rect();
            assertTrue(view.getGlobalVisibleRect(rects[i]));
            // Each rect is checked against all earlier ones, 78 pairs in all; Rect.intersects is
            // strict, so rects that only share an edge pass.
            for (int j = 0; j < i; j++) {
                assertFalse(rects[j] + " and " + rects[i], Rect.intersects(rects[j], rects[i]));
            }
        }
    }

    @Test
    public void networkLostWhilePlayingOnlineAnswersTheOpenCallback() throws Exception {
        open("{\"url\":\"" + URL + "\"}");
        ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network, then the connectivity broadcast, while a remote URL plays.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.idle();

        assertEquals(PluginResult.Status.ERROR.ordinal(), results.last().getStatus());
        // The network error arrives as a JSON string on the kept open callback.
        assertEquals("\"网络错误\"", results.last().getMessage());
    }
}
