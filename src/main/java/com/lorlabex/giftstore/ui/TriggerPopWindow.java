package com.lorlabex.giftstore.ui;

/**
 * Base of the trigger pop-ups (the packs offered on a game event): a dimmed full-screen window in
 * the gift store's group whose identifier is this class's name, so KGGiftStore closes it by that
 * name after a trigger payment. Buy buttons go through the shared PurchaseFlow.
 */
public abstract class TriggerPopWindow extends DimmedPopWindow {

    protected TriggerPopWindow() {
        setWindowIdentifier(TriggerPopWindow.class.getName());
    }
}
