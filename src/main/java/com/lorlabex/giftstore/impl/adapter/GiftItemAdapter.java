/*
 * Lists gift items as rows made of a 42-unit square gift icon with a count badge, followed by the
 * item's name on its right. The row width comes from the constructor and the height is 42 virtual
 * units; the name box takes the width left after the icon and twice the padding. Callers fill the
 * list from getData, and each bind refits the name and reloads the icon images and count for the
 * item at that position.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.views.GiftIconView;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

import java.util.ArrayList;
import java.util.List;

public class GiftItemAdapter extends KGAdapter<GiftItemAdapter.GiftItemHolder> {
    private List<GiftItem> items;
    /**
     * Row width in real pixels, used as given with no conversion; the name box width is derived
     * from it.
     */
    private final int itemWidth;

    public GiftItemAdapter(int itemWidth) {
        this.itemWidth = itemWidth;
        this.items = new ArrayList<>();
    }

    @Override
    public GiftItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout root = new RelativeLayout(parent.getContext());
        root.setLayoutParams(new RecyclerView.LayoutParams(this.itemWidth, KGGiftStore.realSize(42)));
        return new GiftItemHolder(root).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(GiftItemHolder holder, int position) {
        holder.bind(this.items.get(position));
    }

    @Override
    public List<GiftItem> getData() {
        return this.items;
    }

    class GiftItemHolder extends KGHolder<GiftItemHolder> {
        private GiftIconView boxView;
        private TextView nameView;
        private RelativeLayout.LayoutParams nameParams;

        public GiftItemHolder(View itemView) {
            super(itemView);
            RelativeLayout root = (RelativeLayout) itemView;
            // Icon side and row height share this value, so the name box is exactly as tall as the
            // icon.
            int size = KGGiftStore.realSize(42);
            boxView = new GiftIconView(root.getContext(), size);
            boxView.setId(VTools.getId());
            // Count text sizes of 13 and 10 virtual units are converted but not scaled.
            boxView.addCountText(KGGiftStore.realSize(13), KGGiftStore.realSizeF(10));
            RelativeLayout.LayoutParams paramsSlot = new RelativeLayout.LayoutParams(size, size);
            root.addView(boxView, paramsSlot);

            nameView = new TextView(root.getContext());
            int padding = KGGiftStore.realSize(3);
            nameView.setId(VTools.getId());
            nameView.setTextColor(Color.parseColor("#381303"));
            nameView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            nameView.setMaxLines(3);
            nameView.setPadding(padding, padding, padding, padding);
            // Example: itemWidth 300, size 42 and padding 3 give a name box 300 - 42 - 6 = 252
            // wide and 42 high.
            nameParams = new RelativeLayout.LayoutParams(itemWidth - size - padding * 2, size);
            nameParams.addRule(RelativeLayout.RIGHT_OF, boxView.getId());
            root.addView(nameView, nameParams);
        }

        protected void bind(GiftItem item) {
            // Base size 16 is set on every bind before fitting, so a recycled row starts from the
            // same size.
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(16));
            // Fits the name into the box kept in nameParams, whose size is fixed at construction.
            TvUtil.autoFitMoreLineWithNoPadding(nameView, item.name, nameParams.width, nameParams.height);
            boxView.loadImages(item.getImageQuality(), item.getImage(), item.getImageChip(), item.getQualityIconUrl());
            // Count is shown as GiftStoreHelper formats the item's nums.
            boxView.setCountText(GiftStoreHelper.formatCount(item.nums));
        }
    }
}
