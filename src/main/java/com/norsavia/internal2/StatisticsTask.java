package com.norsavia.internal2;

import android.util.Log;

/**
 * A statistics report that runs on the statistics executor and logs, under its tag, whether it was
 * sent.
 */
abstract class StatisticsTask implements Runnable {
    private final String tag;
    private final String name;

    StatisticsTask(String tag, String name) {
        this.tag = tag;
        this.name = name;
    }

    /**
     * @return true if the report was sent
     */
    public abstract boolean perform();

    @Override
    public void run() {
        boolean sent = perform();
        Log.i(tag, name + (sent ? ": sent" : ": not sent"));
    }
}
