package com.milavia.sdk.base.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.milavia.sdk.base.FunSdk;

/**
 * Sizes from a design ("axure") screen to the game's screen: the scale is the smaller of the two
 * ratios, so a design box keeps its shape and fits the screen.
 */
public final class FunSizeAdapter {

    private final int mScWidth, mScHeight;
    private final float mScale;

    private FunSizeAdapter(int axureWidth, int axureHeight) {
        Activity activity = FunSdk.getActivity();
        DisplayMetrics metrics = (activity != null ? activity.getResources() : Resources.getSystem()).getDisplayMetrics();
        mScWidth = metrics.widthPixels;
        mScHeight = metrics.heightPixels;
        mScale = Math.min(mScWidth / (float) axureWidth, mScHeight / (float) axureHeight);
    }

    /** An adapter for a design of axureWidth x axureHeight on the current screen. */
    public static FunSizeAdapter obtain(int axureWidth, int axureHeight) {
        return new FunSizeAdapter(axureWidth, axureHeight);
    }

    public float realScale() {
        return mScale;
    }

    public int realSize(float size) {
        return (int) (size * mScale);
    }

    public float realSizeF(float size) {
        return size * mScale;
    }

    public int scWidth() {
        return mScWidth;
    }

    public int scHeight() {
        return mScHeight;
    }
}
