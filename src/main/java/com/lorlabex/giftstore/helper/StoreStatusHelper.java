package com.lorlabex.giftstore.helper;

import com.lorlabex.tools.KGLog;

/**
 * Holds the gift store's status code; initWithConfig resets it to 0 when it parses a new config.
 */
public final class StoreStatusHelper {

    private static volatile int sStatus;

    private StoreStatusHelper() {
    }

    public static void setStatus(int status) {
        sStatus = status;
        KGLog.i("[sdk-log-gift-store]", "[StoreStatusHelper|setStatus]==> ", status);
    }
}
