/*
 * A control bar inflated from player_controller: clicks on the play and orientation buttons and
 * seek-bar drags go to the IControllerImpl set with setControllerImpl, while the player pushes
 * state back through setPlayState, setOrientation and updateProgress. The last play state and
 * orientation are kept so the icon setters can redraw the current icon at once. Seek-bar progress
 * is in milliseconds, since its maximum is set to the duration.
 */
package com.callavel.playerlibrary.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callavel.playerlibrary.R;
import com.callavel.playerlibrary.constant.PlayState;
import com.callavel.playerlibrary.constant.SeekBarState;
import com.callavel.playerlibrary.controller.IControllerImpl;

import java.util.Locale;

/**
 * 播放控制条：播放/暂停、进度条与时间、全屏切换。按钮与拖动通过IControllerImpl通知播放器。
 */
public class PlayerController extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private ImageView mIvPlay;
    private ImageView mIvOrientation;
    private TextView mTvCurrentTime;
    private TextView mTvTotalTime;
    private SeekBar mSeekBar;
    /**
     * Must be set before the user can touch a button or the seek bar; every listener calls it
     * without a null check.
     */
    private IControllerImpl mControllerImpl;

    private int mIconPlay = R.drawable.videoplayer_play;
    private int mIconPause = R.drawable.videoplayer_pause;
    private int mIconExpand = R.drawable.videoplayer_expand;
    private int mIconShrink = R.drawable.videoplayer_shrink;
    private int mPlayState = PlayState.IDLE;
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    public PlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.player_controller, this);
        mIvPlay = (ImageView) findViewById(R.id.iv_play);
        mIvOrientation = (ImageView) findViewById(R.id.iv_orientation);
        mTvCurrentTime = (TextView) findViewById(R.id.tv_current_time);
        mTvTotalTime = (TextView) findViewById(R.id.tv_total_time);
        mSeekBar = (SeekBar) findViewById(R.id.sb_progress);
        mIvPlay.setOnClickListener(this);
        mIvOrientation.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    public void setControllerImpl(IControllerImpl controllerImpl) {
        mControllerImpl = controllerImpl;
    }

    @Override
    public void onClick(View v) {
        // Any other click, which here can only be the orientation button, asks for a rotation.
        if (v == mIvPlay) {
            mControllerImpl.onPlayTurn();
        } else {
            mControllerImpl.onOrientationChange();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Reports the position at the start of a drag, in milliseconds like every progress value.
        mControllerImpl.onProgressChange(SeekBarState.START_TRACKING, seekBar.getProgress());
    }

    /**松开时以目标位置（ms）通知播放器*/
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mControllerImpl.onProgressChange(SeekBarState.STOP_TRACKING, seekBar.getProgress());
    }

    /**播放中或准备中显示暂停图标，其他状态显示播放图标*/
    public void setPlayState(int playState) {
        mPlayState = playState;
        // PREPARE counts as playing here, so the pause icon already shows while preparing.
        mIvPlay.setImageResource(playState == PlayState.PLAY || playState == PlayState.PREPARE ? mIconPause : mIconPlay);
    }

    /**
     * @param position 当前位置（ms）
     * @param bufferPercent 缓冲百分比
     */
    public void updateProgress(int position, int bufferPercent) {
        mSeekBar.setProgress(position);
        // Widened to long before multiplying so long durations do not overflow: max 90,000 ms at
        // 40 % gives 36,000.
        mSeekBar.setSecondaryProgress((int) ((long) mSeekBar.getMax() * bufferPercent / 100));
        mTvCurrentTime.setText(formatTime(position));
    }

    /**同时设置总时长（ms）*/
    public void updateProgress(int position, int bufferPercent, int duration) {
        // The maximum is set before updateProgress so the position and buffer share are measured
        // against the new duration.
        mSeekBar.setMax(duration);
        mTvTotalTime.setText(formatTime(duration));
        updateProgress(position, bufferPercent);
    }

    /**横屏显示缩小图标，竖屏显示全屏图标*/
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        mIvOrientation.setImageResource(orientation == Configuration.ORIENTATION_LANDSCAPE ? mIconShrink : mIconExpand);
    }

    /**无网络时不能拖动进度*/
    public void updateNetworkState(boolean available) {
        mSeekBar.setEnabled(available);
    }

    public void setIconPlay(@DrawableRes int iconPlay) {
        mIconPlay = iconPlay;
        // Re-applies the stored state so the new icon shows at once, not only on the next state
        // change.
        setPlayState(mPlayState);
    }

    public void setIconPause(@DrawableRes int iconPause) {
        mIconPause = iconPause;
        setPlayState(mPlayState);
    }

    public void setIconExpand(@DrawableRes int iconExpand) {
        mIconExpand = iconExpand;
        // Redraws the current orientation icon with the new drawable.
        setOrientation(mOrientation);
    }

    public void setIconShrink(@DrawableRes int iconShrink) {
        mIconShrink = iconShrink;
        setOrientation(mOrientation);
    }

    /**
     * 进度条图层：第一个为背景，最后一个为播放进度，中间为缓冲进度
     */
    public void setProgressLayerDrawables(@DrawableRes int... resId) {
        Drawable[] layers = new Drawable[resId.length];
        for (int i = 0; i < resId.length; i++) {
            Drawable drawable = getContext().getDrawable(resId[i]);
            // Layer 0 stays whole as the background; every other layer is wrapped in a
            // ClipDrawable that shows only its left part, in proportion to the level the seek bar
            // sets from its progress.
            layers[i] = (i == 0) ? drawable : new ClipDrawable(drawable, Gravity.START, ClipDrawable.HORIZONTAL);
        }
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        for (int i = 0; i < layers.length; i++) {
            // With three ids: background, secondary (buffer) progress, progress; with two, there
            // is no buffer layer; any layers between the first and last all get the secondary id.
            layerDrawable.setId(i, (i == layers.length - 1) ? android.R.id.progress
                    : (i == 0) ? android.R.id.background : android.R.id.secondaryProgress);
        }
        mSeekBar.setProgressDrawable(layerDrawable);
    }

    /**
     * A plain call with one id resolves here rather than to the varargs form, so the drawable is
     * used whole.
     */
    public void setProgressLayerDrawables(@DrawableRes int resId) {
        mSeekBar.setProgressDrawable(getContext().getDrawable(resId));
    }

    public void setProgressThumbDrawable(@DrawableRes int thumbId) {
        mSeekBar.setThumb(getContext().getDrawable(thumbId));
    }

    public void hideTimes() {
        mTvCurrentTime.setVisibility(View.GONE);
        mTvTotalTime.setVisibility(View.GONE);
    }

    public void showTimes() {
        mTvCurrentTime.setVisibility(View.VISIBLE);
        mTvTotalTime.setVisibility(View.VISIBLE);
    }

    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        // Minutes are not wrapped into hours: 3,725,000 ms is 3725 s, shown as 62:05; Locale.US
        // keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
