/*
 * Turns the gift store's startup data and product lists into config state that other store code
 * reads. parseData reads a JSON string field "userInfo", sets the request encryption flag, stores
 * the object through parseConfig, reads deadline and language, and sets the store status last.
 * parseItems fills iapConfigs from either an app store list or a default list, and getIapInfo
 * looks products up in that map. formatPrice turns a raw price and discount into a
 * currency-prefixed string.
 */
package com.lorlabex.giftstore.impl;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.lorlabex.giftstore.GiftStoreApi;
import com.lorlabex.giftstore.GiftStoreConfig;
import com.lorlabex.giftstore.helper.StoreStatusHelper;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftStoreConfigImpl extends GiftStoreConfig {
    
    /**
     * Keyed by product_id; each value is {formattedPrice, price, currency, product_id, diamond or
     * ""}. It stays null until parseItems succeeds once.
     */
    public ArrayMap<String, String[]> iapConfigs = null;

    @Override
    public void parseData(JSONObject data) throws JSONException {
        // "userInfo" holds JSON text rather than a nested object. If it is missing, getString
        // throws and the JSONException goes to the caller before any state changes.
        JSONObject userInfo = JsonUtil.buildJSONObject(data.getString("userInfo"));
        // A missing isDecrypt defaults to 0, so requests stay encrypted unless the server sends a
        // non-zero value.
        GiftStoreApi.encryptRequests = (userInfo.optInt("isDecrypt", 0) == 0);
        parseConfig(userInfo);
        // deadline comes from the "diamond" field and is 0 when that field is absent.
        deadline = userInfo.optLong("diamond", 0);

        String lang = userInfo.optString("lang");
        if (!TextUtils.isEmpty(lang))
            KGTools.setLang(lang);

        // The status is set only after config, deadline and language are applied, so a throw
        // earlier in the method leaves it unset.
        StoreStatusHelper.setStatus(0);
    }

    @Override
    public void parseConfig(JSONObject config) {
        // A null or empty config leaves userInfo unchanged.
        if (config != null && config.length() != 0) {
            // platform and sdkVersion are written into config before it is serialized into
            // userInfo.
            JsonUtil.put(config, "platform", "android");
            JsonUtil.put(config, "sdkVersion", "1.75");
            userInfo = StrUtil.toString(config);
        }
    }

    @Override
    public void parseItems(JSONObject config) {
        try{
            String method = config.optString("method");
            // An app store list always replaces any map already held, including a default one.
            if ("setAppStoreIapList".equals(method)) {
                JSONArray iaps = config.getJSONObject("parameters").getJSONArray("iapConfig");
                // The map is built separately and assigned only after the loop. A bad entry throws
                // out of the loop, so the previous iapConfigs stays in place.
                ArrayMap<String, String[]> amap = new ArrayMap<>(iaps.length());
                for (int i = 0; i < iaps.length(); i++) {
                    String[] attr = new String[5];
                    JSONObject iap  = iaps.getJSONObject(i);
                    String pid      = iap.getString("product_id");
                    String price    = iap.getString("price");
                    String currency = iap.getString("currency");
                    String f_price  = iap.getString("formattedPrice");
                    // Only diamond is optional. A missing product_id, price, currency or
                    // formattedPrice throws and drops the whole list.
                    String amount   = iap.optString("diamond", "");
                    attr[0] = f_price;
                    attr[1] = price;
                    attr[2] = currency;
                    attr[3] = pid;
                    attr[4] = amount;
                    // If product_id is duplicated, the later entry overwrites the earlier one.
                    amap.put(pid, attr);
                }
                iapConfigs = amap;
            } else if ("setDefaultIapList".equals(method)) {
                // A default list is ignored once any non-empty map exists. This makes the app
                // store list win whichever order the two arrive in, but it also keeps the first
                // default list when a second one comes.
                if (iapConfigs != null && !iapConfigs.isEmpty()) {
                    KGLog.i("[sdk-log-gift-store]", "[KGConfigImpl|setIapConfig]==> already set app store iap config");
                } else {
                    JSONArray iaps = config.getJSONObject("parameters").getJSONArray("iapConfig");
                    ArrayMap<String, String[]> amap = new ArrayMap<>(iaps.length());
                    for (int i = 0; i < iaps.length(); i++) {
                        String[] attr = new String[5];
                        JSONObject iap  = iaps.getJSONObject(i);
                        String pid      = iap.getString("product_id");
                        String price    = iap.getString("price");
                        String currency = iap.getString("currency");
                        String f_price  = iap.getString("formattedPrice");
                        String amount   = iap.optString("diamond", "");
                        attr[0] = f_price;
                        attr[1] = price;
                        attr[2] = currency;
                        attr[3] = pid;
                        attr[4] = amount;
                        amap.put(pid, attr);
                    }
                    iapConfigs = amap;
                }
            }
        }catch (Exception ex) {
            // Missing parameters or malformed entries end here and are only logged. A method name
            // matching neither branch does nothing.
            KGLog.e("[sdk-log-gift-store]", "[KGConfigImpl|setIapConfig]==> parse iap config failed: "  + StrUtil.toString(config), ex);
        }

    }

    @Override
    public String formatPrice(String price, String discount, String currency) {
        // Non-numeric price or discount throws NumberFormatException.
        BigDecimal b1 = new BigDecimal(price);
        BigDecimal b2 = new BigDecimal(discount);
        BigDecimal b3 = new BigDecimal("100000000");

        // Computes price * discount / 100000000, rounded half up to one decimal. For example,
        // 12345678 * 30 gives 3.7037034, which becomes "3.7".
        BigDecimal res = b1.multiply(b2);
              res = res.divide(b3, 1, BigDecimal.ROUND_HALF_UP);
        // toPlainString keeps exponent notation out of the price text.
        return currency + res.toPlainString();
    }

    @Override
    public void parseGoods(JSONObject config) {

    }

    @Override
    public String[] getIapInfo(String pid) {
        // Returns null both before any list is parsed and for an unknown product id.
        return iapConfigs == null ? null : iapConfigs.get(pid);
    }



}
