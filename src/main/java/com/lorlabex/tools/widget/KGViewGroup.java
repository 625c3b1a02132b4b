package com.lorlabex.tools.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorlabex.tools.KGWindowManager;

/**
 * A window of the SDK, shown over the game's activity. While attached it is registered with
 * KGWindowManager under its identifier (by default its class name) and its group, unless it is a
 * part of another window (setIsAddToWindowManager(false)).
 */
public class KGViewGroup extends RelativeLayout {

    private String mWindowIdentifier = getClass().getName();
    private String mWindowGroup = "";
    private boolean mIsAddToWindowManager = true;
    private boolean mDetached;

    public KGViewGroup(Context context) {
        super(context);
    }

    public String getWindowIdentifier() {
        return mWindowIdentifier;
    }

    public void setWindowIdentifier(String identifier) {
        mWindowIdentifier = identifier;
    }

    public String getWindowGroup() {
        return mWindowGroup;
    }

    public void setWindowGroup(String group) {
        mWindowGroup = group;
    }

    public void setWindowGroupAndId(String group, String identifier) {
        mWindowGroup = group;
        mWindowIdentifier = identifier;
    }

    public void setIsAddToWindowManager(boolean isAdd) {
        mIsAddToWindowManager = isAdd;
    }

    /** True once the window has left the screen. */
    public boolean isDetached() {
        return mDetached;
    }

    /** Removes the window from the screen. */
    public void closeCurrentWindow() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDetached = false;
        if (mIsAddToWindowManager) {
            KGWindowManager.add(this);
        }
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDetached = true;
        KGWindowManager.remove(this);
        onDetached();
    }

    protected void onAttached() {
    }

    protected void onDetached() {
    }
}
