/*
 * Lists gift items as prop rows of the constructor's width and 52 virtual units high, with
 * PropHolder building each row and binding the item at its position.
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

public class PropAdapter extends KGAdapter<PropHolder> {
    /**
     * Live list returned by getData; binding reads it by position.
     */
    private List<GiftItem> items;
    private final int itemWidth;

    public PropAdapter(int itemWidth) {
        this.itemWidth = itemWidth;
        this.items = new ArrayList<>();
    }

    @Override
    public PropHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout root = new RelativeLayout(parent.getContext());
        // Height matches PropHolder's 52-unit icon side.
        root.setLayoutParams(new RecyclerView.LayoutParams(this.itemWidth, KGGiftStore.realSize(52)));
        return new PropHolder(root).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(PropHolder holder, int position) {
        holder.bind(this.items.get(position));
    }

    @Override
    public List<GiftItem> getData() {
        return this.items;
    }
}
