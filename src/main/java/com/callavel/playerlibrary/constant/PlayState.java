/*
 * Integer codes for the player's playback states, running from IDLE at zero to ERROR at six, each
 * value distinct.
 */
package com.callavel.playerlibrary.constant;

/**播放器在播放状态*/
public class PlayState {
    public static final int IDLE = 0;
    public static final int PREPARE = 1;
    public static final int PLAY = 2;
    public static final int PAUSE = 3;
    public static final int STOP = 4;
    public static final int COMPLETE = 5;
    public static final int ERROR = 6;
}
