/*
 * Shows a row of gift-box tiles, each built in code as a RelativeLayout with a box image, a day
 * label under it and a small selection mark at the bottom. Callers fill the list returned by
 * getData with GiftBoxStyle entries. Binding picks the box image from the store's theme images by
 * the entry's type, and shows the mark only when the entry is selected. The label comes from the
 * list position, not from the style. Every size goes through scaledSize or scaledSizeF, which
 * convert virtual units with KGGiftStore and then multiply by the constructor's scale.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.model.ThemeImages;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

import java.util.ArrayList;
import java.util.List;

public class GiftBoxAdapter extends KGAdapter<GiftBoxAdapter.GiftBoxHolder> {
    /**
     * Backing list for the tiles; getData hands out this same list, so edits made through it
     * change what binds next.
     */
    private List<GiftBoxStyle> items = new ArrayList<>();
    /**
     * Multiplier applied after the virtual-to-real conversion; 1 leaves KGGiftStore sizes
     * unchanged.
     */
    private float scale = 1F;

    /**
     * Stores the scale that every view size in this adapter and its holders is multiplied by.
     */
    public GiftBoxAdapter(int columns, float scale) {
        this.scale = scale;
    }

    @Override
    public GiftBoxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Tile is 78 by 86 virtual units: 52 for the box image, 20 for the label under it, and the
        // 10-high mark aligned to the bottom.
        int width = scaledSize(78);
        int height = scaledSize(86);
        RelativeLayout root = new RelativeLayout(parent.getContext());
        root.setLayoutParams(new RecyclerView.LayoutParams(width, height));
        return new GiftBoxHolder(root).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(GiftBoxHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public List<?> getData() {
        return items;
    }

    class GiftBoxHolder extends KGHolder<GiftBoxHolder> implements View.OnClickListener {
        private final ImageView iconView;
        private final TextView countView;
        private final ImageView selectedMark;
        /**
         * Read once per holder from the global store config; every bind picks its box image from
         * it.
         */
        private ThemeImages themeImages;

        public GiftBoxHolder(View itemView) {
            super(itemView);
            RelativeLayout root = (RelativeLayout) itemView;
            Context context = root.getContext();
            themeImages = KGGiftStore.get().getConfig().themeImages;

            iconView = new ImageView(context);
            // The generated id lets countView be placed BELOW the icon.
            iconView.setId(VTools.getId());
            RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(scaledSize(78), scaledSize(52));
            paramsIcon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsIcon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            root.addView(iconView, paramsIcon);
            // Only the box image takes taps, and the holder itself is the listener.
            iconView.setOnClickListener(this);

            countView = new TextView(context);
            countView.setSingleLine();
            countView.setTextColor(Color.parseColor("#d3cbb4"));
            countView.setIncludeFontPadding(false);
            countView.setShadowLayer(scaledSize(1), scaledSize(1.5F), scaledSizeF(1.5F), KGGiftStoreViewImpl.SHADOW_COLOR);
            countView.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams paramsCount = new RelativeLayout.LayoutParams(scaledSize(80), scaledSize(20));
            // Label sits directly under the 52-high icon, centred, and is 80 wide, a little wider
            // than the 78-wide tile.
            paramsCount.addRule(RelativeLayout.BELOW, iconView.getId());
            paramsCount.addRule(RelativeLayout.CENTER_HORIZONTAL);
            root.addView(countView, paramsCount);

            selectedMark = new ImageView(context);
            selectedMark.setId(VTools.getId());
            selectedMark.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams paramsSelected = new RelativeLayout.LayoutParams(scaledSize(16), scaledSize(10));
            paramsSelected.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsSelected.addRule(RelativeLayout.CENTER_HORIZONTAL);
            root.addView(selectedMark, paramsSelected);
            // The mark image is loaded once per holder at its exact layout size; bind only toggles
            // its visibility.
            ImgLoader.load("android_asset://kg-gift-store/sdk__box_selected_index.png")
                     .size(paramsSelected.width, paramsSelected.height)
                     .into(selectedMark);
        }

        private void bind(GiftBoxStyle style, int position) {
            // type 0 picks the normal selected box, 1 the light one, and any other value, such as
            // 2 or -1, the open box. The default box asset covers both loading and failure, and
            // the request is sized to the icon's layout params.
            ImageRequestBuilder.load(style.type == 0 ? themeImages.getAccumulatedSpendNSelectedBoxNormal()
                            : style.type == 1 ? themeImages.getAccumulatedSpendNSelectedBoxLight()
                            : themeImages.getAccumulatedSpendNBoxOpen())
                   .placeholder("android_asset://kg-gift-store/sdk__def_box.png")
                   .error("android_asset://kg-gift-store/sdk__def_box.png")
                   .size(iconView.getLayoutParams().width, iconView.getLayoutParams().height)
                   .into(iconView);

            if (style.selected) {
                selectedMark.setVisibility(View.VISIBLE);
            } else {
                // Both branches set visibility because holders are recycled; without this else a
                // reused holder would keep an earlier tile's mark.
                selectedMark.setVisibility(View.INVISIBLE);
            }

            // Size is reset to 20 virtual units on every bind before fitting, so each label starts
            // from the same base rather than whatever the recycled view last had.
            countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize(20));
            // Label is the one-based position plus D: position 0 shows 1D and position 6 shows 7D,
            // fitted into the 80 by 20 label box.
            TvUtil.autoFitText(countView, (position + 1) + "D", countView.getLayoutParams().width, countView.getLayoutParams().height);
        }
    }

    /**
     * Converts with KGGiftStore.realSize, then scales and truncates toward zero: if realSize gives
     * 155 and scale is 0.5, 77.5 becomes 77.
     */
    private int scaledSize(float virtualSize) {
        return (int) (KGGiftStore.realSize(virtualSize) * scale);
    }

    /**
     * Float variant that keeps the fraction, so 77.5 stays 77.5.
     */
    private float scaledSizeF(float virtualSize) {
        return KGGiftStore.realSizeF(virtualSize) * scale;
    }

    /**
     * Per-tile settings; a new instance has type 0 and selected false, and both setters return
     * this for chaining, as in new GiftBoxStyle().setType(1).setSelected(true).
     */
    public static class GiftBoxStyle {
        private int type;
        private boolean selected;

        public GiftBoxStyle setType(int type) {
            this.type = type;
            return this;
        }

        public GiftBoxStyle setSelected(boolean select) {
            selected = select;
            return this;
        }
    }
}
