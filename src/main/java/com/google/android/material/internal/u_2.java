/*
 * Static view helpers for applying system window insets as relative padding, converting dp to
 * pixels, finding the content view and its overlay, summing ancestor elevation, checking layout
 * direction, mapping tint-mode codes and focusing a view with the soft keyboard. The
 * attribute-driven overload reads which edges to pad, then hands a listener to the core overload.
 * The core overload records the view's padding once and gives every inset dispatch a fresh copy,
 * so insets are added to the original padding rather than piling up. Insets are requested as soon
 * as the view is attached.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.R;

public class u_2 {
    public static void doOnApplyWindowInsets(View view, AttributeSet attrs, int defStyleAttr, int defStyleRes, final OnApplyWindowInsetsListener listener) {
        // The TypedArray is recycled right after the three flags are read because it is a pooled
        // resource. There is no top flag, so top padding never takes insets.
        TypedArray s = view.getContext().obtainStyledAttributes(attrs, R.styleable.Insets, defStyleAttr, defStyleRes);
        final boolean paddingBottom = s.getBoolean(R.styleable.Insets_paddingBottomSystemWindowInsets, false);
        final boolean paddingLeft = s.getBoolean(R.styleable.Insets_paddingLeftSystemWindowInsets, false);
        final boolean paddingRight = s.getBoolean(R.styleable.Insets_paddingRightSystemWindowInsets, false);
        s.recycle();
        doOnApplyWindowInsets(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, RelativePadding padding) {
                if (paddingBottom) {
                    padding.bottom += insets.getSystemWindowInsetBottom();
                }
                // Left and right insets map to start or end by layout direction. For example, in
                // LTR a start padding of 16 with a left inset of 24 becomes 40, while in RTL the
                // 24 goes to end instead.
                boolean isRtl = u_2.isLayoutRtl(view);
                if (paddingLeft) {
                    if (isRtl) {
                        padding.end += insets.getSystemWindowInsetLeft();
                    } else {
                        padding.start += insets.getSystemWindowInsetLeft();
                    }
                }
                if (paddingRight) {
                    if (isRtl) {
                        padding.start += insets.getSystemWindowInsetRight();
                    } else {
                        padding.end += insets.getSystemWindowInsetRight();
                    }
                }
                padding.applyToView(view);
                // Without a caller listener, the insets are returned as received rather than
                // consumed.
                if (listener != null) {
                    return listener.onApplyWindowInsets(view, insets, padding);
                }
                return insets;
            }
        });
    }

    public interface OnApplyWindowInsetsListener {
        WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, RelativePadding padding);
    }

    public static void doOnApplyWindowInsets(final View view, final OnApplyWindowInsetsListener listener) {
        // Captured once at registration. Each dispatch copies it, so repeated inset passes do not
        // build on padding already applied.
        final RelativePadding initialPadding = new RelativePadding(ViewCompat.getPaddingStart(view), view.getPaddingTop(), ViewCompat.getPaddingEnd(view), view.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(view, new androidx.core.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                return listener.onApplyWindowInsets(v, insets, new RelativePadding(initialPadding));
            }
        });
        requestApplyInsetsWhenAttached(view);
    }

    public static float dpToPx(Context context, int dps) {
        // 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
    }

    public static Integer getBackgroundColor(View view) {
        // Returns null for any background that is not a ColorDrawable, including no background at
        // all.
        return view.getBackground() instanceof ColorDrawable ? Integer.valueOf(((ColorDrawable) view.getBackground()).getColor()) : null;
    }

    public static ViewGroup getContentView(View view) {
        if (view == null) {
            return null;
        }
        // Prefers the window's android.R.id.content. Otherwise it falls back to the root itself,
        // unless the view is its own root, as a detached view is; in that case it returns null.
        View rootView = view.getRootView();
        ViewGroup parent = (ViewGroup) rootView.findViewById(android.R.id.content);
        if (parent != null) {
            return parent;
        }
        if (rootView != view && (rootView instanceof ViewGroup)) {
            return (ViewGroup) rootView;
        }
        return null;
    }

    public static ViewOverlayImpl getContentViewOverlay(View view) {
        return getOverlay(getContentView(view));
    }

    public static ViewOverlayImpl getOverlay(View view) {
        // Null-safe, so getContentViewOverlay returns null when no content view is found.
        if (view == null) {
            return null;
        }
        return ViewUtils.getOverlay(view);
    }

    public static float getParentAbsoluteElevation(View view) {
        float accumulatedElevation = 0.0f;
        ViewParent viewParent = view.getParent();
        // Walks up while parents are Views and stops at the first parent that is not. The view's
        // own elevation is excluded; for example, ancestors at 4 and 2 give 6.
        while (viewParent instanceof View) {
            accumulatedElevation += ViewCompat.getElevation((View) viewParent);
            viewParent = viewParent.getParent();
        }
        return accumulatedElevation;
    }

    public static boolean isLayoutRtl(View view) {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Codes other than the six handled return defaultMode. For example, 14 gives MULTIPLY, and 7
     * gives whatever default was passed.
     */
    public static Mode parseTintMode(int tintMode, Mode defaultMode) {
        if (tintMode == 3) {
            return Mode.SRC_OVER;
        }
        if (tintMode == 5) {
            return Mode.SRC_IN;
        }
        if (tintMode == 9) {
            return Mode.SRC_ATOP;
        }
        switch (tintMode) {
            case 14:
                return Mode.MULTIPLY;
            case 15:
                return Mode.SCREEN;
            case 16:
                return Mode.ADD;
            default:
                return defaultMode;
        }
    }

    public static void requestApplyInsetsWhenAttached(final View view) {
        if (ViewCompat.isAttachedToWindow(view)) {
            ViewCompat.requestApplyInsets(view);
        } else {
            // The listener removes itself on first attach, so insets are requested once and a
            // later detach and reattach does not repeat the request.
            view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    view.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(view);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    public static void requestFocusAndShowKeyboard(final View view) {
        view.requestFocus();
        // Showing the keyboard is posted so it runs after the focus request has been handled.
        view.post(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Mutable padding in relative terms.
     */
    public static class RelativePadding {
        public int bottom;
        public int start;
        public int end;
        public int top;

        /**
         * The fields hold start and end rather than left and right so that applyToView lets the
         * layout direction decide the sides.
         */
        public RelativePadding(int start, int top, int end, int bottom) {
            this.start = start;
            this.top = top;
            this.end = end;
            this.bottom = bottom;
        }

        /**
         * Used for each inset dispatch so that changes never reach the captured original.
         */
        public RelativePadding(RelativePadding other) {
            this.start = other.start;
            this.top = other.top;
            this.end = other.end;
            this.bottom = other.bottom;
        }

        public void applyToView(View view) {
            ViewCompat.setPaddingRelative(view, this.start, this.top, this.end, this.bottom);
        }
    }
}
