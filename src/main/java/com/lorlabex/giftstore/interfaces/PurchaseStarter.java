/*
 * Contract for starting a purchase from given gift window parameters.
 */
package com.lorlabex.giftstore.interfaces;

import com.lorlabex.giftstore.model.GiftWindowParams;

public interface PurchaseStarter {

    void startBuy(GiftWindowParams giftWindowParams);
}
