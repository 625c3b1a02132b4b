package com.obterex.sdk.account.eagle;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.obterex.sdk.account.ObterexAccountType;

import org.json.JSONObject;

/**
 * The account module's tracker: it records each social sign-in, the account it was made with and
 * how it ended.
 */
public final class AccountEagle {

    private static final String TAG = "sdk-log-eagle";

    private AccountEagle() {
    }

    /** The account that a sign-in was made with; uid and token stay out when they are null. */
    public static JSONObject authInfo(ObterexAccountType type, String uid, String token) {
        JSONObject info = JsonUtil.put("type", type.name());
        JsonUtil.put(info, "uid", uid);
        JsonUtil.put(info, "token", token);
        return info;
    }

    /** Records how a sign-in ended: code 0 and "ok" on success, the error's code and text else. */
    public static void socialAuth(JSONObject authInfo, boolean success, int code, String msg) {
        // The token is a credential: the record names the account and the outcome only.
        JSONObject record = JsonUtil.put("type", authInfo.optString("type"));
        JsonUtil.put(record, "uid", authInfo.optString("uid", null));
        JsonUtil.put(record, "success", success);
        JsonUtil.put(record, "code", code);
        JsonUtil.put(record, "msg", msg);
        if (success) {
            KGLog.i(TAG, "[AccountEagle|socialAuth]==> ", record);
        } else {
            KGLog.w(TAG, "[AccountEagle|socialAuth]==> " + record);
        }
    }
}
