package com.norsavia.internal2;

/**
 * Reads the log lines of one tag (or of every tag when the tag is null).
 */
public interface LogcatListener {
    String getTag();

    /**
     * @return true if the line was handled, so that no later listener gets it
     */
    boolean onLogLine(String line);
}
