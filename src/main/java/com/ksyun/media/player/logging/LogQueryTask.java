package com.ksyun.media.player.logging;

import android.os.Handler;

import com.ksy.statlibrary.log.LogClient;

/**
 * Hands the handler the records the log client holds, as the message's obj.
 */
public class LogQueryTask implements Runnable {
    public static final int MSG_LOG_INFO = 2;

    private final Handler handler;

    public LogQueryTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // The message is bound to handler, so it is delivered on that handler's looper, whichever
        // thread runs this task.
        handler.obtainMessage(MSG_LOG_INFO, LogClient.getInstance().getRecords()).sendToTarget();
    }
}
