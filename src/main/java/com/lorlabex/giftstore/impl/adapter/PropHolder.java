/*
 * Builds and binds one prop row: a 52-unit square gift icon on the left, a title 100 units wide to
 * its right, a right-aligned count 60 units wide after that, and a 1-unit line across the bottom.
 * Title and count widths are fixed in virtual units rather than taken from the row width, while
 * the line stretches across the full row. bind reloads the icon images and refits both texts into
 * their boxes for the given item. The icon is the only child with a click listener, and it points
 * at this holder.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.views.GiftIconView;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

final class PropHolder extends KGHolder<PropHolder> implements View.OnClickListener {
    private GiftIconView boxView;
    private TextView titleView;
    private TextView countView;

    PropHolder(View itemView) {
        super(itemView);
        Context context = itemView.getContext();
        RelativeLayout root = (RelativeLayout) itemView;
        // Icon side equals PropAdapter's row height, so the icon, title and count all span the
        // full row height.
        int size = KGGiftStore.realSize(52);

        boxView = new GiftIconView(context, size);
        boxView.setId(VTools.getId());
        RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(size, size);
        root.addView(boxView, paramsIcon);
        boxView.setOnClickListener(this);

        titleView = new TextView(context);
        // Ids let the title sit right of the icon and the count right of the title.
        titleView.setId(VTools.getId());
        titleView.setTypeface(FontHelper.getTypeface());
        titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        titleView.setTextColor(Color.parseColor("#ede5cb"));
        RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(KGGiftStore.realSize(100), size);
        paramsTitle.addRule(RelativeLayout.CENTER_VERTICAL);
        paramsTitle.addRule(RelativeLayout.RIGHT_OF, boxView.getId());
        root.addView(titleView, paramsTitle);

        countView = new TextView(context);
        countView.setId(VTools.getId());
        countView.setSingleLine();
        // Right gravity lines up counts of different lengths on their right edge.
        countView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        countView.setTextColor(Color.parseColor("#ffcb72"));
        countView.setTypeface(FontHelper.getTypeface());
        RelativeLayout.LayoutParams paramsCount = new RelativeLayout.LayoutParams(KGGiftStore.realSize(60), size);
        paramsCount.addRule(RelativeLayout.RIGHT_OF, titleView.getId());
        paramsCount.addRule(RelativeLayout.CENTER_VERTICAL);
        root.addView(countView, paramsCount);

        ImageView itemLineView = new ImageView(context);
        itemLineView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams itemLineParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, KGGiftStore.realSize(1));
        itemLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(itemLineView, itemLineParams);
        // The line image is loaded once per holder and bypasses the memory cache.
        ImgLoader.load("android_asset://kg-gift-store/sdk__prop_line.png")
                 .size(itemLineParams.width, itemLineParams.height)
                 .skipMemoryCache()
                 .into(itemLineView);
    }

    public void bind(GiftItem item) {
        boxView.loadImages(item.getImageQuality(), item.getImage(), item.getImageChip(), item.getQualityIconUrl());

        // Base size 14 is set on the paint before fitting on every bind, so recycled rows start
        // alike.
        titleView.getPaint().setTextSize(KGGiftStore.realSizeF(14));
        // Fits the name into the title box's layout size, 100 by 52 units.
        TvUtil.autoFitMoreLine(titleView, item.name, titleView.getLayoutParams().width, titleView.getLayoutParams().height);

        countView.getPaint().setTextSize(KGGiftStore.realSizeF(14));
        ViewGroup.LayoutParams layoutParams = countView.getLayoutParams();
        // Count is an x followed by the formatted nums, fitted into the 60 by 52 count box.
        TvUtil.autoFitText(countView, "x" + GiftStoreHelper.formatCount(item.nums), layoutParams.width, layoutParams.height);
    }
}
