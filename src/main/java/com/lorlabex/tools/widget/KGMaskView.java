package com.lorlabex.tools.widget;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;

/**
 * The payment wait mask: a full-screen translucent layer with a loading indicator that takes every
 * touch while a purchase is under way. It closes itself a given number of seconds after it is
 * shown; resetCloseTime starts that count again.
 */
public class KGMaskView extends KGViewGroup {

    private final Runnable mCloseTask = new Runnable() {
        @Override
        public void run() {
            closeCurrentWindow();
        }
    };
    private int mCloseTimeSeconds;

    public KGMaskView(Context context, int closeTimeSeconds) {
        super(context);
        mCloseTimeSeconds = closeTimeSeconds;
        setBackgroundColor(UIUtil.getColor(context, "kg_tools__transparent_150"));

        ProgressBar indicator = new ProgressBar(context);
        indicator.setIndeterminate(true);
        int size = UIUtil.dp2px(context, 48);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(indicator, params);
    }

    /** Closes the mask the given number of seconds from now (from when it is shown, if it is not yet). */
    public void resetCloseTime(int seconds) {
        mCloseTimeSeconds = seconds;
        if (isAttachedToWindow()) {
            startCountdown();
        }
    }

    private void startCountdown() {
        Handler handler = ThreadUtil.UIHandler();
        handler.removeCallbacks(mCloseTask);
        handler.postDelayed(mCloseTask, Math.max(0, mCloseTimeSeconds) * 1000L);
    }

    @Override
    protected void onAttached() {
        startCountdown();
    }

    @Override
    protected void onDetached() {
        ThreadUtil.UIHandler().removeCallbacks(mCloseTask);
    }

    /** Takes every touch, so nothing beneath the mask can be tapped. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
