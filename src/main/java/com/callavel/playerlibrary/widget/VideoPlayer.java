/*
 * Wraps a KSYMediaPlayer in a RelativeLayout that inflates its own title bar, controller, loading
 * overlay and custom button slots, and plays a local, asset or network video on a SurfaceView. The
 * host calls loadAndStartVideo, then forwards its lifecycle through the onHost methods; user taps
 * arrive through the controller callback and the view's own click handler. Player listeners and a
 * one-second Timer post messages to a Handler, which updates the shared play state, progress bar
 * and loading overlay and reports events to the IPlayerEventImpl callback. A connectivity receiver
 * tracks network availability, which gates loading and playing for online sources and lets the
 * error state return to IDLE. Orientation changes switch the view between full-window landscape
 * and the portrait size and margins recorded at load time.
 */
package com.callavel.playerlibrary.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.callavel.playerlibrary.R;
import com.callavel.playerlibrary.constant.PlayState;
import com.callavel.playerlibrary.constant.SeekBarState;
import com.callavel.playerlibrary.controller.AnimationImpl;
import com.callavel.playerlibrary.controller.IControllerImpl;
import com.callavel.playerlibrary.controller.IPlayerEventImpl;
import com.callavel.playerlibrary.util.NetworkUtil;
import com.callavel.playerlibrary.util.OrientationUtil;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener itself so that taps on the container and on the surface both toggle
 * the bars; the same instance is also the layout whose params are resized on orientation change.
 */
