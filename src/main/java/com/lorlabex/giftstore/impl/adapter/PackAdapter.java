/*
 * Shows the groups of an activity as large pack cards, 283 by 415 virtual units times the scale.
 * setData copies the activity's groups into the list and picks spacing and divider sizes from how
 * many there are. Each bind then hands the holder the whole activity, its position and those two
 * values. Partial rebinds with payloads pass only the first payload to the holder.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;

import java.util.ArrayList;
import java.util.List;

public class PackAdapter extends KGAdapter<GiftViewHolder> {
    private List<StoreGroup> items = new ArrayList<>();
    /**
     * Kept whole because holders bind from it by position, not from items.
     */
    private ActivityInfo data;
    private int spacing;
    private int divider;
    private float scale;

    public PackAdapter(float scale) {
        this.scale = scale;
    }

    @Override
    public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout root = new RelativeLayout(parent.getContext());
        root.setLayoutParams(new RecyclerView.LayoutParams((int) (KGGiftStore.realSize(283) * scale), (int) (KGGiftStore.realSize(415) * scale)));
        return new GiftViewHolder(root, scale).setAdapter(this);
    }

    /**
     * Replaces the list and the sizes but makes no notify call itself.
     */
    public void setData(ActivityInfo data) {
        this.data = data;
        this.items.clear();

        // ActivityInfo is used through its GiftWindow type; a null activity leaves the list empty.
        GiftWindow window = this.data;
        if (window != null) {
            this.items.addAll(window.groups);
        }

        // Example: 3 groups give spacing 10 and divider 1, while 4 or more give spacing 3 and no
        // divider. An empty or null activity takes the first branch.
        if (this.items.size() < 4) {
            spacing = KGGiftStore.realSize(10);
            divider = KGGiftStore.realSize(1);
        } else {
            spacing = KGGiftStore.realSize(3);
            divider = 0;
        }
    }

    @Override
    public void onBindViewHolder(GiftViewHolder holder, int position) {
        holder.bind(data, position, divider, spacing);
    }

    @Override
    public void onBindViewHolder(GiftViewHolder holder, int position, List<Object> payloads) {
        // Empty payloads mean a full bind; otherwise only payloads.get(0) reaches the holder and
        // any later payloads are not used.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.bindPayload(data, position, payloads.get(0));
        }
    }

    @Override
    public List<StoreGroup> getData() {
        return items;
    }
}
