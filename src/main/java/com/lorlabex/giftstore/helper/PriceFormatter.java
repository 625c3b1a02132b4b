package com.lorlabex.giftstore.helper;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The price text of diamond ("single mall") mode: the diamond amount scaled by the package's
 * discount, which is a percentage (the same scale GiftStoreConfigImpl.formatPrice uses for money
 * prices). For example, 120 diamonds with discount "500" give "600".
 */
public final class PriceFormatter {

    private PriceFormatter() {
    }

    /**
     * Whole diamonds, rounded half up. An empty amount (the iap list gave no diamond price) gives
     * "". A non-numeric amount or discount throws NumberFormatException, as formatPrice does.
     */
    public static String format(String diamondAmount, String discount) {
        if (TextUtils.isEmpty(diamondAmount)) {
            return "";
        }
        BigDecimal amount = new BigDecimal(diamondAmount).multiply(new BigDecimal(discount));
        return amount.divide(new BigDecimal(100), 0, RoundingMode.HALF_UP).toPlainString();
    }
}
