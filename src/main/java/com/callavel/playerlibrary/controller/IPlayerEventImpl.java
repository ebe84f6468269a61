package com.callavel.playerlibrary.controller;

/**播放器相关的事件*/
public abstract class IPlayerEventImpl {
    /**网络错误*/
    public void onNetWorkError(){}
    /**在控制台上点击返回按钮*/
    public void onBack(){}
    /**播放器已经完成播放*/
    public void onComplete(){}
    /**播放器发生错误*/
    public void onError(String info){}
    /**播放器即将开始播放*/
    public void onWillPlay(){}
    /**播放器已暂停*/
    public void onDidPause(){}
    /**返回播放器时间变化*/
    public void onTimeInfo(int position){}
    /**
     * 点击自定义按钮
     * @param tag 自定义按钮的tag
     */
    public void onCustomBtnClick(String tag){}
}
