/*
 * While paging is disabled, this ViewPager neither intercepts nor handles touches, so swipes pass
 * to its pages' views. setCurrentItem still changes pages, because only touch handling is
 * overridden.
 */
package player.wikitroop.wikiseda.components.customized;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** ViewPager whose paging by swipe can be turned off. */
public class SwipeControlViewPager extends ViewPager {
    private boolean mPagingEnabled = true;

    public SwipeControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The && short-circuits, so when paging is disabled the superclass never sees the event
        // and it is reported as unhandled.
        return mPagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
