/*
 * Adapter that shows a list of GiftItem entries as fixed-size cards. Each card is a RelativeLayout
 * sized from the constructor's width and height, with scaled left and top margins. The card is
 * wrapped in a CardHolder that is linked back to this adapter. Binding hands the GiftItem at the
 * bound position to that holder.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChainItemAdapter extends KGAdapter<CardHolder> {

    /**
     * Starts empty. getData returns this same list rather than a copy, so changes made through it
     * are what the adapter binds.
     */
    private List<GiftItem> items;
    private int            itemWidth;
    private int            itemHeight;

    public ChainItemAdapter(int width, int height) {
        this.itemWidth = width;
        this.itemHeight = height;

        items = new ArrayList<>();
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout root = new RelativeLayout(parent.getContext());
        RecyclerView.LayoutParams params =
                new RecyclerView.LayoutParams(itemWidth, itemHeight);
        // The margins go through KGGiftStore.realSize so spacing scales like the rest of the store
        // UI, while the card's own width and height are used exactly as given.
        params.leftMargin = KGGiftStore.realSize(10f);
        params.topMargin = KGGiftStore.realSize(7f);
        root.setLayoutParams(params);
        return new CardHolder(root).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        holder.bindData(items.get(position));
    }

    @Override
    public List<GiftItem> getData() {
        return items;
    }

}
