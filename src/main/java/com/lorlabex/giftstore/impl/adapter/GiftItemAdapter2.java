/*
 * Shows gift items as fixed-width rows 42 design px tall. Each row is built in code from a square
 * icon, a name box and a count box, laid out left to right. onBindViewHolder passes the item at
 * each position to the holder's bind, which resets font sizes, fits the name and count into their
 * boxes, and loads the icon images. getData hands out the backing list that rows are read from.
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
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.giftstore.impl.views.GiftIconView;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

import java.util.ArrayList;
import java.util.List;

public class GiftItemAdapter2 extends KGAdapter<GiftItemAdapter2.GiftItemHolder> {
    private final int            itemWidth;
    private       List<GiftItem> items;

    public GiftItemAdapter2(int itemWidth) {
        this.itemWidth = itemWidth;
        items = new ArrayList<>();
    }

    @Override
    public GiftItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        // The width comes from the caller, but the three children always span 42 + 200 + 100 = 342
        // design px, whatever itemWidth is.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(itemWidth, KGGiftStore.realSize(42f));
        layout.setLayoutParams(params);

        return new GiftItemHolder(layout).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(GiftItemHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /**
     * The views are created once per holder, and bind only updates their text and images.
     */
    class GiftItemHolder extends KGHolder<GiftItemHolder> implements View.OnClickListener {
        private       GiftIconView iconView;
        private       TextView                 nameText;
        private       TextView                 countText;
        private final RelativeLayout.LayoutParams countParams;
        private       RelativeLayout.LayoutParams nameParams;

        public GiftItemHolder(View view) {
            super(view);
            RelativeLayout layout = (RelativeLayout) view;
            int imgSize = KGGiftStore.realSize(42f);

            iconView = new GiftIconView(layout.getContext(), imgSize);
            iconView.setId(VTools.getId());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imgSize, imgSize);
            // The icon gets an id before the name box is placed with RIGHT_OF against it, and the
            // count box is placed the same way against the name's id.
            layout.addView(iconView, params);

            nameText = new TextView(layout.getContext());
            int padding = KGGiftStore.realSize(5f);
            int paddingV = KGGiftStore.realSize(1f);
            nameText.setId(VTools.getId());
            nameText.setTextColor(Color.parseColor("#D3CBB4"));
            nameText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            nameText.setPadding(padding, paddingV, padding, paddingV);
            nameParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(200f), imgSize);
            nameParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
            layout.addView(nameText, nameParams);

            countText = new TextView(layout.getContext());
            countText.setId(VTools.getId());
            countText.setTextColor(Color.parseColor("#D3CBB4"));
            countText.setIncludeFontPadding(false);
            countText.setGravity(Gravity.CENTER_VERTICAL);
            countText.setPadding(padding, padding, padding, padding);
            countParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(100f), imgSize);
            countParams.addRule(RelativeLayout.RIGHT_OF, nameText.getId());
            layout.addView(countText, countParams);
            layout.setOnClickListener(this);
        }

        protected void bind(GiftItem item) {
            // The font size is reset to 20 design px before each fit, so a recycled holder starts
            // from the base size; the name is fitted into the 200 by 42 box.
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20f));
            TvUtil.autoFitMoreLine(nameText, item.name, nameParams.width, nameParams.height);


            countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20f));
            // The count is prefixed with x and fitted into the 100 by 42 box beside the name.
            TvUtil.autoFitText(countText, ("x" + GiftStoreHelper.formatCount(item.nums)), countParams.width, countParams.height);
            iconView.loadImages(item.getImageQuality(), item.getImage(), item.getImageChip(), item.getQualityIconUrl());
        }
    }

    @Override
    public List<GiftItem> getData() {
        return items;
    }
}
