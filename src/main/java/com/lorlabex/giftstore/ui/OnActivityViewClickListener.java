package com.lorlabex.giftstore.ui;

/** The click listener of an activity page, under its top-level name (same type as the nested one). */
public interface OnActivityViewClickListener extends BaseGiftView.OnActivityViewClickListener {
}
