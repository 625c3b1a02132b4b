/*
 * Grid cells of a fixed pixel size from the constructor, each a RelativeLayout handed to
 * GiftCardHolder, which builds the cell and binds the GiftItem at its position.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;

import java.util.ArrayList;
import java.util.List;

public final class GridAdapter extends KGAdapter<GiftCardHolder> {
    /**
     * Final reference, so callers change contents through getData rather than replacing the list.
     */
    private final List<GiftItem> items;
    private final int itemWidth;
    private final int itemHeight;

    public GridAdapter(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.items = new ArrayList<>();
    }

    @Override
    public GiftCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout root = new RelativeLayout(parent.getContext());
        // Both sizes are used as given in pixels, with no KGGiftStore conversion.
        root.setLayoutParams(new RecyclerView.LayoutParams(this.itemWidth, this.itemHeight));
        return new GiftCardHolder(root).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(GiftCardHolder holder, int position) {
        holder.bindData(this.items.get(position));
    }

    @Override
    public List<GiftItem> getData() {
        return this.items;
    }
}
