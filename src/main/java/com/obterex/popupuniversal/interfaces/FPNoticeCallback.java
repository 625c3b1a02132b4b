package com.obterex.popupuniversal.interfaces;

import java.util.Map;

/** What an H5 popup page tells the SDK: its calls to native code, its load and its close. */
public interface FPNoticeCallback {

    /** A call from the page: the function name and its parameters. */
    void onJavaScriptCallback(String function, Map<String, String> params);

    void onLoadOver();

    /** The page was closed by the player or by itself. */
    void onClosed();
}
