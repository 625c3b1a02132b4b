package com.obterex.sdk;

import org.json.JSONObject;

/**
 * The answer of an SDK call that the game made: a JSON result, or the error that ended it.
 */
public interface ObterexCallback {

    void onSuccess(JSONObject result);

    void onError(ObterexError error);
}
