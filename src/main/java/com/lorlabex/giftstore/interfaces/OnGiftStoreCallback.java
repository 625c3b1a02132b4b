package com.lorlabex.giftstore.interfaces;

import org.json.JSONObject;

/**
 * The game's callback for everything the gift store reports to it. Each call carries
 * {"code":0,"message":"ok","data":{"type":T,...}}, where T is "init", "trigger_entrance_info",
 * "popup", "tips", "requestGameTips", "openObterexPay" or "changeMallType".
 */
public interface OnGiftStoreCallback {

    void onGiftStoreCallback(JSONObject response);
}
