package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;

/** As OnFacebookGetUserDataListener, with a text that tells what went wrong. */
public interface OnFacebookGetUserDataListener2 {

    void onSuccess(SocialUser user);

    void onError(ObterexError error, String msg);
}
