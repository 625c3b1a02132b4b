package com.lorlabex.giftstore.impl.views;

import com.lorlabex.giftstore.model.GiftItem;

/**
 * Tip for one gift item that has no detail items: the detail view's panel (icon, name,
 * description; its reward list stays empty) next to the tapped point, without the detail view's
 * backdrop. Tapping outside the panel closes it. It is found and closed by its own class name.
 */
public class GiftPopupView extends GiftDetailView {

    public GiftPopupView(GiftItem gift, int width) {
        super(gift, width);
        setBackground(null);
    }
}
