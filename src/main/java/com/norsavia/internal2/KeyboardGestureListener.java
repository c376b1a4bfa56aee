/*
 * Turns fling gestures on a KeyboardView into swipe calls on that view. A fling counts only when
 * it is fast enough, mostly along one axis, and longer than half the keyboard's size on that axis.
 * When the view reports flicks as disabled, the view's own velocity tracker must confirm the fling
 * speed. If it does not, the pending swipe state is dispatched and the fling is not consumed.
 */
package com.norsavia.internal2;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.norsavia.secureinput.widget.KeyboardView;

/**
 * This looks for usable gestures on the keyboard, and calls swipe-related callbacks.
 */
public class KeyboardGestureListener extends GestureDetector.SimpleOnGestureListener {

    final KeyboardView keyboard;

    public KeyboardGestureListener(KeyboardView keyboard)
    {
        this.keyboard = keyboard;
    }

    public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY)
    {
        boolean shouldCallWasKeyDown = false;

        // A locked keyboard ignores every fling and reports it as not handled.
        if (KeyboardView.isLocked(keyboard)) {
            return shouldCallWasKeyDown;
        }

        final float absX = Math.abs(velocityX);
        final float absY = Math.abs(velocityY);
        final float dX = me2.getX() - me1.getX();
        final float dY = me2.getY() - me1.getY();
        // These are half the width and height: a swipe must travel more than half the keyboard.
        // Example: a 600-pixel-wide keyboard needs dX greater than 300.
        final int width = keyboard.getWidth() / 2;
        final int height = keyboard.getHeight() / 2;

        // The tracker is given 1000 ms, so its velocities are per second and can be compared with
        // the fling velocities.
        KeyboardView.getVelocityTracker(keyboard).computeCurrentVelocity(1000);
        final float xTrackerVel = KeyboardView.getVelocityTracker(keyboard).getXVelocity();
        final float yTrackerVel = KeyboardView.getVelocityTracker(keyboard).getYVelocity();

        boolean fail = false;

        if ((velocityX > KeyboardView.getMinFlingVelocity(keyboard))
                && (absY < absX)
                && (dX > width)) {
            // With flicks disabled, the tracker's velocity must be at least a quarter of the fling
            // velocity. Example: a fling at 2000 with a tracker reading of 400 falls below 500 and
            // fails.
            if (KeyboardView.isFlickDisabled(keyboard)
                    && (xTrackerVel < (velocityX / 4.0f))) {
                fail = true;
            } else {
                keyboard.swipeRight();
                shouldCallWasKeyDown = true;
            }
        } else if ((velocityX < -KeyboardView.getMinFlingVelocity(keyboard))
                && (absY < absX)
                && (dX < -width)) {
            if (KeyboardView.isFlickDisabled(keyboard)
                    && (xTrackerVel > (velocityX / 4.0f))) {
                fail = true;
            } else {
                keyboard.swipeLeft();
                shouldCallWasKeyDown = true;
            }
        } else if ((velocityY < -KeyboardView.getMinFlingVelocity(keyboard))
                && (absX < absY)
                && (dY < -height)) {
            if (KeyboardView.isFlickDisabled(keyboard)
                    && (yTrackerVel > (velocityY / 4.0f))) {
                fail = true;
            } else {
                keyboard.swipeUp();
                shouldCallWasKeyDown = true;
            }
        } else if ((velocityY > KeyboardView.getMinFlingVelocity(keyboard))
                && (absX < (absY / 2.0f))
                && (dY > height)) {
            if (KeyboardView.isFlickDisabled(keyboard)
                    && (yTrackerVel < (velocityY / 4.0f))) {
                fail = true;
            } else {
                keyboard.swipeDown();
                shouldCallWasKeyDown = true;
            }
        }

        // On a failed check, the stored swipe state, origin and mode are dispatched with the
        // fling's start time, and false is returned.
        if (fail) {
            KeyboardView.dispatchSwipe(keyboard, KeyboardView.getSwipeState(keyboard), KeyboardView.getSwipeOrigin(keyboard), KeyboardView.getSwipeMode(keyboard), me1.getEventTime());

            shouldCallWasKeyDown = false;
        }
        return shouldCallWasKeyDown;
    }
}
