/*
 * Receives integer progress updates through onProgress and a final signal through onComplete.
 */
package com.norsavia.internal2;

public interface ProgressListener {
    void onComplete();

    void onProgress(int progress);
}
