/*
 * Grid of gift slots whose cells are width by height pixels, each bound by a SlotHolder to the
 * GiftItem at its position. The holder receives the cell width as the side of its square icon,
 * along with the scale for its count text and whether the count gets a background.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;

import java.util.ArrayList;
import java.util.List;

public class SlotAdapter extends KGAdapter<SlotHolder> {
    private int width;
    private int height;
    private float scale;
    private boolean countBackground;
    /**
     * Live list returned by getData; binding reads it by position.
     */
    private List<GiftItem> items;

    /**
     * Uses scale 1 and countBackground true.
     */
    public SlotAdapter(int width, int height) {
        this(width, height, 1F, true);
    }

    public SlotAdapter(int width, int height, float scale, boolean countBackground) {
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.countBackground = countBackground;
        this.items = new ArrayList<>();
    }

    @Override
    public SlotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout root = new RelativeLayout(parent.getContext());
        root.setLayoutParams(new RecyclerView.LayoutParams(this.width, this.height));
        // Icon side is the width, so a 60 by 80 cell holds a 60 by 60 icon at its top.
        return new SlotHolder(root, this.width, this.scale, this.countBackground).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(SlotHolder holder, int position) {
        holder.bind(this.items.get(position));
    }

    @Override
    public List<GiftItem> getData() {
        return this.items;
    }
}
