/*
 * Shows gift items as list rows, each with an icon, a title, a count or price column on the right
 * and a thin line image along the bottom, all built in code. onCreateViewHolder makes a fixed-size
 * row container, the inner holder lays out its children, and onBindViewHolder passes the item at
 * the position to bindData. The right-hand column shows nums multiplied by the adapter's scale and
 * rounded up. Items of type "alliance_gift" instead show their nums unscaled. setScale changes
 * only the factor read by later binds.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.views.GiftIconView;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class GiftListAdapter2 extends KGAdapter<GiftListAdapter2.GiftRowHolder> {

    private List<GiftItem> items;
    private int            itemHeight;
    private int            itemWidth;
    /**
     * The multiplier applied to prices in formatPrice. At 1, the default, prices are shown as
     * given. setScale only stores a new value, so rows already bound keep their text until they
     * are bound again.
     */
    private double         scale = 1;

    public GiftListAdapter2(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.items = new ArrayList<>();
    }

    @NonNull
    @Override
    public GiftRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        layout.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));

        return new GiftRowHolder(layout).setAdapter(GiftListAdapter2.this);
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    @Override
    public void onBindViewHolder(GiftRowHolder holder, int position) {
        holder.bindData(items.get(position));
    }

    @Override
    public List<?> getData() {
        return items;
    }

    class GiftRowHolder extends KGHolder<GiftRowHolder> implements View.OnClickListener {

        private final GiftIconView icon;
        private final TextView     titleView;
        private final TextView     countView;

        public GiftRowHolder(View view) {
            super(view);

            // Unlike the row size, the icon size is fixed here rather than taken from itemHeight;
            // the title and count boxes share its height.
            int iconSize = KGGiftStore.realSize(66);
            RelativeLayout parent = (RelativeLayout) view;
            icon = new GiftIconView(parent.getContext(), iconSize);
            icon.setId(VTools.getId());
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
            iconParams.leftMargin = KGGiftStore.realSize(16);
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            parent.addView(icon, iconParams);
            icon.setOnClickListener(this);

            titleView = new TextView(parent.getContext());
            titleView.setId(VTools.getId());
            titleView.setTextColor(Color.parseColor("#a9a291"));
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            // The title box has a fixed width and sits to the right of the icon, after a 10-unit
            // gap.
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(250), iconSize);
            textParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
            textParams.addRule(RelativeLayout.CENTER_VERTICAL);
            textParams.leftMargin = KGGiftStore.realSize(10);
            parent.addView(titleView, textParams);

            countView = new TextView(parent.getContext());
            countView.setId(VTools.getId());
            countView.setSingleLine();
            countView.setGravity(Gravity.CENTER);
            countView.setTypeface(FontHelper.getTypeface());
            countView.setTextColor(Color.parseColor("#a9a291"));
            // The count column is a fixed-width box pinned to the right edge and centred
            // vertically.
            RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(100), iconSize);
            countParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            countParams.addRule(RelativeLayout.CENTER_VERTICAL);
            parent.addView(countView, countParams);


            ImageView lineView = new ImageView(parent.getContext());
            lineView.setScaleType(ScaleType.FIT_XY);
            RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, KGGiftStore.realSize(1));
            lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            parent.addView(lineView, lineParams);

            // The line image is loaded for each holder without the memory cache.
            ImgLoader.load("android_asset://kg-gift-store/sdk__prop_line.png")
                    .size(lineParams.width, lineParams.height)
                    .skipMemoryCache()
                    .into(lineView);
        }

        private String formatPrice(String price) {
            // When the factor is exactly 1, the string is returned untouched and no number parsing
            // happens.
            if (scale == 1d) {
                return price;
            }
            try {
                // The price is multiplied and rounded up to a whole number. For example, "150" at
                // scale 1.25 gives 187.5, which ceiling rounds to "188".
                return new BigDecimal(price)
                        .multiply(BigDecimal.valueOf(scale))
                        .setScale(0, BigDecimal.ROUND_CEILING)
                        .toString();
            } catch (ArithmeticException e) {
                // On an ArithmeticException the unscaled string is shown instead.
                e.printStackTrace();
                return price;
            }
        }

        public void bindData(GiftItem data) {
            icon.loadImages(data.getImageQuality(), data.getImage(), data.getImageChip(), data.getQualityIconUrl());
            // Text sizes are given in raw pixels from realSizeF before each fit, so every bind
            // starts the fit from the same size.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20));
            ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
            TvUtil.autoFitText(titleView, data.name, layoutParams.width, layoutParams.height);
            countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20));
            layoutParams = countView.getLayoutParams();
            // These items show nums formatted but never scaled, and bindData returns before the
            // price path.
            if ("alliance_gift".equals(data.type)) {
                TvUtil.autoFitText(countView,
                        GiftStoreHelper.formatCount(data.nums),
                        layoutParams.width,
                        layoutParams.height);
                return;
            }
            // Other items are scaled first and then formatted, so formatCount receives the rounded
            // value.
            String price = formatPrice(data.nums);
            TvUtil.autoFitText(countView, GiftStoreHelper.formatCount(price), layoutParams.width, layoutParams.height);
        }
    }
}
