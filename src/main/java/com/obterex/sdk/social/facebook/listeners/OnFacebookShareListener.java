package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

public interface OnFacebookShareListener {

    /** The post that the share made; null when the user shared through a way that gives no id. */
    void onSuccess(String postId);

    void onError(ObterexError error);
}
