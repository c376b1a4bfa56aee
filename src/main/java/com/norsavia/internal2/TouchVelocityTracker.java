/*
 * Keeps the four most recent touch samples in parallel x, y and time arrays, with a zero timestamp
 * marking the end of the filled slots. addMovement feeds a MotionEvent's historical points, then
 * its current point. Each new point first drops samples more than 200 ms older than itself, or the
 * oldest sample when all slots are full. computeCurrentVelocity then estimates velocity from the
 * oldest sample to each later one. Velocities must be computed before the getters return fresh
 * values.
 */
package com.norsavia.internal2;

import android.view.MotionEvent;

public class TouchVelocityTracker {

    final float[] xPositions = new float[4];
    final float[] yPositions = new float[4];
    final long[] timestamps = new long[4];

    float xVelocity;
    float yVelocity;

    public void reset()
    {
        // Zeroing the first timestamp marks the whole history empty; the old values are
        // overwritten as new points arrive.
        timestamps[0] = 0;
    }

    public void addMovement(MotionEvent me)
    {
        long millis = me.getEventTime();
        int count = me.getHistorySize();

        int pointer = 0;
        while (pointer < count)
        {
            // Historical points go first, so the samples stay in time order.
            addPoint(me.getHistoricalX(pointer), me.getHistoricalY(pointer), me.getHistoricalEventTime(pointer));
            pointer++;
        }

        addPoint(me.getX(), me.getY(), millis);
    }

    private void addPoint(float x, float y, long millis)
    {
        int index = -1;
        long[] times = this.timestamps;
        int currTimePos = 0;

        // Finds the filled count and the last slot older than 200 ms before the new time.
        while ((currTimePos < 4)
                && (times[currTimePos] != 0)) {
            if (times[currTimePos] < (millis - 200)) {
                index = currTimePos;
            }
            currTimePos++;
        }

        // Full with no stale sample: the oldest is dropped to make room.
        if ((currTimePos == 4)
                && (index < 0)) {
            index = 0;
        }

        if (index == currTimePos) {
            index--;
        }

        final float[] _xPositions = this.xPositions;
        final float[] _yPositions = this.yPositions;

        // Drops every slot up to index by shifting the rest to the front. Example: times 100, 150,
        // 300 and 350 with a new time of 400 mark 100 and 150 stale (cutoff 200). Two slots shift
        // left, and 400 is stored in slot 2.
        if (index >= 0) {
            final int shift = index + 1;
            final int length = 4 - index - 1;
            System.arraycopy(_xPositions, shift, _xPositions, 0, length);
            System.arraycopy(_yPositions, shift, _yPositions, 0, length);
            System.arraycopy(times, shift, times, 0, length);
            currTimePos -= (index + 1);
        }

        _xPositions[currTimePos] = x;
        _yPositions[currTimePos] = y;
        times[currTimePos] = millis;

        currTimePos++;
        // Marks the slot after the new point as the end, unless the arrays are full.
        if (currTimePos < 4) {
            times[currTimePos] = 0;
        }
    }

    public void computeCurrentVelocity(int duration)
    {
        computeCurrentVelocityCapped(duration, Float.MAX_VALUE);
    }

    public void computeCurrentVelocityCapped(int duration, float limitingVelocity)
    {
        final float[] xPositions = this.xPositions;
        final float[] yPositions = this.yPositions;
        final long[] timestamps = this.timestamps;
        final float xPosition = xPositions[0];
        final float yPosition = yPositions[0];
        final long timeStamp = timestamps[0];

        int timeCount = 0;
        // Fewer than two samples leave both velocities at zero.
        while (timeCount < 4 && timestamps[timeCount] != 0) {
            timeCount++;
        }

        float newXVel = 0;
        float newYVel = 0;
        int i = 1;

        while (i < timeCount) {
            // Samples with the same time as the oldest are skipped to avoid dividing by zero.
            if (((int) (timestamps[i] - timeStamp)) != 0) {
                final float deltaPosition = (xPositions[i] - xPosition) / ((int) (timestamps[i] - timeStamp)) * duration;

                // Each estimate is averaged with the running value, so later samples weigh more.
                // Example with duration 1000: estimates 1000 and 1500 give 1250. A running value
                // of exactly zero is replaced rather than averaged.
                if (newXVel == 0.0f) {
                    newXVel = deltaPosition;
                } else {
                    newXVel = (newXVel + deltaPosition) * 0.5f;
                }

                final float verticalVelocity = (yPositions[i] - yPosition) / ((int) (timestamps[i] - timeStamp)) * duration;
                if (newYVel == 0.0f) {
                    newYVel = verticalVelocity;
                } else {
                    newYVel = (newYVel + verticalVelocity) * 0.5f;
                }
            }

            ++i;
        }

        // Clamps the magnitude to limitingVelocity while keeping the sign; computeCurrentVelocity
        // passes Float.MAX_VALUE, so it is not capped.
        this.xVelocity = (newXVel < 0.0f ? Math.max(newXVel, (-limitingVelocity)) : Math.min(newXVel, limitingVelocity));
        this.yVelocity = (newYVel < 0.0f ? Math.max(newYVel, (-limitingVelocity)) : Math.min(newYVel, limitingVelocity));
    }

    public float getXVelocity()
    {
        return this.xVelocity;
    }

    public float getYVelocity()
    {
        return this.yVelocity;
    }
}
