package com.lorlabex.tools;

/** A view laid out on a design size, scaled to the screen. */
public interface ICalRealScale {

    float calculateScale();

    float currentScale();

    /** A design size on the screen, truncated toward zero. */
    default int realSize(float size) {
        return (int) (currentScale() * size);
    }

    default float realSizeF(float size) {
        return currentScale() * size;
    }
}
