package com.lorlabex.privacy.util;

/**
 * The privacy popup's scale, shared with the rows of its item list. The popup sets it when it is
 * built; until then it is 1.
 */
public final class ScaleUtil {

    private static final ScaleUtil sInstance = new ScaleUtil();

    private float mScale = 1f;

    private ScaleUtil() {
    }

    public static ScaleUtil INSTANCE() {
        return sInstance;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public float currentScale() {
        return mScale;
    }

    public int realSize(float size) {
        return (int) (mScale * size);
    }

    public float realSizeF(float size) {
        return mScale * size;
    }
}
