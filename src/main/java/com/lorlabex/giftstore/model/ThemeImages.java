/*
 * Keeps theme image values in a string map filled from a JSON object. They are read back either by
 * key through getImages or through fixed getters whose names mirror the snake_case keys. The map
 * starts empty, so each getter returns null until load has put its key.
 * ActivityInfo.getPayProgress reads pay_progress_ keys from it directly.
 */
package com.lorlabex.giftstore.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class ThemeImages {
    /**
     * Created in the constructor and never reassigned, so it is never null.
     */
    private Map<String, String> images;

    public ThemeImages() {
        this.images = new HashMap<>();
    }

    /**
     * Adds every top-level key of json to the map. Calling it again overwrites keys that repeat
     * and keeps the rest, and a null json throws NullPointerException.
     */
    public void load(final JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString stores non-string values in text form, e.g. the number 3 is stored as the
            // string 3.
            images.put(key, json.optString(key));
        }
    }
    /**
     * Returns the live map itself, so puts or removals by a caller change what the getters return.
     */
    public Map<String, String> getImages() {
        return images;
    }

    public String getSingleGroupSalesTimeHourglass() {
        return images.get("single_group_sales_time_hourglass");
    }

    public String getSingleGroupSalesButtonLeft() {
        return images.get("single_group_sales_button_left");
    }

    public String getSingleGroupSalesButtonRight() {
        return images.get("single_group_sales_button_right");
    }

    public String getSingleGroupSalesDiscountBackground() {
        return images.get("single_group_sales_discount_background");
    }

    public String getSingleGroupSalesButtonBg() {
        return images.get("single_group_sales_button_bg");
    }

    public String getBuyNSendMQuestionMark() {
        return images.get("buy_n_send_m_question_mark");
    }

    public String getBuyNSendMTimeBackground() {
        return images.get("buy_n_send_m_time_background");
    }

    /**
     * index % 3 cycles through three backgrounds: index 4 gives _1 and index 5 gives _2. Java
     * keeps the sign for a negative index, so -1 gives -1, lands in default and returns _0.
     */
    public String getBuyNSendMGiftBackground(int index) {
        switch (index % 3) {
            case 0:
                return images.get("buy_n_send_m_gift_background_0");
            case 1:
                return images.get("buy_n_send_m_gift_background_1");
            case 2:
                return images.get("buy_n_send_m_gift_background_2");
            default:
                return images.get("buy_n_send_m_gift_background_0");
        }
    }

    public String getBuyNSendMSmallMaskLayer1() {
        return images.get("buy_n_send_m_small_mask_layer_1");
    }

    /**
     * The two mask-layer getters read different keys, one with a _1 suffix and one without, and
     * neither falls back to the other.
     */
    public String getBuyNSendMSmallMaskLayer() {
        return images.get("buy_n_send_m_small_mask_layer");
    }

    public String getBuyNSendMButton() {
        return images.get("buy_n_send_m_button");
    }

    public String getBuyNSendMButtonBg() {
        return images.get("buy_n_send_m_button_bg");
    }

    public String getBuyNSendMPackageBackground() {
        return images.get("buy_n_send_m_package_background");
    }

    public String getBuyNSendMTimeHourglass() {
        return images.get("buy_n_send_m_time_hourglass");
    }

    public String getBuyNSendMBigMaskLayer() {
        return images.get("buy_n_send_m_big_mask_layer");
    }

    public String getBuyNSendMBackButton() {
        return images.get("buy_n_send_m_back_button");
    }

    public String getAccumulatedSpendNSelectedBoxBg() {
        return images.get("accumulated_spend_n_selected_box_bg");
    }

    public String getAccumulatedSpendNSelectedBoxNormal() {
        return images.get("accumulated_spend_n_selected_box_normal");
    }

    public String getAccumulatedSpendNSelectedBoxLight() {
        return images.get("accumulated_spend_n_selected_box_light");
    }

    public String getAccumulatedSpendNBigMaskLayer() {
        return images.get("accumulated_spend_n_big_mask_layer");
    }

    public String getAccumulatedSpendNBackButton() {
        return images.get("accumulated_spend_n_back_button");
    }

    public String getAccumulatedSpendNButtonBg() {
        return images.get("accumulated_spend_n_button_bg");
    }

    public String getAccumulatedSpendNQuestionMark() {
        return images.get("accumulated_spend_n_question_mark");
    }

    public String getAccumulatedSpendNTimeHourglass() {
        return images.get("accumulated_spend_n_time_hourglass");
    }

    public String getAccumulatedSpendNBottomBg() {
        return images.get("accumulated_spend_n_bottom_bg");
    }

    public String getAccumulatedSpendNProgressBarTop() {
        return images.get("accumulated_spend_n_progress_bar_top");
    }

    public String getAccumulatedSpendNProgressBarBg() {
        return images.get("accumulated_spend_n_progress_bar_bg");
    }

    public String getAccumulatedSpendNItemTips() {
        return images.get("accumulated_spend_n_item_tips");
    }

    /**
     * This getter and the next differ only by a trailing d in the key, free_box_receive versus
     * free_box_received, and each returns null on its own when its key is missing.
     */
    public String getAccumulatedSpendNFreeBoxReceive() {
        return images.get("accumulated_spend_n_free_box_receive");
    }

    public String getAccumulatedSpendNFreeBoxReceived() {
        return images.get("accumulated_spend_n_free_box_received");
    }

    public String getAccumulatedSpendNFreeTxtReceiveBg() {
        return images.get("accumulated_spend_n_free_txt_receive_bg");
    }

    public String getAccumulatedSpendNFreeBoxReceiveBg() {
        return images.get("accumulated_spend_n_free_box_receive_bg");
    }

    /**
     * Like every fixed getter, this one takes its value straight from the map with no default.
     */
    public String getAccumulatedSpendNBoxOpen() {
        return images.get("accumulated_spend_n_box_open");
    }
}
