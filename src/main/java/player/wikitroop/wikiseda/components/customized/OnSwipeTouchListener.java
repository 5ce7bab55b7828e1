/*
 * Passes every touch event to a GestureDetector whose fling callback decides left or right and
 * calls the matching hook. onTouch returns the detector's answer, so a fling counts as consumed
 * only when a subclass hook returns true.
 */
package player.wikitroop.wikiseda.components.customized;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** Detects horizontal flings; subclasses answer whether they handled the swipe. */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down keeps the gesture coming to this listener; with false the
                // view would drop the later events and onFling would never run.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float diffX = e2.getX() - e1.getX();
                // A fling must be mostly horizontal and beat both raw-pixel thresholds: x from 50
                // to 220 with 30 px of vertical drift at 400 px/s gives diffX 170 and calls
                // onSwipeRight.
                if (Math.abs(diffX) > Math.abs(e2.getY() - e1.getY()) && Math.abs(diffX) > SWIPE_THRESHOLD
                        && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
                    return diffX > 0 ? onSwipeRight() : onSwipeLeft();
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public boolean onSwipeRight() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }
}
