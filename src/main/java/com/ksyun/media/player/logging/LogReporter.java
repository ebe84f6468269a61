/*
 * A process-wide singleton that forwards JSON log strings to LogClient under a tag built from the
 * app's package name. start2 should run first. Its first call stores the context, builds the tag
 * and queues LogStartTask on a two-thread pool, and later calls only restart LogClient. The log
 * methods call put on the calling thread, skip null input, and print but swallow any exception.
 * Before start2 runs, the tag is null.
 */
package com.ksyun.media.player.logging;

import android.content.Context;
import android.os.Handler;

import com.ksy.statlibrary.log.LogClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LogReporter {
    private static LogReporter instance;
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    private Context context;
    private String tag;
    private boolean started = false;

    public static LogReporter getInstance() {
        // Locking on the class object means the instance is created at most once, even when
        // several threads make the first call together.
        synchronized (LogReporter.class) {
            if (instance == null) {
                instance = new LogReporter();
            }
            return instance;
        }
    }

    private LogReporter() {

    }

    public void start2(Context context, Handler handler, String packageName) {
    	// Repeat calls keep the first context and tag and ignore the new arguments.
    	if(started){
    		LogClient.getInstance().start();
    	} else {
    		this.context = context;
    		this.tag = buildTag(packageName);
    		executor.execute(new LogStartTask(handler, this.context));
    		started = true;
    	}
	}

    public void requestInfo(Handler handler) {
        if(executor != null)
            executor.execute(new LogQueryTask(handler));
    }

    public void logString(String json) {
        if (json != null) {
            try {
                LogClient.getInstance().put(json, tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logJson(JSONObject json) {
        if (json != null) {
            try {
                LogClient.getInstance().put(json.toString(), tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logJsonWithFlag(JSONObject json, boolean flag) {
        if (json != null) {
            try {
                LogClient.getInstance().put(json.toString(), tag, flag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String buildTag(String packageName) {
        if (packageName == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        // Dots are removed rather than replaced, so package a.b.c yields ksyplayer_android_abc.
        String[] str = packageName.split("\\.");
        sb.append("ksyplayer_android_");
        for(int i = 0; i < str.length; i++) {
        	sb.append(str[i]);
        }
        
        return sb.toString();
    }
}
