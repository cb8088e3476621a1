package com.evledor.mobile.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * GridView that, while expanded, measures to the height of all its rows rather than to the height
 * hint from its parent.
 */
public class ExpandableHeightGridView extends GridView {
    /**
     * Starts false, so the view measures as a plain GridView. setExpanded does not request a new
     * layout, so a change shows only at the next measure pass.
     */
    boolean expanded = false;

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // GridView doesn't resize its height to its content; when expanded, it is measured
        //  with a very large height hint so that all of its rows are laid out.

        if (isExpanded()) {
            // Calculate entire height by providing a very large height hint.
            // But do not use the highest 2 bits of this integer; those are
            // reserved for the MeasureSpec mode.

            super.onMeasure(widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                            View.MeasureSpec.AT_MOST));
            // The params come from the parent that is measuring this view. Writing the full height
            // into them makes the parent lay out every row instead of a scrolling window.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();

            return;

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
