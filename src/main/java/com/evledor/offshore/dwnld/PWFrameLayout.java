/*
 * A FrameLayout that can take over every touch gesture from its children: while consumeTouches is
 * set, onInterceptTouchEvent returns true, so events go to this layout instead of the child views.
 * All constructors chain to the three-argument one, which clears the flag.
 */
package com.evledor.offshore.dwnld;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * EvleDor version of a {@link FrameLayout}.
 */
public class PWFrameLayout extends FrameLayout {
    // when set, all touch events are intercepted by this layout
    private boolean consumeTouches;

    public PWFrameLayout(Context context) {
        this(context, null);
    }

    private void resetConsumeTouches(){
        consumeTouches = false;
    }

    public PWFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PWFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resetConsumeTouches();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if ( consumeTouches ) {
            return true;
        }


        return super.onInterceptTouchEvent(ev);
    }
}
