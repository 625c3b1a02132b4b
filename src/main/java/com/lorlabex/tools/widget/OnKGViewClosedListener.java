package com.lorlabex.tools.widget;

/**
 * Told when an SDK view closes or makes its choice, with the result (e.g. the chosen pay channel),
 * or null when there is none.
 */
public interface OnKGViewClosedListener {

    void onClosed(String result);
}
