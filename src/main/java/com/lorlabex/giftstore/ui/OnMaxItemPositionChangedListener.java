package com.lorlabex.giftstore.ui;

/** The furthest-item listener of an activity page, under its top-level name (same type as the nested one). */
public interface OnMaxItemPositionChangedListener extends BaseGiftView.OnMaxItemPositionChangedListener {
}
