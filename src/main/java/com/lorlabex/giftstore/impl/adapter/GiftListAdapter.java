/*
 * Shows GiftWindow entries, giving each a fixed-size RelativeLayout built from the width and
 * height passed in. The margin is handed to every TabHolder it creates. onBindViewHolder passes
 * the entry at each position to TabHolder.bindData, and getData returns the list the adapter reads
 * from.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;

import java.util.ArrayList;
import java.util.List;

public final class GiftListAdapter extends KGAdapter<TabHolder> {
    private final int               itemMargin;
    private final int itemHeight;
    private final int itemWidth;

    private List<GiftWindow> gifts;

    public GiftListAdapter(int width, int height, int margin) {
        this.itemWidth = width;
        this.itemHeight = height;
        this.itemMargin = margin;
        gifts = new ArrayList<>();
    }

    @Override
    public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        // Every row gets the same size, and the margin is applied inside TabHolder rather than
        // here.
        ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(itemWidth, itemHeight);
        layout.setLayoutParams(params);

        return new TabHolder(layout, itemMargin).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(TabHolder viewHolder, int position) {
        viewHolder.bindData(gifts.get(position));
    }

    @Override
    public List<GiftWindow> getData() {
        // Returns the backing list itself, not a copy.
        return gifts;
    }
}
