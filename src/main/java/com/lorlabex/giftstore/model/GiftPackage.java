/*
 * Models one purchasable gift package parsed from JSON, together with its GiftItem lists. It
 * builds display texts for the package's price and gold cost. Price data comes from
 * GiftStoreConfig.getIapInfo(productId), and single-mall mode decides which entry of the returned
 * array is used. Results are cached in fields shared across the getters, with getGoldSpanned also
 * keyed on the config mode and deadline. toJson and getItemsJson serialize the package back into
 * JSON.
 */
package com.lorlabex.giftstore.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.lorlabex.giftstore.GiftStoreConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.helper.BitmapUtil;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.helper.PriceFormatter;
import com.lorlabex.giftstore.widget.span.CenteredImageSpan;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftPackage {

    public String id;
    public String packageId;
    public String productId;
    public String mallGroup;
    public String packageGroupId;
    public String discount;
    public int times;
    public String needTimes;
    public String gold;
    public String bonusGold;
    public String md5Code;
    public String giftPool;
    public boolean isDefault;
    public int targetScore;
    public int score;
    public int recStatus;
    public String activityTaskId;
    private String payId;
    /**
     * cachedPrice is written by both getPriceText and getGoldText, so a call to one refreshes the
     * raw price the other returns.
     */
    private String cachedPriceText;
    private String cachedPrice;
    private SpannableString cachedPriceSpanned;
    private boolean cachedPriceMode;
    private SpannableString cachedGoldSpanned;
    private long cachedDiamonds;
    private int cachedGoldMode = -1;
    public List<GiftItem> items;
    public List<GiftItem> receiveItems;
    private boolean buyStatus;

    /**
     * Only in single-mall mode does this return a number, parsed from getGoldText(true), which
     * also refreshes cachedPrice. Any exception yields 0, for example an empty or non-numeric
     * price text. So "1200" gives 1200, while "" or "1,200" gives 0. Outside single-mall mode the
     * result is always 0.
     */
    public long getGoldValue(boolean withSymbol) {
        try {
            GiftStoreConfig config = KGGiftStore.get().getConfig();
            if (config.isSingleMallMode()) {
                return Long.parseLong(getGoldText(true));
            }
        } catch (Exception e) {
            // IGNORED
        }

        return 0;
    }

    /**
     * Puts bonusGold, formatted with group separators, in place of the "{0}" placeholder in the
     * reward-worths string resource.
     */
    public String getRewardWorthsText() {
        Activity activity = KGTools.getActivity();
        return StrUtil.format(
                UIUtil.getString(activity, R.string.kg_gift_store__reward_worths_gold_coins),
                "{0}", GiftStoreHelper.formatWithSeparator(bonusGold, ""));
    }

    /**
     * Keys read with get* are required and throw JSONException when missing: package_id,
     * product_id, mall_group, discount, times, gold, bonus_gold and md5_code. A failure inside any
     * nested item also aborts the whole parse.
     */
    public void parse(JSONObject jsonObject) throws JSONException {
        id = jsonObject.optString("id");
        payId = jsonObject.optString("pay_id");
        packageId = jsonObject.getString("package_id");
        productId = jsonObject.getString("product_id");
        mallGroup = jsonObject.getString("mall_group");
        packageGroupId = jsonObject.optString("package_group_id");
        discount = jsonObject.getString("discount");
        times = jsonObject.getInt("times");
        needTimes = jsonObject.optString("need_times");
        gold = jsonObject.getString("gold");
        bonusGold = jsonObject.getString("bonus_gold");
        md5Code = jsonObject.getString("md5_code");
        giftPool = jsonObject.optString("gift_pool");
        isDefault = jsonObject.optBoolean("is_default");
        jsonObject.optString("package_label");
        targetScore = jsonObject.optInt("target_score");
        score = jsonObject.optInt("score");
        recStatus = jsonObject.optInt("rec_status");
        activityTaskId = jsonObject.optString("activity_task_id");

        JSONArray giftItems = jsonObject.optJSONArray("gift_package_item");
        // Both item lists are always created, even when the array is absent. After parse they are
        // empty rather than null.
        items = new ArrayList<>();
        if (giftItems != null) {
            for (int i = 0; i < giftItems.length(); ++i) {
                GiftItem item = new GiftItem();
                item.parse(giftItems.getJSONObject(i));
                items.add(item);
            }
        }

        JSONArray receivedItems = jsonObject.optJSONArray("receive_package_item");
        receiveItems = new ArrayList<>();
        if (receivedItems != null) {
            for (int ix = 0; ix < receivedItems.length(); ++ix) {
                GiftItem item = new GiftItem();
                item.parse(receivedItems.getJSONObject(ix));
                receiveItems.add(item);
            }
        }
        buyStatus = jsonObject.optBoolean("buy_status", false);
    }

    /**
     * getIapInfo(productId) supplies the fields. Single-mall mode uses fields[4] formatted with
     * discount; otherwise text is built from fields[1], discount and fields[2], with fields[0] as
     * the raw price. A null result keeps the previous cache, and "" is returned if nothing was
     * ever cached.
     */
    public String getPriceText(boolean refresh) {
        // With refresh false, an earlier non-null text is reused without touching the config. With
        // refresh true, getIapInfo is consulted again.
        if (cachedPriceText == null || refresh) {
            GiftStoreConfig config = KGGiftStore.get().getConfig();
            String[] fields = config.getIapInfo(productId);
            if (fields != null) {
                if (config.isSingleMallMode()) {
                    cachedPrice = fields[4];
                    cachedPriceText = "" + PriceFormatter.format(fields[4], discount);
                } else {
                    cachedPrice = fields[0];
                    cachedPriceText = config.formatPrice(fields[1], discount, fields[2]);
                }
            }
        }

        return cachedPriceText == null ? "" : cachedPriceText;
    }

    public boolean isBuyStatus() {
        return buyStatus;
    }

    public String getFreeText() {
        return UIUtil.getString(KGTools.getActivity(), R.string.kg_gift_store__free);
    }

    /**
     * Picks the same array entry as getPriceText, 4 in single-mall mode and 0 otherwise, but
     * returns it unformatted.
     */
    public String getGoldText(boolean refresh) {
        if (cachedPrice == null || refresh) {
            GiftStoreConfig config = KGGiftStore.get().getConfig();
            String[] fields = config.getIapInfo(productId);
            if (fields != null) {
                if (config.isSingleMallMode()) {
                    cachedPrice = fields[4];
                } else {
                    cachedPrice = fields[0];
                }
            }
        }

        return cachedPrice == null ? "" : cachedPrice;
    }


    /**
     * A package counts as free only when payId equals this fixed string. A null payId just gives
     * false, because equals is called on the literal.
     */
    public boolean isFreePackage() {
        return "com.obterex.free".equals(payId);
    }

    /** A free package with no times left has been claimed: it takes no tap. */
    public boolean isClaimed() {
        return isFreePackage() && times == 0;
    }

    /** The buy button's text: the gold price, or for a free package "free", or "claimed" once claimed. */
    public CharSequence getBuyLabel() {
        if (!isFreePackage()) {
            return getGoldSpanned();
        }
        return isClaimed() ? UIUtil.getString(KGTools.getActivity(), "kg_gift_store__optional_claimed") : getFreeText();
    }

    /**
     * The cache is rebuilt when it is empty or when single-mall mode has flipped since the last
     * build. Each rebuild calls getPriceText(true), so it re-reads the config.
     */
    public Spanned getPriceSpanned() {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        if ((cachedPriceSpanned == null) || (cachedPriceMode != config.isSingleMallMode())) {
            cachedPriceMode = config.isSingleMallMode();
            if (config.isSingleMallMode()) {
                // The icon is decoded at realSize(24) and then resized to realSize(30).
                Bitmap iconBitmap = ImgLoader.getDecoder()
                        .decodeFromAssets("kg-gift-store/sdk__gift_diamond.png", null,
                                KGGiftStore.realSize(24.0F), KGGiftStore.realSize(24.0F));
                // 缩放图片
                iconBitmap = BitmapUtil.resizeBitmap(iconBitmap, KGGiftStore.realSize(30.0F), KGGiftStore.realSize(30.0F));

                // The first of the two leading spaces is covered by the diamond icon span on
                // [0,1). The second space remains as a gap between the icon and the price.
                String price = "  " + getPriceText(true);
                cachedPriceSpanned = new SpannableString(price);
                CenteredImageSpan centerImageSpan = new CenteredImageSpan(KGTools.getActivity(), iconBitmap);
                cachedPriceSpanned.setSpan(centerImageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                cachedPriceSpanned = new SpannableString(getPriceText(true));
            }
        }

        return cachedPriceSpanned;
    }

    public Spanned getGoldSpanned() {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        int mode = config.getMode();
        // The cache key is the config mode plus the diamond balance (deadline). A change in either
        // rebuilds the text.
        if (cachedGoldSpanned != null && mode == cachedGoldMode && cachedDiamonds == config.deadline) {
            return cachedGoldSpanned;
        }

        // The new key is stored before the build, so the next call with the same mode and deadline
        // returns this result.
        cachedDiamonds = config.deadline;
        cachedGoldMode = mode;

        // The icon is decoded and resized on every rebuild, even when it is used only in
        // single-mall mode.
        Bitmap iconBitmap = ImgLoader.getDecoder()
                .decodeFromAssets("kg-gift-store/sdk__gift_diamond.png", null,
                        KGGiftStore.realSize(24.0F), KGGiftStore.realSize(24.0F));
        iconBitmap = BitmapUtil.resizeBitmap(iconBitmap,
                KGGiftStore.realSize(30.0F), KGGiftStore.realSize(30.0F));
        if (config.isSingleMallMode()) {
            String price = "  " + getGoldText(true);
            cachedGoldSpanned = new SpannableString(price);
            CenteredImageSpan centerImageSpan = new CenteredImageSpan(KGTools.getActivity(), iconBitmap);
            cachedGoldSpanned.setSpan(centerImageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // 超过最大额度
            if (getGoldValue(true) > config.deadline) {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#e45050"));
                cachedGoldSpanned.setSpan(colorSpan, 1, cachedGoldSpanned.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else {
            cachedGoldSpanned = new SpannableString(getGoldText(true));
        }

        return cachedGoldSpanned;
    }

    /**
     * times 1 gives the "only once" text, and 2 to 99 give the count text with "{0}" replaced; for
     * example, times 5 gives "5". Zero, negative values and 100 or more give "".
     */
    public String getRemainingText() {
        if (times == 1) {
            return UIUtil.getString(KGTools.getActivity(), R.string.kg_gift_store__only_once);
        } else if (times > 1 && times < 100) {
            Activity activity = KGTools.getActivity();
            return StrUtil.format(UIUtil.getString(activity, R.string.kg_gift_store__remaining_count),
                    "{0}", Integer.toString(times));
        }

        return "";
    }

    /**
     * Requires items to be non-null, which parse guarantees. Each item adds "id":"nums", as in
     * {"A":"3","B":"1"}. The trailing comma is cut only when length is over 1, that is, when at
     * least one item was written. An empty list gives {}.
     */
    public String getItemsJson() {
        // {"item_id":"num"}
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('{');
        for (GiftItem item : items) {
            jsonBuilder.append('"').append(item.itemId).append("\":\"").append(item.nums).append("\",");
        }
        if (jsonBuilder.length() > 1) {
            jsonBuilder.setLength(jsonBuilder.length() - 1);
        }

        jsonBuilder.append('}');
        return jsonBuilder.toString();
    }

    /**
     * Writes only the base package fields. target_score, score, rec_status, activity_task_id,
     * buy_status and receive_package_item are left out. Items are written from their stored raw
     * JSON, so every original item key is kept.
     */
    public JSONObject toJson() {
        JSONObject rootJson = new JSONObject();
        JsonUtil.put(rootJson, "id", id);
        JsonUtil.put(rootJson, "pay_id", payId);
        JsonUtil.put(rootJson, "package_id", packageId);
        JsonUtil.put(rootJson, "product_id", productId);
        JsonUtil.put(rootJson, "mall_group", mallGroup);
        JsonUtil.put(rootJson, "package_group_id", packageGroupId);
        JsonUtil.put(rootJson, "discount", discount);
        JsonUtil.put(rootJson, "times", times);
        JsonUtil.put(rootJson, "need_times", needTimes);
        JsonUtil.put(rootJson, "gold", gold);
        JsonUtil.put(rootJson, "bonus_gold", bonusGold);
        JsonUtil.put(rootJson, "md5_code", md5Code);
        JsonUtil.put(rootJson, "gift_pool", giftPool);
        JsonUtil.put(rootJson, "is_default", isDefault);

        JSONArray giftJsonArray = new JSONArray();
        if (items != null) {
            for (GiftItem item : items) {
                giftJsonArray.put(item.getRawJson());
            }
        }

        JsonUtil.put(rootJson, "gift_package_item", giftJsonArray);

        return rootJson;
    }
}
