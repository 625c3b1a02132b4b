/*
 * Builds one card row in code inside a RelativeLayout: a one-unit divider image along the bottom,
 * a square icon centred vertically at the left, a price column on the right, and a two-line name
 * area between them. The constructor reads the row's size from layout params already set on the
 * view and derives every child size from it and from a small scaled padding. bindData loads the
 * icon images and fits the name and the formatted count into their boxes. The holder listens for
 * clicks on the icon only.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.views.GiftIconView;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

public final class GiftCardHolder extends KGHolder<GiftCardHolder> implements View.OnClickListener {

    private GiftIconView icon;
    private TextView     priceView;
    private TextView     nameView;

    public GiftCardHolder(View view) {
        super(view);

        RelativeLayout parent = (RelativeLayout) view;
        int width = view.getLayoutParams().width;
        int height = view.getLayoutParams().height;
        // This one scaled padding insets the icon, pads both text views and is subtracted when the
        // name box is sized.
        int padding = KGGiftStore.realSize(2);
        Context context = view.getContext();

        ImageView dividerView = new ImageView(context);
        dividerView.setScaleType(ScaleType.FIT_XY);
        RelativeLayout.LayoutParams dividerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, KGGiftStore.realSize(1));
        dividerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parent.addView(dividerView, dividerLayout);
        // The divider image is loaded for each holder without the memory cache.
        ImgLoader
                .load("android_asset://kg-gift-store/sdk__prop_line.png")
                .size(dividerLayout.width, dividerLayout.height)
                .skipMemoryCache()
                .into(dividerView);

        // The icon leaves padding above and below it; an 80 px row with 2 px padding gives a 76 px
        // icon.
        int iconSize = height - padding * 2;
        icon = new GiftIconView(context, iconSize);
        icon.setId(VTools.getId());
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        parent.addView(icon, iconParams);

        // The typeface is read from the app's assets each time a holder is built.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/CALISTB.TTF");
        int priceWidth = KGGiftStore.realSize(100);
        priceView = new TextView(context);
        priceView.setPadding(padding, padding, padding * 2, padding);
        priceView.setSingleLine();
        priceView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        priceView.setTextColor(Color.parseColor("#dfd6ba"));
        priceView.setTypeface(typeface);
        // The price column spans the full row height and is pinned to the right edge.
        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(priceWidth, height);
        priceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        parent.addView(priceView, priceParams);

        nameView = new TextView(context);
        nameView.setPadding(padding, 0, padding, 0);
        nameView.setMaxLines(2);
        nameView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The name takes the same colours as the price.
        nameView.setTextColor(priceView.getTextColors());
        // The name width is what remains after the padding, icon and price column. For example, a
        // 600 px row with 2 px padding, a 76 px icon and a 100 px price column gives 600 - 4 - 76
        // - 100 = 420 px. Its height equals the icon size, not the row height.
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(width - padding * 2 - iconSize - priceWidth, iconSize);
        nameParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        parent.addView(nameView, nameParams);

        icon.setOnClickListener(this);
    }

    public void bindData(GiftItem data) {
        icon.loadImages(data.getImageQuality(), data.getImage(), data.getImageChip(), data.getQualityIconUrl());
        // The paint size is reset before each fit, so the fit starts from 22 for the name and 24
        // for the price on every bind.
        nameView.getPaint().setTextSize(KGGiftStore.realSizeF(22));
        TvUtil.autoFitMoreLine(nameView, data.name, nameView.getLayoutParams().width, nameView.getLayoutParams().height);
        priceView.getPaint().setTextSize(KGGiftStore.realSizeF(24));
        ViewGroup.LayoutParams layoutParams = priceView.getLayoutParams();
        TvUtil.autoFitText(priceView, GiftStoreHelper.formatCount(data.nums), layoutParams.width, layoutParams.height);
    }
}
