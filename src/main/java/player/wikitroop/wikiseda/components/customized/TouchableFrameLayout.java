/*
 * Lets a swipe listener watch gestures across the whole layout even where a child consumes them,
 * because dispatchTouchEvent passes each event on as usual whatever the listener returns.
 */
package player.wikitroop.wikiseda.components.customized;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** FrameLayout that shows every touch to its swipe listener before its children get it. */
public class TouchableFrameLayout extends FrameLayout {
    private OnSwipeTouchListener mSwipeListener;

    public TouchableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeListener(OnSwipeTouchListener listener) {
        mSwipeListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no listener set, the layout behaves as a plain FrameLayout.
        if (mSwipeListener != null)
            mSwipeListener.onTouch(this, ev);
        return super.dispatchTouchEvent(ev);
    }
}
