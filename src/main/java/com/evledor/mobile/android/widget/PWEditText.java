/*
 * Edit text that reports a guessed soft-keyboard state to one optional listener. Gaining focus
 * reports open, losing focus reports closed, and a released back key seen before the input method
 * reports closed. With no listener set, none of these paths does anything beyond the default
 * behavior.
 */
package com.evledor.mobile.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

public class PWEditText extends AppCompatEditText {
    /**
     * Holds at most one listener; each setPWKeyboardListener call replaces it, and null turns
     * notifications off.
     */
    PWKeyboardListener keyboardListener;
    public PWEditText(Context context) {
        super(context);
    }
    public PWEditText(Context context,
                      @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    public PWEditText(Context context,
                      @Nullable AttributeSet attrs,
                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Reports open when focus is gained and closed when focus is lost.
        if(null != keyboardListener) {
            keyboardListener.onKeyboardStateChanged(this, focused);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode,
                               KeyEvent event) {
        // back key released while the keyboard is up: tell the listener the keyboard is closing
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(null != keyboardListener) {
                keyboardListener.onKeyboardStateChanged(this, false);
            }
        }
        // The event is passed on and its result returned, so the back key is not consumed; a later
        // focus loss can then report closed a second time.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setPWKeyboardListener(PWKeyboardListener listener){
        this.keyboardListener = listener;
    }
    public interface PWKeyboardListener {
        void onKeyboardStateChanged(PWEditText view, boolean open);
    }
}
