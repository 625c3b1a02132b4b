/*
 * Holds one slot cell: a square GiftIconView of the given side at the cell's top-left, with a
 * count badge, bound to a GiftItem's images and formatted count. The scale affects only the count
 * text sizes, through scaledSize and scaledSizeF; the icon side is used as given.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.view.View;
import android.widget.RelativeLayout;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.views.GiftIconView;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

final class SlotHolder extends KGHolder<SlotHolder> implements View.OnClickListener {
    public GiftIconView boxView;
    private float scale;

    SlotHolder(View itemView, int size, float scale, boolean countBackground) {
        super(itemView);
        // Set before addCountText below, which reads it through scaledSize; moving it later would
        // size the text with scale 0.
        this.scale = scale;
        RelativeLayout root = (RelativeLayout) itemView;
        boxView = new GiftIconView(root.getContext(), size);
        // The count text sizes go through this holder's scale. countBackground is passed on to the
        // icon view.
        boxView.addCountText(scaledSize(20), scaledSizeF(14), countBackground);
        RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(size, size);
        // Zero margins pin the icon to the cell's top-left corner.
        paramsIcon.leftMargin = 0;
        paramsIcon.topMargin = 0;
        root.addView(boxView, paramsIcon);
        boxView.setOnClickListener(this);
    }

    void bind(GiftItem item) {
        // Every bind reloads all image layers and the count, so a recycled holder shows only the
        // new item.
        boxView.loadImages(item.getImageQuality(), item.getImage(), item.getImageChip(), item.getQualityIconUrl());
        boxView.setCountText(GiftStoreHelper.formatCount(item.nums));
    }

    /**
     * Truncates after scaling: realSize 27 with scale 0.5 gives 13.5, then 13.
     */
    protected int scaledSize(float virtualSize) {
        return (int) (KGGiftStore.realSize(virtualSize) * scale);
    }

    protected float scaledSizeF(float virtualSize) {
        return KGGiftStore.realSizeF(virtualSize) * scale;
    }
}
