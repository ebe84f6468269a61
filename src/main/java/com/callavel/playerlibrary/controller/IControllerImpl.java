package com.callavel.playerlibrary.controller;

/**
 * 播放器控制器接口，数据变化或按钮事件用作命令和触发
 */
public interface IControllerImpl {
    /**
     * 触屏信息，播放进度变化
     * @param state 拖动进度条的状态（SeekBarState）
     * @param targetPos 从SeekBar返回的滚动点
     */
    void onProgressChange(int state,int targetPos);
    /**播放管理器的起止播放事件*/
    void onPlayTurn();
    /**旋屏事件*/
    void onOrientationChange();
}
