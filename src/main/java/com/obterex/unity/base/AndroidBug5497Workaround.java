package com.obterex.unity.base;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * In a full-screen window adjustResize does nothing (Android bug 5497), so a soft keyboard covers
 * the lower part of a view. This fits the view's height to the part of the window that the
 * keyboard leaves visible, and gives it its full height back when the keyboard closes.
 */
public class AndroidBug5497Workaround {

    /**
     * @param fullScreen true when the view starts at the screen's top under a hidden status bar, so
     *                   the visible frame's bottom is its usable height; false to count the frame's
     *                   own top out
     */
    public static void assistActivity(Activity activity, View view, boolean fullScreen) {
        new AndroidBug5497Workaround(view, fullScreen);
    }

    private final View view;
    private final boolean fullScreen;
    private int usableHeightPrevious;

    private AndroidBug5497Workaround(View view, boolean fullScreen) {
        this.view = view;
        this.fullScreen = fullScreen;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeView();
            }
        });
    }

    private void resizeView() {
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        int usableHeight = fullScreen ? frame.bottom : frame.height();
        if (usableHeight == usableHeightPrevious) {
            return;
        }
        usableHeightPrevious = usableHeight;
        int fullHeight = view.getRootView().getHeight();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The keyboard takes more than a quarter of the screen; a smaller change is a bar.
        lp.height = fullHeight - usableHeight > fullHeight / 4 ? usableHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        view.requestLayout();
    }
}
