/*
 * Holds a custom button's tag and placement string as public, unchecked fields.
 */
package com.callavel.playerlibrary.widget;

public class CustomBtnInfo {
    /**用于标识自定义按钮*/
    public String tag;
    /**用于在播放器界面上放置自定义按钮的位置*/
    public String position;
}
