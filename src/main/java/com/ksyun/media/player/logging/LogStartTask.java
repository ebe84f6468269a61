package com.ksyun.media.player.logging;

import android.content.Context;
import android.os.Handler;

import com.ksy.statlibrary.log.LogClient;

/**
 * Starts the log client for the reporter's first start2, then tells the handler.
 */
public class LogStartTask implements Runnable {
    public static final int MSG_LOG_STARTED = 1;

    private final Handler handler;

    public LogStartTask(Handler handler, Context context) {
        this.handler = handler;
    }

    @Override
    public void run() {
        LogClient.getInstance().start();
        // Sent only after start returns, so whoever receives it can use the client straight away.
        handler.sendEmptyMessage(MSG_LOG_STARTED);
    }
}
