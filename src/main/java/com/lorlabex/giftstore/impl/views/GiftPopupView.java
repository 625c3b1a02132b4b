package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * Full-screen tip for one gift item that has no detail items: icon, name and description in a
 * panel next to the tapped point. Tapping outside the panel closes it. Like GiftDetailView it is
 * found and closed by its class name.
 */
public class GiftPopupView extends KGViewGroup {

    private RelativeLayout contentLayout;

    public GiftPopupView(GiftItem gift, int width) {
        super(KGTools.getActivity());

        int margin = KGGiftStore.realSize(10);

        contentLayout = new RelativeLayout(getContext());
        contentLayout.setPadding(margin, margin, margin, margin);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, -2);
        contentLayout.setLayoutParams(layoutParams);

        ImgLoader.load("android_asset://kg-gift-store/sdk__prop_details_bg.png").transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
            @Override
            public int[] getDivX(int srcWH) {
                return new int[]{srcWH / 2 - 1, srcWH / 2};
            }

            @Override
            public int[] getDivY(int srcWH) {
                return new int[]{srcWH / 2 - 1, srcWH / 2};
            }
        }).size(layoutParams.width, layoutParams.height).asDrawable().into(contentLayout);

        int iconWidth = KGGiftStore.realSize(100);
        GiftIconView icon = new GiftIconView(getContext(), iconWidth);
        icon.setId(VTools.getId());
        contentLayout.addView(icon, new RelativeLayout.LayoutParams(iconWidth, iconWidth));
        icon.loadImages(gift.getImageQuality(), gift.getImage(), gift.getImageChip(), gift.getQualityIconUrl());

        int titlePadding = KGGiftStore.realSize(5);
        TextView title = new TextView(getContext());
        title.setId(VTools.getId());
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setMaxLines(3);
        title.setTextColor(gift.getQualityColor());
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20));
        title.setPadding(titlePadding, titlePadding, 0, titlePadding);
        int widthWithoutMargin = width - margin * 2;
        // The name fills the row beside the icon.
        RelativeLayout.LayoutParams paramTitle = new RelativeLayout.LayoutParams(widthWithoutMargin - iconWidth, iconWidth);
        paramTitle.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        contentLayout.addView(title, paramTitle);
        TvUtil.autoFitText(title, gift.name, paramTitle.width, paramTitle.height);

        // The description goes below the icon; an item without one shows only the icon row.
        if (!TextUtils.isEmpty(gift.desc)) {
            TextView desc = new TextView(getContext());
            desc.setTextColor(Color.rgb(135, 130, 112));
            desc.setIncludeFontPadding(false);
            desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(18));
            desc.setPadding(0, titlePadding, 0, 0);
            RelativeLayout.LayoutParams paramsDesc = new RelativeLayout.LayoutParams(widthWithoutMargin, -2);
            paramsDesc.addRule(RelativeLayout.BELOW, icon.getId());
            contentLayout.addView(desc, paramsDesc);
            desc.setText(Html.fromHtml(gift.desc));
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });

        // Swallow clicks on the panel so they don't close the window
        contentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Places the panel's top-left corner at the given point of the root, moved up when the panel
     * would run past the bottom of the screen.
     */
    public void showAt(int touchX, int touchY) {
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        contentLayout.measure(widthSpec, heightSpec);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        int height = contentLayout.getMeasuredHeight();
        if (height > UIUtil.scHeight()) {
            params.topMargin = 0;
        } else {
            params.topMargin = height > UIUtil.scHeight() - touchY ? UIUtil.scHeight() - height : touchY;
        }
        params.leftMargin = touchX;
        addView(contentLayout, params);
    }
}
