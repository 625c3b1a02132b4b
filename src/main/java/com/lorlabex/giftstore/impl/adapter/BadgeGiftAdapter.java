/*
 * Shows a list of gift items as fixed-size icon cells, each cell a RelativeLayout built in code
 * that holds one GiftIconView with a count label. onCreateViewHolder sizes the cell from itemWidth
 * and itemHeight and wraps it in the inner holder, which reads those same fields and the animated
 * flag from the outer adapter. onBindViewHolder hands the item at the position to the holder's
 * bindData. The rows shown come only from the list returned by getData.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.views.GiftIconView;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

import java.util.ArrayList;
import java.util.List;

public class BadgeGiftAdapter extends KGAdapter<BadgeGiftAdapter.BadgeGiftHolder> {

    /**
     * Set only at construction: false through the two-argument constructor, and when true bindData
     * puts each item's quality animation in front of the icon.
     */
    private boolean        animated;
    private List<GiftItem> items;
    private int            itemWidth;
    private int            itemHeight;

    public BadgeGiftAdapter(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.items = new ArrayList<>();
        this.animated = false;
    }

    /**
     * Chains to the two-argument constructor so the size and the empty list are set up in one
     * place, then replaces the default flag.
     */
    public BadgeGiftAdapter(int itemWidth, int itemHeight, boolean animated) {
        this(itemWidth, itemHeight);
        this.animated = animated;
    }

    @Override
    public BadgeGiftHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        RelativeLayout layout = new RelativeLayout(viewGroup.getContext());
        // RecyclerView.LayoutParams give the cell an exact pixel size, which the holder then
        // reuses for the icon.
        layout.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        return new BadgeGiftHolder(layout).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(@NonNull BadgeGiftHolder holder, int position) {
        holder.bindData(items.get(position));
    }

    @Override
    public List<?> getData() {
        return items;
    }

    class BadgeGiftHolder extends KGHolder<BadgeGiftHolder> implements View.OnClickListener {

        private GiftIconView icon;

        public BadgeGiftHolder(@NonNull View itemView) {
            super(itemView);
            RelativeLayout parent = (RelativeLayout) itemView;
            // The icon is built with the cell width, and its layout params below fill the whole
            // cell with itemWidth by itemHeight.
            icon = new GiftIconView(parent.getContext(), itemWidth);
            // The count label is added once per holder here; bindData only changes its text.
            icon.addCountText(KGGiftStore.realSize(20), KGGiftStore.realSizeF(14));
            parent.addView(icon, new RelativeLayout.LayoutParams(itemWidth, itemHeight));
            icon.setOnClickListener(this);
        }

        public void bindData(GiftItem data) {
            icon.loadImages(data.getImageQuality(), data.getImage(), data.getImageChip(), data.getQualityIconUrl());
            // nums is formatted by GiftStoreHelper before display, so the label never shows the
            // raw string.
            icon.setCountText(GiftStoreHelper.formatCount(data.nums));

            // With animation enabled the foreground is the item's animation, started, or none
            // when the item has no animation. Otherwise the foreground is left untouched.
            if (BadgeGiftAdapter.this.animated) {
                AnimationDrawable draw = data.getQualityAnimation();
                icon.setForeground(draw);
                if (draw != null) {
                    draw.start();
                }
            }
        }
    }

}
