/*
 * Builds one card row in code inside a RelativeLayout: a square icon at the left, a price column
 * pinned to the right, and a name area of up to two lines filling the space between. The
 * constructor takes the row's width and height from layout params that must already be on the
 * view. bindData loads the icon images and fits the name and the formatted count into their fixed
 * boxes. The holder is the click listener for the icon only.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.views.GiftIconView;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

final class CardHolder extends KGHolder<CardHolder> implements View.OnClickListener {

    public GiftIconView icon;
    private TextView    priceView;
    private TextView    nameView;

    CardHolder(View view) {
        super(view);

        RelativeLayout parent = (RelativeLayout) view;
        // The view must already carry layout params with pixel sizes; getLayoutParams returns null
        // on a view without them, and these sizes set the price and name boxes.
        int width = view.getLayoutParams().width;
        int height = view.getLayoutParams().height;
        Context context = view.getContext();

        int iconSize = KGGiftStore.realSize(50);
        icon = new GiftIconView(context, iconSize);
        // A generated id lets the name view be placed RIGHT_OF the icon.
        icon.setId(VTools.getId());
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        parent.addView(icon, iconParams);

        // The typeface is read from the app's assets each time a holder is built.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/CALISTB.TTF");
        int priceWidth = KGGiftStore.realSize(90);
        int paddingV = KGGiftStore.realSize(10);
        int paddingRight = KGGiftStore.realSize(20);
        priceView = new TextView(context);
        priceView.setIncludeFontPadding(false);
        priceView.setPadding(0, paddingV, paddingRight, paddingV);
        priceView.setSingleLine();
        priceView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        priceView.setTextColor(Color.rgb(181, 144, 96));
        priceView.setTypeface(typeface);
        // The price column spans the full row height and is pinned to the right edge, so the name
        // box is sized to end where it starts.
        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(priceWidth, height);
        priceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        parent.addView(priceView, priceParams);

        int nameHPadding = KGGiftStore.realSize(7);
        nameView = new TextView(context);
        nameView.setPadding(nameHPadding, 0, nameHPadding, 0);
        nameView.setMaxLines(2);
        nameView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The name takes the same colours as the price.
        nameView.setTextColor(priceView.getTextColors());
        // The name gets what is left of the row. For example, a 400 px row with a 50 px icon and a
        // 90 px price column leaves 260 px. The row must be wider than icon plus price for this to
        // be positive.
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(width - iconSize - priceWidth, height);
        nameParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        parent.addView(nameView, nameParams);

        icon.setOnClickListener(this);
    }

    void bindData(GiftItem data) {
        icon.loadImages(data.getImageQuality(), data.getImage(), data.getImageChip(), data.getQualityIconUrl());
        // The text size is set on the paint before each fit, so every bind starts the fit from the
        // same base size whatever item the recycled view showed before.
        nameView.getPaint().setTextSize(KGGiftStore.realSizeF(16));
        TvUtil.autoFitMoreLine(nameView, data.name, nameView.getLayoutParams().width, nameView.getLayoutParams().height);
        priceView.getPaint().setTextSize(KGGiftStore.realSizeF(19));
        ViewGroup.LayoutParams layoutParams = priceView.getLayoutParams();
        // The price column shows the item's formatted nums.
        TvUtil.autoFitText(priceView, GiftStoreHelper.formatCount(data.nums), layoutParams.width, layoutParams.height);
    }
}
