/*
 * Callback for a Facebook permission request: success, or the failure's error.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

public interface OnFacebookAskPermissionListener {

    void onSuccess();

    void onError(ObterexError error);
}
