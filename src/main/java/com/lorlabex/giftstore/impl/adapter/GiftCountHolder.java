/*
 * Binds one gift item to the GiftIconView that forms the holder's whole view. It then sets the
 * left margin so the first position has none and every other position gets the given gap.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.views.GiftIconView;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

public class GiftCountHolder extends KGHolder<GiftCountHolder> implements View.OnClickListener {
    public GiftIconView countView;

    public GiftCountHolder(View view) {
        super(view);
        countView = (GiftIconView) view;
        countView.setOnClickListener(this);
    }

    public void bind(GiftItem item, int position, int leftMargin) {
        countView.loadImages(item.getImageQuality(), item.getImage(), item.getImageChip(), item.getQualityIconUrl());
        countView.setCountText(GiftStoreHelper.formatCount(item.nums));
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) countView.getLayoutParams();
        // Layout params are set again only when the margin must change. A view recycled from
        // position 0 to 2 with a margin of 0 gets leftMargin, but an already nonzero margin is
        // kept as is.
        if (position == 0) {
            if (params.leftMargin <= 0) {
                return;
            }
            params.leftMargin = 0;
        } else {
            if (params.leftMargin != 0) {
                return;
            }
            params.leftMargin = leftMargin;
        }
        countView.setLayoutParams(params);
    }
}
