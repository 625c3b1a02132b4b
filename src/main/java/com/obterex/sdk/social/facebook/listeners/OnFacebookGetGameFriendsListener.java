/*
 * Callback that gets the player's game friends as a JSON array, or an error.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

import org.json.JSONArray;

public interface OnFacebookGetGameFriendsListener {

    void onSuccess(JSONArray friends);

    void onError(ObterexError error);
}
