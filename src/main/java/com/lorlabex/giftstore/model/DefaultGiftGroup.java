/*
 * A GiftWindow subclass that only passes 1 to the GiftWindow constructor.
 */
package com.lorlabex.giftstore.model;

public class DefaultGiftGroup extends GiftWindow {

    public DefaultGiftGroup() {
        super(1);
    }

}
