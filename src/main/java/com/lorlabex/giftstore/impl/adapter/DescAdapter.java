/*
 * Lists GiftItem2 entries as rows holding a square icon and a description of up to three lines
 * beside it. htmlMode, fixed at construction, decides whether the description is the item's styled
 * display text or its plain name. onCreateViewHolder builds the row container, and the inner
 * holder sizes its icon and text box from the outer adapter's itemWidth and itemHeight.
 * onBindViewHolder passes the item at the position to bindData, which fits the text into the
 * stored box and then loads the icon images.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.impl.views.GiftIconView;
import com.lorlabex.giftstore.model.GiftItem2;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

import java.util.ArrayList;
import java.util.List;

public class DescAdapter extends KGAdapter<DescAdapter.DescHolder> {

    private List<GiftItem2> items;
    private int             itemWidth;
    private int             itemHeight;
    /**
     * 0 selects the styled text from buildDisplayText, fitted by the HTML-aware fitter; any other
     * value shows getName as plain text.
     */
    private int             htmlMode;

    public DescAdapter(int itemWidth, int itemHeight, int htmlMode) {
        this.itemHeight = itemHeight;
        this.itemWidth = itemWidth;
        this.items = new ArrayList<>();
        this.htmlMode = htmlMode;
    }

    @NonNull
    @Override
    public DescHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        RelativeLayout layout = new RelativeLayout(viewGroup.getContext());
        // The holder sizes its children from itemWidth and itemHeight, not from these params.
        layout.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
        return new DescHolder(layout).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(@NonNull DescHolder holder, int i) {
        holder.bindData(items.get(i));
    }

    @Override
    public List<GiftItem2> getData() {
        return items;
    }

    class DescHolder extends KGHolder<DescHolder> {

        private GiftIconView                icon;
        private TextView                    descView;
        /**
         * Kept as a field so bindData fits the text to the same width and height set here.
         */
        private RelativeLayout.LayoutParams descParams;

        public DescHolder(@NonNull View itemView) {
            super(itemView);
            RelativeLayout parent = (RelativeLayout) itemView;
            // The icon is square, with its side equal to the row height.
            int iconSize = itemHeight;
            int margin = KGGiftStore.realSize(3);
            icon = new GiftIconView(parent.getContext(), iconSize);
            icon.setId(VTools.getId());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
            parent.addView(icon, layoutParams);

            descView = new TextView(parent.getContext());
            int padding = KGGiftStore.realSize(5);
            descView.setId(VTools.getId());
            descView.setTextColor(Color.rgb(135, 130, 112));
            descView.setIncludeFontPadding(false);
            descView.setGravity(Gravity.START);
            descView.setMaxLines(3);
            descView.setPadding(padding, padding, padding, padding);
            // The text box width is the row width less twice the margin, the icon and one padding.
            // For example, a 500 px row with an 80 px icon, a 3 px margin and 5 px padding gives
            // 500 - 6 - 80 - 5 = 409 px. Its height matches the icon. margin is used only in this
            // width, not set as a layout margin.
            descParams = new RelativeLayout.LayoutParams(itemWidth - margin * 2 - iconSize - padding, iconSize);
            descParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
            parent.addView(descView, descParams);
        }

        protected void bindData(GiftItem2 data) {
            // The size is given in raw pixels from realSizeF, so the system font-scale conversion
            // for sp does not apply.
            descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20));
            if (htmlMode == 0) {
                Spannable text = data.buildDisplayText();
                TvUtil.autoFitMoreLineHtml(descView, text, descParams.width, descParams.height);
            } else {
                TvUtil.autoFitMoreLine(descView, data.getName(), descParams.width, descParams.height);
            }
            // The quality image here comes from getQualityImagePath.
            icon.loadImages(data.getImageQuality(), data.getImage(), data.getImageChip(), data.getQualityImagePath());
        }
    }
}
