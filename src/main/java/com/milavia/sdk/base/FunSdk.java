package com.milavia.sdk.base;

import android.app.Activity;

import com.lorlabex.tools.KGTools;

/**
 * The base library's entry to the game: its activity is the one the game's activity base hands to
 * the SDK on create (KGTools.init), so the popups and stored values work on it.
 */
public final class FunSdk {

    private FunSdk() {
    }

    public static Activity getActivity() {
        return KGTools.getActivity();
    }
}
