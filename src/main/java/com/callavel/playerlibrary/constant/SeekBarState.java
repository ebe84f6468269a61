package com.callavel.playerlibrary.constant;

/**
 * 拖动进度条的状态
 */
public interface SeekBarState {
    /**开始拖拽*/
    public static final int START_TRACKING = 1;
    /**进度条正在变化*/
    public static final int IN_PROGRESS = 2;
    /**进度条停止拖拽*/
    public static final int STOP_TRACKING = 3;
}
