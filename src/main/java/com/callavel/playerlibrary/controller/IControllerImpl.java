package com.callavel.playerlibrary.controller;

/**
 * 播放器控制器接口，数据变化或按钮事件用作命令和触发
 */
public interface IControllerImpl {
    /**
     * 触屏信息，播放进度变化
     * @param block_pos 从SeekBar返回的滚动点
     * @param block_length 同上
     */
    void onProgressChange(int block_pos,int block_length);
    /**播放管理器的起止播放事件*/
    void onPlayTurn();
    /**旋屏事件*/
    void onOrientationChange();
}
