package com.lorlabex.tools;

/** A view laid out on a design size, scaled to the screen. */
public interface ICalRealScale {

    float calculateScale();

    float currentScale();

    int realSize(float size);

    float realSizeF(float size);
}
