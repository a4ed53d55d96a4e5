/*
 * Feeds every touch to a GestureDetector and turns a fling that is mostly horizontal, long enough
 * and fast enough into a left or right swipe callback, which subclasses override.
 */
package com.pelvemex.sunsettimer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Reports horizontal flings to {@link #onSwipeLeft()} and {@link #onSwipeRight()}. Every event is
 * passed on (onTouch returns false), so a scrolling view under it keeps scrolling.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /** Made on the first touch, from the touched view's context. */
    private GestureDetector detector;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (detector == null) {
            // The thresholds scale with screen density: with a touch slop of 8 px a swipe must
            // cover at least 32 px.
            ViewConfiguration config = ViewConfiguration.get(v.getContext());
            // A fling counts once it has moved a few touch slops at more than the minimum speed.
            int minDistance = config.getScaledTouchSlop() * 4;
            int minVelocity = config.getScaledMinimumFlingVelocity() * 2;
            detector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // The first event can be missing when the gesture began before this listener.
                    if (e1 == null) return false;
                    float dx = e2.getX() - e1.getX();
                    float dy = e2.getY() - e1.getY();
                    // Vertical-leaning flings are rejected: dx -120 with dy 40 passes, while dx 50
                    // with dy 60 does not.
                    if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < minDistance
                            || Math.abs(velocityX) < minVelocity) return false;
                    // Negative dx means the finger moved left. The callback's result only goes
                    // back to GestureDetector; onTouch returns false whatever it says.
                    return dx < 0 ? onSwipeLeft() : onSwipeRight();
                }
            });
        }
        detector.onTouchEvent(event);
        return false;
    }

    /** A swipe towards the left; returns whether it was handled. */
    public boolean onSwipeLeft() {
        return false;
    }

    /** A swipe towards the right; returns whether it was handled. */
    public boolean onSwipeRight() {
        return false;
    }
}