public class VideoPlayer extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "VideoPlayer";

    /**
     * Searched for anywhere in the URL, not only at its start; when found, everything after it is
     * used as a path inside the app's assets.
     */
    protected static final String ASSETS = "/android_asset/";

    /**
     * Message codes for mHandler; the player listeners and the timer post these so play state is
     * changed in handleMessage rather than inside the listeners or on the timer thread.
     */
    private static final int MSG_UPDATE_PROGRESS_TIME = 1;
    private static final int MSG_AUTO_HIDE_BARS = 2;
    private static final int MSG_VIDEO_PREPARING = 3;
    private static final int MSG_VIDEO_PREPARED = 4;
    private static final int MSG_VIDEO_COMPLETION = 5;
    private static final int MSG_VIDEO_ERROR = -1;

    //播放界面布局
    private Context mContext;                        //播放器上下文
    private PlayerTitleBar mTitleBar;                   //Title部件
    private FrameLayout mFlLoading;                   //正在加载进度条 部件
    private ProgressBar mPbLoading;                   //正在加载进度条 部件
    private PlayerController mController;                  //控制条部件

    private ImageView mIvBack;
    private View mRlPlayerContainer;

    //activity宿主
    private WeakReference<Activity> mHostActivity;
    private BroadcastReceiver mNetworkReceiver;

    private Animation mEnterFromTop;                   //上方动画滑入
    private Animation mEnterFromBottom;                //下方动画滑入
    private Animation mExitFromTop;                    //上方动画滑出
    private Animation mExitFromBottom;                 //下方动画滑出
    private View mFunctionBar;

    //视频相关变量=============
    private SurfaceView mVideoSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;
    private String mVideoUrl;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    boolean useHwCodec = false;
    private boolean barsIfShow = true;
    private boolean mOnPrepared;
    /**
     * Total length in ms as read from the player; 0 means not known yet, which makes the progress
     * tick ask the player again.
     */
    private long mDuration = 0L;
    // one of the PlayState codes
    private int mCurrentPlayState = PlayState.IDLE;
    private int mNetworkState = -1;

    private static final int UPDATE_TIMER_INTERVAL = 1000;   //计时器更新周期 （ms） 定时器operation之间的时间间隔.  执行case "mUpdateTimer" 的时间间隔
    /**
     * Used by sendAutoHideBarsMsg; each call restarts this countdown from the full 3800 ms.
     */
    private static final int TIME_AUTO_HIDE_BARS_DELAY = 3800;           //无点击操作自动隐藏功能条
    private static final int MIN_CLICK_INTERVAL = 400;

    /**
     * At most one Timer exists at a time: resetUpdateTimer cancels the previous one before
     * scheduling, and stopUpdateTimer nulls the field.
     */
    private Timer mUpdateTimer = null;
    /**
     * Playback position in ms kept for resuming; -1 until a progress tick or a host pause records
     * one, and onHostResume leaves the player alone while it is still -1.
     */
    private int mLastPlayingPos = -1;
    /**
     * Buffered percentage for online sources, 0 to 100, written by the buffering and info
     * listeners and read through getBufferProgress.
     */
    private int mCurrentPlayingBufferCacheValue = 0;
    /**
     * Time callback target in ms; -1 means no callback is set.
     */
    private int mCBTimerValue = -1;
    private KSYMediaPlayer ksyMediaPlayer;
    /**
     * Last position the timer saw advance; the same value on the next tick is what shows the
     * loading overlay.
     */
    public int mLastUpdateTime = 0;

    /**
     * Portrait size copied from the layout params in loadAndStartVideo and put back when leaving
     * landscape.
     */
    private int mVerticalWidth;
    private int mVerticalHeight;

    //自定义功能按钮
    ArrayList<ImageView> mTopIvArray = null;
    ArrayList<ImageView> mLeftIvArray = null;
    ArrayList<ImageView> mRightIvArray = null;
    ArrayList<ImageView> mBottomIvArray = null;

    /**
     * In landscape the back icon only returns to portrait; in portrait it stops the player and
     * reports onBack. A back entry passed to setCustomBtnInfo replaces this listener.
     */
    private View.OnClickListener onBackClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (OrientationUtil.getOrientation(mContext) == Configuration.ORIENTATION_LANDSCAPE) {
                OrientationUtil.forceOrientation(mHostActivity.get(), Configuration.ORIENTATION_PORTRAIT);
            } else {
        		ksyMediaPlayer.stop();
                if (mIPlayerImpl != null) {
                    mIPlayerImpl.onBack();
                }
            }
        }
    };

    /**
     * Shared by every custom button; the tag set in setCustomBtnInfo is what reaches
     * onCustomBtnClick, so each such view needs a non-null tag. Each click also restarts the
     * auto-hide countdown.
     */
    private OnClickListener customOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            sendAutoHideBarsMsg();
            if (mIPlayerImpl != null) {
                mIPlayerImpl.onCustomBtnClick(v.getTag().toString());
            }
        }
    };
    
    /**
     * Buffered length in ms saved when the host pauses or the network drops; -1 means none. For an
     * online source, a value of 0 or more makes startOrRestartPlay reload and seek instead of just
     * starting; it returns to -1 on completion or on any progress tick while the network is up.
     */
    private int mLastBufferLength = -1;

    /**
     * Receives user actions from PlayerController: play and pause taps, seek bar tracking and the
     * orientation button.
     */
    public IControllerImpl mControllerImpl = new IControllerImpl() {
        @Override
        public void onPlayTurn() {
            // An online source with no network only reports the error; the play state is left as
            // it is.
            if (mIsOnlineSource == true && mNetworkAvailable == false) {
                if (mIPlayerImpl != null) {
                    mIPlayerImpl.onNetWorkError();
                }
            } else {
                // STOP is never set by this class; ERROR matches no case here, so taps in the error
                // state do nothing until the receiver resets it to IDLE.
                switch (mCurrentPlayState) {
                    case PlayState.IDLE:
                    case PlayState.PREPARE:
                    case PlayState.STOP:
                    case PlayState.COMPLETE:
                        startOrRestartPlay();
                        break;
                    case PlayState.PLAY:
                        pausePlay();
                        break;
                    // The state becomes PLAY before start so the controller icon switches at once;
                    // onWillPlay is reported on this resume path as well as after prepare.
                    case PlayState.PAUSE:
                        updatePlayState(PlayState.PLAY);
		                ksyMediaPlayer.start();
                        if (mIPlayerImpl != null) {
                            mIPlayerImpl.onWillPlay();
                        }
                        break;
                }
            }
        }

        @Override
        public void onProgressChange(int state, int targetPos) {
            switch (state) {
                // Touching the seek bar cancels the pending auto-hide so the bars stay up while
                // dragging.
                case SeekBarState.START_TRACKING:
                    mHandler.removeMessages(MSG_AUTO_HIDE_BARS);
                    break;
                case SeekBarState.STOP_TRACKING:
                    // A seek is applied only when prepared and playing; a release in any other
                    // state leaves the position unchanged. The overlay stays until a timer tick
                    // sees the position move again.
                    if (mOnPrepared && isPlaying()) {
                        isLoading(true);
						ksyMediaPlayer.seekTo(targetPos);
                    }
                    break;
            }
        }

        @Override
        public void onOrientationChange() {
            OrientationUtil.changeOrientation(mHostActivity.get());
        }
    };

    public VideoPlayer(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initView(context);
    }

    private boolean mNetworkAvailable;

    /**
     * Layout-inflation constructor; it sets mIsOnlineSource to false, the same as its default,
     * until setVideoUri decides it from the URL scheme.
     */
    public VideoPlayer(Context context, AttributeSet attr) {
        super(context, attr);
        mIsOnlineSource = false;
        initView(context);
    }

    public VideoPlayer(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Builds the view tree and the player once per instance: inflates the layout into this view,
     * wires clicks and the surface callback, creates the player with its listeners, and hides
     * every custom slot until setCustomBtnInfo shows some. The host activity is taken from the
     * context only if it is an Activity; setVideoUri replaces it later.
     */
    private void initView(Context context) {
        mContext = context;
        mHostActivity = new WeakReference<Activity>(context instanceof Activity ? (Activity) context : null);
        useHwCodec = true;
        // mLayout is this view, so orientation changes resize the player through its own layout
        // params.
        mLayout = this;
        inflate(context, R.layout.video_player, this);
        mRlPlayerContainer = findViewById(R.id.rl_player);
        mTitleBar = (PlayerTitleBar) findViewById(R.id.pt_title_bar);
        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(onBackClickListener);
        mController = (PlayerController) findViewById(R.id.pc_controller);
        mFunctionBar = findViewById(R.id.function_bar);
        mFlLoading = (FrameLayout) findViewById(R.id.fl_loading);
        mPbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        initAnimation();
        mController.setControllerImpl(mControllerImpl);
        mRlPlayerContainer.setOnClickListener(this);

        mVideoSurfaceView = (SurfaceView) findViewById(R.id.videoView);
        mSurfaceHolder = mVideoSurfaceView.getHolder();
        // The display is attached in surfaceCreated rather than here, because the surface does not
        // exist yet when the holder is first obtained.
        mSurfaceHolder.addCallback(mSurfaceCallback);
        mVideoSurfaceView.setOnClickListener(this);
        mVideoSurfaceView.setKeepScreenOn(true);
        //设置ksyMediaPlayer构建类
        ksyMediaPlayer = new KSYMediaPlayer.Builder(mContext).build();
        ksyMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        ksyMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        ksyMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        ksyMediaPlayer.setOnInfoListener(mOnInfoListener);
        ksyMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangeListener);
        ksyMediaPlayer.setOnErrorListener(mOnErrorListener);
        ksyMediaPlayer.setOnSeekCompleteListener(mOnSeekCompletedListener);
        ksyMediaPlayer.setScreenOnWhilePlaying(true);
        ksyMediaPlayer.setBufferTimeMax(3.0f);
        ksyMediaPlayer.setTimeout(5, 30);

        //自定义功能按钮
        mTopIvArray = new ArrayList<ImageView>();
        mLeftIvArray = new ArrayList<ImageView>();
        mRightIvArray = new ArrayList<ImageView>();
        mBottomIvArray = new ArrayList<ImageView>();

        // The slot counts fixed here, 4 top and 2 each for left, right and bottom, are the caps
        // the image and button setters apply.
        mTopIvArray.add((ImageView) findViewById(R.id.iv_top1));
        mTopIvArray.add((ImageView) findViewById(R.id.iv_top2));
        mTopIvArray.add((ImageView) findViewById(R.id.iv_top3));
        mTopIvArray.add((ImageView) findViewById(R.id.iv_top4));
        for (int i = 0; i < mTopIvArray.size(); i++) {
            mTopIvArray.get(i).setVisibility(View.GONE);
        }

        mLeftIvArray.add((ImageView) findViewById(R.id.iv_left1));
        mLeftIvArray.add((ImageView) findViewById(R.id.iv_left2));
        for (int i = 0; i < mLeftIvArray.size(); i++) {
            mLeftIvArray.get(i).setVisibility(View.GONE);
        }

        mRightIvArray.add((ImageView) findViewById(R.id.iv_right1));
        mRightIvArray.add((ImageView) findViewById(R.id.iv_right2));
        for (int i = 0; i < mRightIvArray.size(); i++) {
            mRightIvArray.get(i).setVisibility(View.GONE);
        }

        mBottomIvArray.add((ImageView) findViewById(R.id.iv_bottom1));
        mBottomIvArray.add((ImageView) findViewById(R.id.iv_bottom2));
        for (int i = 0; i < mBottomIvArray.size(); i++) {
            mBottomIvArray.get(i).setVisibility(View.GONE);
        }

        // useHwCodec is set true earlier in this method, so automatic decode mode is selected for
        // every instance.
        if (useHwCodec) {
            Log.e(TAG, "Hardware !!!!!!!!");
            ksyMediaPlayer.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_AUTO);
        }

    }

    //自定义功能按钮
    public void setTopBtnImage(int[] imageinfo) {
        // Images go to slots in order and at most 4 are used; 6 ids fill all 4 slots and drop the
        // last 2, while 1 id changes only the first slot and leaves the rest as they were.
        // Visibility is not touched, so setCustomBtnInfo must still show the slots.
        int showsize = imageinfo.length;
        if (imageinfo.length > 4) {
            showsize = 4;
        }
        for (int i = 0; i < showsize; i++) {
            mTopIvArray.get(i).setImageResource(imageinfo[i]);
        }
    }

    /**
     * Same as setTopBtnImage with a cap of 2; entries past the second are ignored.
     */
    public void setLeftBtnImage(int[] imageinfo) {
        int showsize = imageinfo.length;
        if (imageinfo.length > 2) {
            showsize = 2;
        }
        for (int i = 0; i < showsize; i++) {
            mLeftIvArray.get(i).setImageResource(imageinfo[i]);
        }
    }

    /**
     * Right-side counterpart with the same 2-slot cap.
     */
    public void setRightBtnImage(int[] imageinfo) {
        int showsize = imageinfo.length;
        if (imageinfo.length > 2) {
            showsize = 2;
        }
        for (int i = 0; i < showsize; i++) {
            mRightIvArray.get(i).setImageResource(imageinfo[i]);
        }
    }

    /**
     * Fills the two bottom slots, which setCustomBtnInfo shows under the positions bottom,left and
     * bottom,right of the common group.
     */
    public void setBottomBtnImage(int[] imageinfo) {
        int showsize = imageinfo.length;
        if (imageinfo.length > 2) {
            showsize = 2;
        }
        for (int i = 0; i < showsize; i++) {
            mBottomIvArray.get(i).setImageResource(imageinfo[i]);
        }
    }

    /**
     * Names other than the five below are ignored; play, pause, expand and shrink are passed on to
     * the controller.
     */
    public void setCommonBtnImage(String position, @DrawableRes int imageid) {
        if (position.equals("back")) {
            mIvBack.setImageResource(imageid);
        } else if (position.equals("play")) {
            mController.setIconPlay(imageid);
        } else if (position.equals("pause")) {
            mController.setIconPause(imageid);
        } else if (position.equals("expand")) {
            mController.setIconExpand(imageid);
        } else if (position.equals("shrink")) {
            mController.setIconShrink(imageid);
        }
    }

    //自定义功能按钮（支持多类型）
    public void setCustomBtnInfo(String position, List<CustomBtnInfo> info) {
        // Each branch sets showsize from its own button count.
        int showsize;
        // Only the first back entry in a common list is applied; later ones are skipped.
        boolean bsetback = false;

        // Each group first hides all its slots, then shows the first N in list order, N capped by
        // the slot count; 3 entries for left show slots 0 and 1 and drop the third. A position
        // outside the four names changes nothing.
        if (position.equals("top")) {
            for (int i = 0; i < mTopIvArray.size(); i++) {
                mTopIvArray.get(i).setVisibility(View.GONE);
            }
            if (info.size() > 4) {
                showsize = 4;
            } else {
                showsize = info.size();
            }
            for (int i = 0; i < showsize; i++) {
                mTopIvArray.get(i).setTag(info.get(i).tag);
                mTopIvArray.get(i).setOnClickListener(customOnClickListener);
                mTopIvArray.get(i).setVisibility(View.VISIBLE);
            }
        } else if (position.equals("left")) {
            for (int i = 0; i < mLeftIvArray.size(); i++) {
                mLeftIvArray.get(i).setVisibility(View.GONE);
            }
            if (info.size() > 2) {
                showsize = 2;
            } else {
                showsize = info.size();
            }
            for (int i = 0; i < showsize; i++) {
                mLeftIvArray.get(i).setTag(info.get(i).tag);
                mLeftIvArray.get(i).setOnClickListener(customOnClickListener);
                mLeftIvArray.get(i).setVisibility(View.VISIBLE);
            }
        } else if (position.equals("right")) {
            for (int i = 0; i < mRightIvArray.size(); i++) {
                mRightIvArray.get(i).setVisibility(View.GONE);
            }
            if (info.size() > 2) {
                showsize = 2;
            } else {
                showsize = info.size();
            }
            for (int i = 0; i < showsize; i++) {
                mRightIvArray.get(i).setTag(info.get(i).tag);
                mRightIvArray.get(i).setOnClickListener(customOnClickListener);
                mRightIvArray.get(i).setVisibility(View.VISIBLE);
            }
        } else if (position.equals("common")) {
            // In the common group a back entry points the back icon at the custom listener, so it
            // no longer runs the orientation or stop logic of onBackClickListener; a repeated
            // bottom,left or bottom,right entry overwrites the earlier entry's tag.
            for (int i = 0; i < mBottomIvArray.size(); i++) {
                mBottomIvArray.get(i).setVisibility(View.GONE);
            }
            for (int i = 0; i < info.size(); i++) {
                if (info.get(i).position.equals("back")) {
                    if (bsetback == false) {
                        bsetback = true;
                        mIvBack.setTag(info.get(i).tag);
                        mIvBack.setOnClickListener(customOnClickListener);
                    }
                } else if (info.get(i).position.equals("bottom,left")) {
                    mBottomIvArray.get(0).setTag(info.get(i).tag);
                    mBottomIvArray.get(0).setOnClickListener(customOnClickListener);
                    mBottomIvArray.get(0).setVisibility(View.VISIBLE);
                } else if (info.get(i).position.equals("bottom,right")) {
                    mBottomIvArray.get(1).setTag(info.get(i).tag);
                    mBottomIvArray.get(1).setOnClickListener(customOnClickListener);
                    mBottomIvArray.get(1).setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Only requests portrait on the host activity; it does not resize this view.
     */
    public void exitFullScreen() {
        OrientationUtil.forceOrientation(mHostActivity.get(), Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Reads the current configuration rather than any flag kept by this class.
     */
    public boolean isFullScreen() {
        return Configuration.ORIENTATION_LANDSCAPE == OrientationUtil.getOrientation(mContext);
    }

    /**
     * Pushes only real changes to the controller; onDidPause fires once per transition into
     * PAUSE.
     */
    private void updatePlayState(int state) {
        if (mCurrentPlayState != state) {
            mCurrentPlayState = state;
            mController.setPlayState(state);
            if (state == PlayState.PAUSE) {
                if (mIPlayerImpl != null) {
                    mIPlayerImpl.onDidPause();
                }
            }
        }
    }

    private ViewGroup mLayout;
    private int mVerticalLeft, mVerticalTop;

    /**
     * Public hook for the host's orientation changes: landscape makes the window full screen and
     * stretches this view to its parent with zero margins; portrait clears those window flags and
     * restores the width, height and margins saved by loadAndStartVideo. Before that call the
     * saved size is 0 by 0.
     */
    public void changeOrientation(Activity activity, int newOrientation) {
        Window window = activity.getWindow();
        updateActivityOrientation(activity, newOrientation);

        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; //0x00000400 Window flag: hide all screen decorations (such as the status bar) while this window is displayed. This allows the window to use the entire display space for itself -- the status bar will be hidden when an app window with this flag set is on the top layer.
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // Margins are reset only for LinearLayout and RelativeLayout params; any other parent
            // type keeps its margins.
            ViewGroup.LayoutParams curlayoutParams = mLayout.getLayoutParams();
            curlayoutParams.width = LayoutParams.MATCH_PARENT;
            curlayoutParams.height = LayoutParams.MATCH_PARENT;
            if (curlayoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) curlayoutParams).setMargins(0, 0, 0, 0);
            } else if (curlayoutParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) curlayoutParams).setMargins(0, 0, 0, 0);
            }
            mLayout.setLayoutParams(curlayoutParams);
        } else {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attrs);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            ViewGroup.LayoutParams curlayoutParams = mLayout.getLayoutParams();
            // The saved values may be the MATCH_PARENT or WRAP_CONTENT constants, since they were
            // copied straight from the params.
            curlayoutParams.width = mVerticalWidth;
            curlayoutParams.height = mVerticalHeight;
            if (curlayoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) curlayoutParams).setMargins(mVerticalLeft, mVerticalTop, 0, 0);
            } else if (curlayoutParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) curlayoutParams).setMargins(mVerticalLeft, mVerticalTop, 0, 0);
            }
            mLayout.setLayoutParams(curlayoutParams);
        }
    }

    /**
     * Any IllegalStateException from the player is treated as not playing.
     */
    public boolean isPlaying() {
        boolean ret = false;
        try {
            ret = ksyMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
        }
        return ret;
    }

    private IPlayerEventImpl mIPlayerImpl = null;

    public void setPlayerEventCallback(IPlayerEventImpl playerEventImpl) {
        //介入监听。点击/全屏切换/播放完成/播放错误
        mIPlayerImpl = playerEventImpl;
    }

    /**
     * Visibility changes at animation end, not at start: entering views become VISIBLE when the
     * slide finishes and leaving views GONE, so animateShowOrHideBars sees the old visibility
     * while a slide runs.
     */
    private void initAnimation() {
        mEnterFromTop = AnimationUtils.loadAnimation(mContext, R.anim.enter_from_top);
        mEnterFromBottom = AnimationUtils.loadAnimation(mContext, R.anim.enter_from_bottom);
        mExitFromTop = AnimationUtils.loadAnimation(mContext, R.anim.exit_from_top);
        mExitFromBottom = AnimationUtils.loadAnimation(mContext, R.anim.exit_from_bottom);

        mEnterFromTop.setAnimationListener(new AnimationImpl() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                mTitleBar.setVisibility(View.VISIBLE);
            }
        });
        mEnterFromBottom.setAnimationListener(new AnimationImpl() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                mController.setVisibility(View.VISIBLE);
            }
        });
        mExitFromTop.setAnimationListener(new AnimationImpl() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                mTitleBar.setVisibility(View.GONE);
            }
        });
        mExitFromBottom.setAnimationListener(new AnimationImpl() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                mController.setVisibility(View.GONE);
            }
        });
    }

    public void setTitle(String title) {
        mTitleBar.setTitle(title);
    }

    /**
     * Seconds are turned into ms; 30 gives 30000, and the progress tick then calls onTimeInfo
     * while the position is between 30000 and 30999 ms in PLAY.
     */
    public void setTimerCallBackValue(int value) {
        mCBTimerValue = value * 1000;
    }

    private boolean mIsOnlineSource;

    private int iTryTimes = 0;

    /**
     * 加载视频资源
     */
    private void load() {
        // Network state is read again on every load; for an online source with no network it
        // returns before touching the player, which keeps whatever it held.
        mNetworkAvailable = NetworkUtil.isNetworkAvailable(mHostActivity.get());
        if (mIsOnlineSource == true && mNetworkAvailable == false) {
            Log.i(TAG, "load failed because network not available");
            return;
        }

        // reset clears any previous source so setDataSource can be called again on the same player
        // instance.
        ksyMediaPlayer.reset();
        if (mVideoUrl.indexOf(ASSETS) != -1) {
            //asset目录下资源加载方式
            try {
                // Takes everything after the marker; a URL ending in /android_asset/clips/a.mp4
                // yields clips/a.mp4 for AssetManager.openFd.
                String videofilename = mVideoUrl.substring(mVideoUrl.indexOf(ASSETS) + ASSETS.length());
                AssetFileDescriptor fd = mContext.getAssets().openFd(videofilename);
                // The asset is passed as descriptor, offset and length because it lies inside the
                // package file; the descriptor is closed right after it is handed over.
                ksyMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                ksyMediaPlayer.prepareAsync();
            } catch (Exception e) {
                // A failure here is only printed; the play state set by the caller stays as it
                // was.
                e.printStackTrace();
            }
        } else {
            //普通file:// 或者 http://的加载方式
            try {
                ksyMediaPlayer.setDataSource(mVideoUrl);
                // prepareAsync returns at once; onPrepared later starts playback and posts
                // MSG_VIDEO_PREPARED.
                ksyMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single entry for starting: after a saved pause or network loss on an online source it
     * reloads and seeks back, otherwise it starts the player. Either way the bars hide 3.8 s later
     * unless touched.
     */
    public void startOrRestartPlay() {
        if (mLastBufferLength >= 0 && mIsOnlineSource) {
            resumeFromError();
        }else{
            goOnPlay();
        }
        sendAutoHideBarsMsg();
    }

    /**
     * Reloads the source, then seeks to the saved position and marks PLAY straight away; progress
     * resumes through the timer.
     */
    public void resumeFromError() {
        load();
		ksyMediaPlayer.seekTo(mLastPlayingPos);
        updatePlayState(PlayState.PLAY);
        resetUpdateTimer();
    }

    /**
     * Does nothing to the player when an online source has no network. Otherwise start is called
     * and any state but COMPLETE becomes PREPARE, which the MSG_VIDEO_PREPARED handler turns into
     * PLAY.
     */
    public void goOnPlay() {
        sendAutoHideBarsMsg();
        if (mIsOnlineSource == false ||
                (mIsOnlineSource == true && mNetworkAvailable == true)) {
            ksyMediaPlayer.start();
            // After completion playback is started and rewound to 0 to play again from the
            // beginning; the player is still prepared, so it plays at once.
            if (mCurrentPlayState == PlayState.COMPLETE) {
                ksyMediaPlayer.seekTo(0);
                updatePlayState(PlayState.PLAY);
            } else {
                updatePlayState(PlayState.PREPARE);
            }
            resetUpdateTimer();
        }
    }

    /**
     * The timer keeps running while paused; with the position frozen each tick calls
     * isLoading(true), which still hides the overlay because it only shows in PLAY or PREPARE.
     */
    public void pausePlay() {
        if (canPause()) {
            ksyMediaPlayer.pause();
        }
        updatePlayState(PlayState.PAUSE);
    }

    /**
     * The play state field is not changed here.
     */
    public void stopPlay() {
        if (canStop()) {
            ksyMediaPlayer.stop();
        }
    }

    /**
     * Replaces the host activity reference and rebuilds and registers the network receiver; the
     * old receiver is unregistered first, so calling this again leaves only one registered.
     */
    public void setVideoUri(@NonNull Activity act, @NonNull String path) {
        mHostActivity = new WeakReference<Activity>(act);
        Uri videoUri = Uri.parse(path);
        // Only the "file" scheme, or a plain path with none, counts as local; every other scheme,
        // including content, is treated as online and depends on network state.
        if (videoUri.getScheme() == null || videoUri.getScheme().equals("file")) {
            mIsOnlineSource = false;
        } else {
            mIsOnlineSource = true;
        }
        mVideoUrl = path;
        initNetworkMonitor();
        registerNetworkReceiver();
    }

    /**
     * Main entry for the host: saves the current size as portrait geometry along with the given
     * margins, applies the current orientation, then sets the source, loads and starts. The view
     * must already have layout params from its parent, since they are read straight away.
     */
    public void loadAndStartVideo(@NonNull Activity act, @NonNull String path, int left, int top) {
        ViewGroup.LayoutParams curlayoutParams = mLayout.getLayoutParams();
        mVerticalWidth = curlayoutParams.width;
        mVerticalHeight = curlayoutParams.height;
        mVerticalLeft = left;
        mVerticalTop = top;

        int orientation = OrientationUtil.getOrientation(mContext);
        // Done before loading so the view is already sized for the orientation the activity is in.
        changeOrientation(act, orientation);

        setVideoUri(act, path);
        load();
        startOrRestartPlay();
    }

    /**
     * Toggles by the controller's visibility, then restarts the auto-hide countdown; after a hide
     * the posted message finds the title bar gone and changes nothing.
     */
    @Override
    public void onClick(View v) {
        if (mController.getVisibility() == View.VISIBLE) {
            showOrHideBars(false, true);
        } else {
            showOrHideBars(true, true);
        }
        sendAutoHideBarsMsg();
    }

    private void showOrHideBars(boolean show, boolean animateEffect) {
        if (animateEffect) {
            animateShowOrHideBars(show);
        } else {
            forceShowOrHideBars(show);
        }
    }

    /**
     * Cancels running slides before setting visibility directly; the function bar has no animation
     * and is always switched directly.
     */
    private void forceShowOrHideBars(boolean show) {
        mTitleBar.clearAnimation();
        mController.clearAnimation();
        if (show) {
            mController.setVisibility(View.VISIBLE);
            mTitleBar.setVisibility(View.VISIBLE);
            mFunctionBar.setVisibility(View.VISIBLE);
        } else {
            mController.setVisibility(View.GONE);
            mTitleBar.setVisibility(View.GONE);
            mFunctionBar.setVisibility(View.GONE);
        }
    }

    /**
     * The title bar's visibility stands for all bars: show runs only when it is not VISIBLE and
     * hide only when it is not GONE, so repeated calls do not restart a slide.
     */
    private void animateShowOrHideBars(boolean show) {
        mTitleBar.clearAnimation();
        mController.clearAnimation();
        if (show) {
            if (mTitleBar.getVisibility() != View.VISIBLE) {
                mTitleBar.startAnimation(mEnterFromTop);
                mController.startAnimation(mEnterFromBottom);
                mFunctionBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (mTitleBar.getVisibility() != View.GONE) {
                mTitleBar.startAnimation(mExitFromTop);
                mController.startAnimation(mExitFromBottom);
                mFunctionBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the view; play state changes from timer ticks and player events all pass through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted once a second while the timer sees the position advance.
                case MSG_UPDATE_PROGRESS_TIME:
                    // While the network is up the saved buffer length is dropped, so a later play
                    // tap starts normally instead of reloading.
                    if(mNetworkAvailable) {
                        mLastBufferLength = -1;
                    }

                    mLastPlayingPos = getCurrentTime();
                    if (mCurrentPlayState == PlayState.COMPLETE) {
                        mLastPlayingPos = 0;
                    }
                    
                    // Early ticks may find the duration still 0; once the player reports it, the
                    // bar is given its range instead of a position.
                    if (mDuration == 0) {
                        mDuration = ksyMediaPlayer.getDuration();
                        if(mDuration > 0) {
                            mController.updateProgress(mLastUpdateTime, 0, (int)mDuration);
                        }
                    } else {
                        mController.updateProgress(mLastPlayingPos, getBufferProgress());
                    }

                    //自动暂停播放的timer调用
                    if (mCurrentPlayState == PlayState.PLAY && mIPlayerImpl != null) {
                        // The time callback fires on the tick in the second of mCBTimerValue; with
                        // 1000 ms ticks that is once, and -1 (unset) never matches.
                        if (mCBTimerValue >= 0 && mLastPlayingPos / 1000 == mCBTimerValue / 1000) {
                            mIPlayerImpl.onTimeInfo(mLastPlayingPos);
                        }
                    }

                    break;
                case MSG_AUTO_HIDE_BARS:
                    animateShowOrHideBars(false);
                    break;
                case MSG_VIDEO_PREPARED:
                    // Marks the player ready for seeking and pausing. Only a start in PREPARE
                    // becomes PLAY here; in other states, such as a resume from error already in
                    // PLAY, only the progress range is set.
                    mOnPrepared = true;
                    if (mCurrentPlayState == PlayState.PREPARE) {
                        updatePlayState(PlayState.PLAY);
		                mDuration = ksyMediaPlayer.getDuration();
                        if (mIPlayerImpl != null) {
                            mIPlayerImpl.onWillPlay();
                        }
                    }
                    mController.updateProgress(mLastUpdateTime, 0, (int)mDuration);
                    break;
                case MSG_VIDEO_COMPLETION:
                    // Completion rewinds the saved position, shows a full bar, stops ticking and
                    // switches to COMPLETE, so the next play tap goes through the rewind branch of
                    // goOnPlay.
                    mLastPlayingPos = 0;
                    mLastBufferLength = -1;
                    mController.updateProgress(0,100);
                    stopUpdateTimer();
                    updatePlayState(PlayState.COMPLETE);
                    if (mIPlayerImpl != null) {
                        mIPlayerImpl.onComplete();
                    }
                    break;
                case MSG_VIDEO_ERROR:
                    // Ignores repeated errors once in ERROR. When offline with an online source
                    // it enters ERROR; otherwise it retries at once through startOrRestartPlay.
                    if (mCurrentPlayState != PlayState.ERROR) {
                        if (mIPlayerImpl != null) {
                            mIPlayerImpl.onError("播放视频出错");
                        }
                        //在线
                        if (mIsOnlineSource == true && mNetworkAvailable == false) {
                            mOnPrepared = false;
                            updatePlayState(PlayState.ERROR);
                        }
                        else {
                            startOrRestartPlay();
                        }
                    }
                    break;
            }
        }
    };
    


    /**
     * Acts only after a size is already known and the new one differs; the first size comes from
     * onPrepared, and the new values are read back from the player rather than taken from the
     * arguments.
     */
    private IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            if ((mVideoWidth > 0) && (mVideoHeight > 0)
                    && ((width != mVideoWidth) || (height != mVideoHeight))) {
                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();

                if(ksyMediaPlayer != null)  {
                    ksyMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                }
            }
        }
    };

    /**
     * Only logs; the overlay shown for a seek clears when the timer sees the position move.
     */
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompletedListener = new IMediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(IMediaPlayer mp) {
			Log.e(TAG,"onSeekComplete...............");
        }
    };

    /**
     * Starts playback as soon as preparation ends, whatever the play state, then lets the handler
     * update state on its own thread.
     */
    private IMediaPlayer.OnPreparedListener mOnPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mediaPlayer) {
            mVideoWidth = ksyMediaPlayer.getVideoWidth();
            mVideoHeight = ksyMediaPlayer.getVideoHeight();
            ksyMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            ksyMediaPlayer.start();
            mHandler.sendEmptyMessage(MSG_VIDEO_PREPARED);
            iTryTimes = 0;
        }
    };

    /**
     * Returns true only when a reload was started.
     */
    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            boolean reload_flag = false;
            switch (what) {
                // An unknown error posts one MSG_VIDEO_ERROR and returns.
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    Log.e(TAG, "OnErrorListener, Error Unknown:" + what + ",extra:" + extra);
                    mHandler.sendEmptyMessage(MSG_VIDEO_ERROR);
                    return reload_flag;
                // Timeouts and I/O errors reload in place when at least 1000 ms remain; with
                // mDuration 60000 and position 59500 only 500 remain, so nothing reloads and,
                // because this case returns early, no error message is posted either.
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                case MediaPlayer.MEDIA_ERROR_IO:
                    Log.e(TAG, "OnErrorListener, Error:" + what + ",extra:" + extra);
                    int position = getCurrentTime();
                    Log.e(TAG, "OnErrorListener mDuration - position:" + (mDuration - position));
                    if ((mDuration - position) >= 1000) {
                        ksyMediaPlayer.reload(mVideoUrl, false);
                        reload_flag = true;
                        iTryTimes++;
                    }
                    return reload_flag;
                // Any other code leaves the switch and reaches the shared MSG_VIDEO_ERROR post
                // below.
                default:
                    Log.e(TAG, "OnErrorListener, Error: " + what + ",extra:" + extra);
            }
            mHandler.sendEmptyMessage(MSG_VIDEO_ERROR);
            return reload_flag;
        }
    };

    private IMediaPlayer.OnCompletionListener mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
        public void onCompletion(IMediaPlayer mp) {
            Log.e(TAG, "mOnCompletionListener completion!! ");
            mHandler.sendEmptyMessage(MSG_VIDEO_COMPLETION);
        }
    };

    public IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            switch (what) {
                // Buffering start and end set the cached percentage to 0 and 100; between them
                // onBufferingUpdate supplies the values.
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    Log.d(TAG, "Buffering Start.");
                    mCurrentPlayingBufferCacheValue = 0;
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Log.d(TAG, "Buffering End.");
                    mCurrentPlayingBufferCacheValue = 100;
                    iTryTimes = 0;
                    break;
                case 50001:
                    Log.d(TAG, "Succeed to reload video.");
                    iTryTimes = 0;
                    break;
                // reload the stream
                case 40020:
                    if(ksyMediaPlayer != null)  {
                        ksyMediaPlayer.reload(mVideoUrl, false);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
            mCurrentPlayingBufferCacheValue = percent;
        }
    };

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        //当Surface的状态（大小和格式）发生变化的时候会调用该函数，在surfaceCreated调用后该函数至少会被调用一次
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Reapplies fit scaling for the new surface size, but only while playing.
            if(ksyMediaPlayer != null && ksyMediaPlayer.isPlaying()) {
				ksyMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            }
        }

        //当surface第一次创建后会立即调用该函数。程序可以在该函数中做些和绘制界面相关的初始化工作，一般情况下都是在另外的线程来绘制界面所以不在本函数中做绘制
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if(ksyMediaPlayer != null) {
                ksyMediaPlayer.setDisplay(holder);
            }
        }

        //当Surface状态已经修改后会调用该函数，一般在该函数中来通知视频播放暂停以停止绘制
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
            // Detaching on destroy keeps the player from drawing into a released surface;
            // surfaceCreated attaches the next one.
            if(ksyMediaPlayer != null)  {
                ksyMediaPlayer.setDisplay(null);
            }
        }
    };


    //计时器逻辑
    private void resetUpdateTimer() {
        // Cancels any earlier timer first so ticks never double up.
        stopUpdateTimer();
        // Requires the host activity still alive, since get() is dereferenced directly.
        mHostActivity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mUpdateTimer = new Timer();
        // Runs on the Timer's own thread every 1000 ms, starting at once; it only reads the
        // position and posts to the handler, and isLoading posts too, so no view is touched on
        // this thread.
        mUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // show the loading view while the position does not advance
                int currentUpdateTime = getCurrentTime();
                // Positions are ints, so this means the position did not change: last 5000 and now
                // 5000 shows the overlay, while now 6000 posts a progress update and stores 6000.
                if (currentUpdateTime < 0 || (Math.abs(currentUpdateTime - mLastUpdateTime) < 1)) {
                    isLoading(true);
                } else {
                    mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS_TIME);
                    mLastUpdateTime = currentUpdateTime;
                    // Set to 0 here and then read again from the player when the handler runs the
                    // posted update.
                    mLastPlayingPos = 0;
                    isLoading(false);
                }
            }
        }, 0, UPDATE_TIMER_INTERVAL);
    }

    private void stopUpdateTimer() {
        // Also dereferences mHostActivity.get(), so calling this after the activity is collected
        // throws.
        mHostActivity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hides the overlay, since no tick will clear it once the timer is gone.
        isLoading(false);
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }
    }

    /**
     * Returns 0 once onHostDestroy has released and nulled the player.
     */
    private int getCurrentTime() {
        return (ksyMediaPlayer != null) ? (int) ksyMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Local sources always count as fully buffered.
     */
    private int getBufferProgress() {
        return (mIsOnlineSource == false) ? 100 : mCurrentPlayingBufferCacheValue;
    }


    /**
     * Removing first keeps at most one pending hide, so every touch restarts the full countdown.
     */
    private void sendAutoHideBarsMsg() {
        mHandler.removeMessages(MSG_AUTO_HIDE_BARS);
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_HIDE_BARS, TIME_AUTO_HIDE_BARS_DELAY);
    }


    /**
     * Shows the bars without animation, schedules the auto-hide and passes the orientation to the
     * controller.
     */
    public void updateActivityOrientation(Activity activity, int newOrientation) {
        forceShowOrHideBars(true);
        sendAutoHideBarsMsg();
        forceShowOrHideBars(true);
        mController.setOrientation(newOrientation);
    }


    /**
     * Reads network state again, then seeks. The clamp uses mDuration, which is 0 before the
     * duration is known, so any positive position then seeks to 0.
     */
    public void onHostSeek(long newPosition) {
        mNetworkAvailable = NetworkUtil.isNetworkAvailable(mHostActivity.get());
        if (ksyMediaPlayer != null) {
            // Positions larger than the duration clamp to the duration, negative ones to 0.
            if (newPosition >= 0) {
				ksyMediaPlayer.seekTo(newPosition >= mDuration ? mDuration : newPosition);
            } else if (newPosition < 0) {
				ksyMediaPlayer.seekTo(0);
            }
        }
        sendAutoHideBarsMsg();
    }

    /**
     * A saved position of -1 means nothing has played or been paused yet, so there is nothing to
     * resume; the timer restarts only if start actually left the player playing.
     */
    public void onHostResume() {
        mNetworkAvailable = NetworkUtil.isNetworkAvailable(mHostActivity.get());
        //let the video view go on play, unless the user paused it
        if (mLastPlayingPos >= 0 && ksyMediaPlayer != null && mCurrentPlayState != PlayState.PAUSE) {
            ksyMediaPlayer.start();
            if (isPlaying()) {
                resetUpdateTimer();
            }
        }

        forceShowOrHideBars(true);
        sendAutoHideBarsMsg();
    }

    /**
     * The position is read before pausing, and getBufferLength stores mLastBufferLength so that an
     * online source is reloaded and sought back on the next play tap. Pending ticks and auto-hide
     * messages are dropped along with the timer.
     */
    public void onHostPause() {
        mLastPlayingPos = getCurrentTime();
        if (ksyMediaPlayer != null) {
            ksyMediaPlayer.pause();
        }
        getBufferLength();

        stopUpdateTimer();
        mHandler.removeMessages(MSG_UPDATE_PROGRESS_TIME);
        mHandler.removeMessages(MSG_AUTO_HIDE_BARS);
    }

    /**
     * Unlike onHostPause it saves neither position nor buffer length, so the values from the last
     * pause remain.
     */
    public void onHostStop() {
        stopUpdateTimer();

        mHandler.removeMessages(MSG_UPDATE_PROGRESS_TIME);
        mHandler.removeMessages(MSG_AUTO_HIDE_BARS);
        if (ksyMediaPlayer != null) {
            ksyMediaPlayer.pause();
			ksyMediaPlayer.reset();
        }
        //退出播放时，强制锁定竖屏显示
        OrientationUtil.forceOrientation(mHostActivity.get(), Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Final call: the player and the handler are nulled, so no method that uses either should run
     * afterwards; the receiver is unregistered last while the activity reference is still needed.
     */
    public void onHostDestroy() {
        if (ksyMediaPlayer != null) {
            ksyMediaPlayer.release();
            ksyMediaPlayer = null;
        }
		mHandler = null;
        //退出播放时，强制锁定竖屏显示
        OrientationUtil.forceOrientation(mHostActivity.get(), Configuration.ORIENTATION_PORTRAIT);
        unRegisterNetworkReceiver();
    }

    /**
     * Creates the receiver but does not register it; setVideoUri calls registerNetworkReceiver
     * right after. Any earlier receiver is unregistered first.
     */
    public void initNetworkMonitor() {
        unRegisterNetworkReceiver();
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    mNetworkAvailable = NetworkUtil.isNetworkAvailable(mHostActivity.get());
                    // The controller shows the network as fine when it is up or when the source is
                    // local, which needs no network.
                    mController.updateNetworkState(mNetworkAvailable || (!mIsOnlineSource));

                    if (mNetworkAvailable == false) {
                        // Losing the network saves the buffer length, arming the reload-and-seek
                        // path for the next play tap.
                        getBufferLength();
                        if (mIPlayerImpl != null) {
                            mIPlayerImpl.onNetWorkError();
                        }
                    } else {
                        // Regaining network moves the error state back to IDLE so the next tap
                        // replays through startOrRestartPlay.
                        if (mCurrentPlayState == PlayState.ERROR) {
                            updatePlayState(PlayState.IDLE);
                        }
                    }
                }
            }
        };
    }

    /**
     * Converts the buffered percentage into ms of the duration; 40 percent of 90000 gives 40 *
     * 90000 / 100 = 36000, and a local source gives the whole duration. Any result of 0 or more
     * arms the resume path, including 0 while the duration is unknown.
     */
    private int getBufferLength() {
        int bufferProgress = getBufferProgress();
        mLastBufferLength = bufferProgress * (int) mDuration / 100;
        return mLastBufferLength;
    }

    /**
     * Registers on the host activity, which must still be alive; unRegisterNetworkReceiver uses
     * the same activity.
     */
    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mHostActivity.get().registerReceiver(mNetworkReceiver, filter);
    }

    public void unRegisterNetworkReceiver() {
        // The null check makes repeated calls harmless; initNetworkMonitor and onHostDestroy both
        // call this.
        if (mNetworkReceiver != null) {
            mHostActivity.get().unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
    }


    private boolean canPause() {
        // Pausing the player requires being prepared and actually playing; pausePlay still sets
        // PAUSE when this is false.
        if (mCurrentPlayState != PlayState.ERROR &&
                mOnPrepared && isPlaying()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stopping is allowed in PREPARE, PAUSE or COMPLETE, or whenever the player reports playing;
     * IDLE and ERROR are skipped unless it is playing.
     */
    private boolean canStop() {
        if (mCurrentPlayState == PlayState.PREPARE ||
                mCurrentPlayState == PlayState.PAUSE ||
                mCurrentPlayState == PlayState.COMPLETE ||
                isPlaying()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Passed unchanged to the controller, like the icon setters below.
     */
    public void setProgressLayerDrawables(@DrawableRes int... resId) {
        mController.setProgressLayerDrawables(resId);
    }

    public void setProgressLayerDrawables(@DrawableRes int resId) {
        mController.setProgressLayerDrawables(resId);
    }

    public void setProgressThumbDrawable(@DrawableRes int thumbId) {
        mController.setProgressThumbDrawable(thumbId);
    }

    public void setIconPause(@DrawableRes int iconPause) {
        mController.setIconPause(iconPause);
    }

    public void setIconPlay(@DrawableRes int iconPlay) {
        mController.setIconPlay(iconPlay);
    }

    public void setIconShrink(@DrawableRes int iconShrink) {
        mController.setIconShrink(iconShrink);
    }

    public void setIconExpand(@DrawableRes int iconExpand) {
        mController.setIconExpand(iconExpand);
    }

    /**
     * Lollipop and later use the theme-aware getDrawable with a null theme; older versions use the
     * single-argument form.
     */
    public void setIconLoading(@DrawableRes int iconLoading) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPbLoading.setIndeterminateDrawable(getResources().getDrawable(iconLoading, null));
        } else {
            mPbLoading.setIndeterminateDrawable(getResources().getDrawable(iconLoading));
        }
    }

    public void hideTimes() {
        mController.hideTimes();
    }

    public void showTimes() {
        mController.showTimes();
    }

    /**
     * Always posts to the main thread because it is called from the timer thread; the spinner is
     * shown only while preparing or playing, whatever show asks for.
     */
    private void isLoading(final boolean show) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFlLoading.setVisibility(show && (mCurrentPlayState == PlayState.PLAY ||
                        mCurrentPlayState == PlayState.PREPARE) ? View.VISIBLE : View.GONE);
            }
        });
    }

}
