/*
 * Stand-in for the client of the KSY statistics service (com.ksy.statlibrary.log.LogClient), which
 * is not served and does not run here: it keeps each record with its tag and flag and, once
 * started, delivers them to the Android log in place of the service. Only the members this project
 * calls.
 */
package com.ksy.statlibrary.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LogClient {
    private static LogClient instance;

    private final List<Record> records = new ArrayList<Record>();
    private int delivered = 0;
    private boolean started = false;

    public static synchronized LogClient getInstance() {
        if (instance == null) {
            instance = new LogClient();
        }
        return instance;
    }

    /** Delivers what is kept so far, and from then on each record as it comes. */
    public synchronized void start() {
        started = true;
        deliver();
    }

    public void put(String json, String tag) {
        put(json, tag, false);
    }

    public synchronized void put(String json, String tag, boolean flag) {
        records.add(new Record(json, tag, flag));
        if (started) {
            deliver();
        }
    }

    /** Every record kept, delivered or not. */
    public synchronized List<Record> getRecords() {
        return new ArrayList<Record>(records);
    }

    private void deliver() {
        for (; delivered < records.size(); delivered++) {
            Record record = records.get(delivered);
            Log.i(record.tag, record.json);
        }
    }

    public static final class Record {
        public final String json;
        public final String tag;
        public final boolean flag;

        Record(String json, String tag, boolean flag) {
            this.json = json;
            this.tag = tag;
            this.flag = flag;
        }
    }
}
