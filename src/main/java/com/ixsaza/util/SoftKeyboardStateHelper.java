/*
 * Watches the global layouts of a root view and takes the soft keyboard as open when the window's
 * visible frame is shorter than the root view by more than a quarter of its height. The opened
 * flag makes listeners hear only the transitions, each once, not every layout pass.
 */
package com.ixsaza.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new ArrayList<SoftKeyboardStateListener>();
    private final View root;
    private boolean opened;

    public SoftKeyboardStateHelper(View root) {
        this.root = root;
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        int total = root.getRootView().getHeight();
        // On a 1920 px root the threshold is 480; a visible frame of 1100 px gives 820, reported
        // as the keyboard height, which also counts anything else outside the visible frame, such
        // as the status bar.
        int diff = total - r.height();
        if (!opened && diff > total / 4) {
            opened = true;
            for (SoftKeyboardStateListener l : listeners) {
                l.onSoftKeyboardOpened(diff);
            }
        } else if (opened && diff <= total / 4) {
            opened = false;
            for (SoftKeyboardStateListener l : listeners) {
                l.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }
}
