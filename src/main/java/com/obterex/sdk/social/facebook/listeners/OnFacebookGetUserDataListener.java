/*
 * Callback that gets the signed-in player's profile as a SocialUser, or an error.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;

public interface OnFacebookGetUserDataListener {

    void onSuccess(SocialUser user);

    void onError(ObterexError error);
}
