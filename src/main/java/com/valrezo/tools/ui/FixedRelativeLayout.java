/*
 * A RelativeLayout that tells an optional listener about every key event before the normal
 * dispatch, and remembers its latest size. QuickActionPopup uses the listener to watch for the
 * back key while its window has focus.
 */
package com.valrezo.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class FixedRelativeLayout extends RelativeLayout {
    int lastWidth = 0;
    int lastHeight = 0;

    private KeyListener keyListener;

    public FixedRelativeLayout(Context context) {
        super(context);
    }

    public FixedRelativeLayout(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public FixedRelativeLayout(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
    }

    public void setKeyListener(KeyListener eventListener) {
        keyListener = eventListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyListener != null) {
            // The listener only observes. Its result is ignored, and the event always continues to
            // super.dispatchKeyEvent.
            keyListener.onKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Package-visible fields keep the newest size in pixels, updated after the superclass
        // handles the change.
        lastWidth = w;
        lastHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public interface KeyListener {
        abstract void onKeyEvent(KeyEvent event);
    }
}
