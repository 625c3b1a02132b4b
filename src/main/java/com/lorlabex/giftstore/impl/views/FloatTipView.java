package com.lorlabex.giftstore.impl.views;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
import com.lorlabex.giftstore.impl.adapter.GiftItemAdapter;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * Full-screen layer with a small panel listing a package's items (icon, count, name), floated
 * above a tapped view. Tapping anywhere closes it. It is found by its class name, so only one is
 * open at a time.
 */
public class FloatTipView extends KGViewGroup {

    private RelativeLayout contentLayout;
    private int popupWidth;

    public FloatTipView(GiftPackage pkg, int width) {
        super(KGTools.getActivity());
        popupWidth = width;

        int padding = KGGiftStore.realSize(8);
        contentLayout = new RelativeLayout(getContext());
        contentLayout.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(layoutParams);
        // The theme's item-tip image of the accumulated-spend page, the only page that opens
        // this tip.
        ImageRequestBuilder.load(KGGiftStore.get().getConfig().themeImages.getAccumulatedSpendNItemTips()).transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
            @Override
            public int[] getDivX(int srcWH) {
                return new int[]{srcWH / 2 - 1, srcWH / 2};
            }

            @Override
            public int[] getDivY(int srcWH) {
                return new int[]{srcWH / 2 - 1, srcWH / 2};
            }
        }).placeholder("android_asset://kg-gift-store/sdk__prop_details_bg.png")
                .error("android_asset://kg-gift-store/sdk__prop_details_bg.png")
                .asDrawable().into(contentLayout);

        RecyclerView itemList = new RecyclerView(getContext());
        itemList.setNestedScrollingEnabled(false);
        itemList.setItemAnimator(null);
        itemList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        itemList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        GiftItemAdapter adapter = new GiftItemAdapter(width - padding * 2);
        adapter.updateAllData(pkg.items);
        itemList.setAdapter(adapter);
        contentLayout.addView(itemList, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
    }

    /**
     * x is the horizontal centre of the anchor and y its top, both relative to the root. The panel
     * is centred on x, kept inside the screen width, and sits above y; when there is no room above,
     * it starts at the top of the screen.
     */
    public void showAt(int x, int y) {
        int widthSpec = MeasureSpec.makeMeasureSpec(popupWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        contentLayout.measure(widthSpec, heightSpec);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // The list is not capped, so a long one is clipped at the screen bottom.
        params.topMargin = Math.max(0, y - contentLayout.getMeasuredHeight());
        params.leftMargin = Math.max(0, Math.min(x - popupWidth / 2, UIUtil.scWidth() - popupWidth));
        addView(contentLayout, params);
    }
}
