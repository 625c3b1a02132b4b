/*
 * Shows the details of one GiftItem in a popup: its icon, its name, an HTML description and a list
 * of reward rows. The constructor builds the content in a RelativeLayout of the given width, over
 * a translucent full-size background. showAt then measures the content and places it at a touch
 * point, clamped vertically to the screen. Tapping the background closes the window, while taps on
 * the content are swallowed.
 */
package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.impl.adapter.DescAdapter;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.giftstore.model.GiftItem2;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;

import java.util.ArrayList;
import java.util.List;

public class GiftDetailView extends KGViewGroup {

    private RecyclerView rewardList;
    private RelativeLayout contentLayout;
    private int popupWidth;
    /**
     * 1 when the gift type is "alliance_gift", else 0; it is passed to DescAdapter along with the
     * reward list.
     */
    private int isAlliance;

    public GiftDetailView(GiftItem gift, int width) {
        super(KGTools.getActivity());
        popupWidth = width;

        setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__translucent"));

        isAlliance = "alliance_gift".equals(gift.type) ? 1 : 0;

        int margin = KGGiftStore.realSize(10);

        contentLayout = new RelativeLayout(getContext());
        contentLayout.setPadding(margin, margin, margin, margin);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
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

        TextView title = new TextView(getContext());
        title.setTextColor(gift.getQualityColor());

        int titlePadding = KGGiftStore.realSize(5);
        title.setId(VTools.getId());
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.START);
        title.setMaxLines(3);
        title.setTextColor(gift.getQualityColor());
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20));
        title.setPadding(titlePadding, titlePadding, 0, titlePadding);
        // The inner width left after the padding on both sides; the title takes what remains
        // beside the icon. For example, width 400 and margin 10 give 380, so the title box is 280
        // by 100 at scale 1.
        int widthWithoutMargin = width - margin * 2;
        RelativeLayout.LayoutParams paramTitle = new RelativeLayout.LayoutParams(widthWithoutMargin - iconWidth, iconWidth);
        paramTitle.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        contentLayout.addView(title, paramTitle);

        // The box size is passed in directly because the title has not been measured yet.
        TvUtil.autoFitText(title, gift.name, paramTitle.width, paramTitle.height);

        TextView desc = new TextView(getContext());
        desc.setId(VTools.getId());
        desc.setTextColor(Color.rgb(135, 130, 112));
        desc.setIncludeFontPadding(false);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(18));
        RelativeLayout.LayoutParams paramsDesc = new RelativeLayout.LayoutParams(widthWithoutMargin, LayoutParams.WRAP_CONTENT);
        paramsDesc.addRule(RelativeLayout.BELOW, icon.getId());
        contentLayout.addView(desc, paramsDesc);
        // Html.fromHtml turns markup in the description into styled text.
        desc.setText(Html.fromHtml(gift.desc));

        rewardList = new RecyclerView(getContext());
        rewardList.setNestedScrollingEnabled(false);
        rewardList.setItemAnimator(null);
        rewardList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rewardList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        int padding = KGGiftStore.realSize(3);
        rewardList.setPadding(padding, padding, padding, 0);

        // The row width, popupWidth - margin * 2, equals the content's inner width, for example
        // 380 for a width of 400.
        KGAdapter adapter = new DescAdapter(popupWidth - margin * 2, KGGiftStore.realSize(70), isAlliance);
        adapter.updateAllData(getRewardList(gift));
        rewardList.setAdapter(adapter);

        RelativeLayout.LayoutParams paramsList = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsList.addRule(RelativeLayout.BELOW, desc.getId());
        contentLayout.addView(rewardList, paramsList);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });

        // Swallow clicks on the content so they don't close the window
        contentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Alliance gifts list their alliance rewards and other gifts list their rates. A null list
     * becomes an empty one, so the adapter never receives null.
     */
    private List<GiftItem2> getRewardList(GiftItem gift) {

        List<GiftItem2> rewards = null;

        if ("alliance_gift".equals(gift.type)) {
            rewards = gift.getAllianceGifts();
        } else {
            rewards = gift.getRates();
        }

        return rewards != null ? rewards : new ArrayList<>();
    }

    /**
     * Places the content at (touchX, touchY) inside this view but does not attach this view to a
     * parent. Call it once per instance, since contentLayout can have only one parent.
     */
    public void showAt(int touchX, int touchY) {
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        contentLayout.measure(widthSpec, heightSpec);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // A panel taller than the screen is pinned to the top. Otherwise it starts at touchY, or
        // moves up so its bottom meets the screen bottom when it does not fit below. For example,
        // with screen height 720, height 300 and touchY 500: 300 > 220, so the top margin is 420.
        if (contentLayout.getMeasuredHeight() > UIUtil.scHeight()) {
            params.topMargin = 0;
        } else {
            params.topMargin = contentLayout.getMeasuredHeight() > (UIUtil.scHeight() - touchY) ? UIUtil.scHeight() - contentLayout.getMeasuredHeight() : touchY;
        }
        params.leftMargin = touchX;
        addView(contentLayout, params);
    }
}
