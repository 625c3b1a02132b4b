/*
 * Notified by makeView after the web view is attached, with the stored address.
 */
package com.obterex.unity.fpc;

public interface FPCWebViewCallback {
    void onWebViewLayout(FPCWebView webView, String url);
}
