package com.obterex.popupuniversal.interfaces;

import org.json.JSONObject;

/** The game's side: every result of the popup SDK, as {code, type, message, data}. */
public interface OnFPPopupUniversalCallback {
    void sendMessage(JSONObject json);
}
