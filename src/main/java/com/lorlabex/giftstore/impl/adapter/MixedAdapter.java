/*
 * Shows StoreGroup entries with two kinds of cell in the same list: wide detail cells built by
 * GiftDetailHolder and narrower package cells built by GiftPackageHolder. Both kinds are
 * itemHeight tall with a 10-unit left margin. getItemViewType picks the kind for each position,
 * onCreateViewHolder builds the matching container and holder, and both bind paths check the
 * holder's runtime type to call its bind or bindPayload with the group at that position.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

import java.util.ArrayList;
import java.util.List;

public class MixedAdapter extends KGAdapter<RecyclerView.ViewHolder> {

    private final List<StoreGroup> items;
    private final int              itemHeight;

    public MixedAdapter(int itemHeight) {
        this.itemHeight = itemHeight;
        this.items = new ArrayList<>();
    }

    @Override
    public List<StoreGroup> getData() {
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1, a detail cell, is used when the group's position field is 2, or when it is 0 and
        // the group is the first row. Every other case is type 0. For example, a group with
        // position 0 gives a detail cell at row 0 but a package cell at row 3.
        int type = 0;
        if (items.get(position).position == 2) {
            type = 1;
        } else if (position == 0 && items.get(position).position == 0) {
            type = 1;
        }
        return type;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh,
                                 int position) {
        StoreGroup storeGroup = items.get(position);
        if (vh instanceof GiftDetailHolder) {
            ((GiftDetailHolder) vh).bind(storeGroup);
        } else if (vh instanceof GiftPackageHolder) {
            ((GiftPackageHolder) vh).bind(storeGroup);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh,
                                 int position,
                                 @NonNull List<Object> payloads) {
        // With no payloads, a partial bind turns into the full bind.
        if (payloads.isEmpty()) {
            onBindViewHolder(vh, position);
            return;
        }

        StoreGroup storeGroup = items.get(position);
        // Only the first payload is passed on; any later payloads in the same list are not.
        if (vh instanceof GiftDetailHolder) {
            ((GiftDetailHolder) vh).bindPayload(storeGroup, payloads.get(0));
        } else if (vh instanceof GiftPackageHolder) {
            ((GiftPackageHolder) vh).bindPayload(storeGroup, payloads.get(0));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup,
                                                      int type) {
        Context context = viewGroup.getContext();
        // A raw KGHolder lets either holder class be stored here before the shared setAdapter
        // call.
        KGHolder holder;
        // The container width follows the view type from getItemViewType: 846 scaled units for
        // type 1, 360 for anything else.
        if (type == 1) {
            int detailWidth = KGGiftStore.realSize(846);
            RelativeLayout view = new RelativeLayout(context);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(detailWidth, itemHeight);
            layoutParams.leftMargin = KGGiftStore.realSize(10);
            view.setLayoutParams(layoutParams);
            holder = new GiftDetailHolder(view);
        } else {
            int packageWidth = KGGiftStore.realSize(360);
            RelativeLayout view = new RelativeLayout(context);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(packageWidth, itemHeight);
            layoutParams.leftMargin = KGGiftStore.realSize(10);
            view.setLayoutParams(layoutParams);
            holder = new GiftPackageHolder(view);
        }

        //noinspection unchecked
        return holder.setAdapter(this);
    }
}
