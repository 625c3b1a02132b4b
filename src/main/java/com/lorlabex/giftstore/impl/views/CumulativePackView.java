/*
 * Builds a side panel listing a gift package's items and shows it beside an anchor view, over the
 * activity's content. The constructor builds everything inside one fixed-width RelativeLayout: a
 * background image, the description as a title, a gold amount row, and a RecyclerView of the
 * package's items. Tapping an item opens GiftStoreHelper's popup for that item. showNearView turns
 * the anchor's window position into content-view coordinates, calls showAtPosition to place the
 * panel and its arrow, and only then adds this full-screen layer to the content view.
 */
package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.impl.adapter.GiftItemAdapter2;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.List;

public class CumulativePackView extends KGViewGroup {

    /**
     * Holds all visible content; the constructor builds it, and showAtPosition positions it and
     * attaches it to this layer.
     */
    private RelativeLayout contentLayout;
    /**
     * Panel width in pixels, realSize(370); showNearView subtracts it so the panel's right edge
     * falls left of the anchor.
     */
    private int width;

    public CumulativePackView(GiftPackage pack, String desc) {
        super(KGTools.getActivity());
        // The window is registered under the class name, which showNearView looks up to refuse a
        // second panel while one is open.
        setWindowIdentifier(CumulativePackView.class.getName());

        width = KGGiftStore.realSize(370);
        List<GiftItem> items = pack.items;

        contentLayout = new RelativeLayout(getContext());
        contentLayout.setId(VTools.getId());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        contentLayout.setLayoutParams(layoutParams);
        // Each axis is cut at srcWH / 2 - 1 and srcWH / 2, so a 64-pixel side is cut at 31 and 32,
        // a one-pixel band at the centre of the image.
        ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_pack_detail_bg.png")
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int srcWH) {
                        return new int[]{srcWH / 2 - 1, srcWH / 2};
                    }

                    @Override
                    public int[] getDivY(int srcWH) {
                        return new int[]{srcWH / 2 - 1, srcWH / 2};
                    }
                })
                .asDrawable().into(contentLayout);

        AppCompatTextView title = new ShadowTextView(getContext());
        title.setId(VTools.getId());
        title.setTextColor(Color.parseColor("#F0E7C9"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSize(20));
        // A single ellipsized line keeps the title inside its fixed 30-pixel row, so a long
        // description ends in an ellipsis instead of pushing the gold row down.
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, KGGiftStore.realSize(30));
        titleLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleLayout.topMargin = KGGiftStore.realSize(6);
        titleLayout.leftMargin = KGGiftStore.realSize(14);
        contentLayout.addView(title, titleLayout);
        title.setText(desc);

        ShadowTextView gold = new ShadowTextView(getContext());
        gold.setId(VTools.getId());
        gold.setTypeface(FontHelper.getTypeface());
        gold.setTextColor(Color.parseColor("#FBEDBB"));
        gold.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        gold.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSize(20));
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, KGGiftStore.realSize(30));
        layoutParams2.addRule(RelativeLayout.BELOW, title.getId());
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams2.leftMargin = KGGiftStore.realSize(14);
        contentLayout.addView(gold, layoutParams2);
        // The gradient spans 0 to realSize(30) vertically, the same height as this row.
        gold.setKgShader(new LinearGradient(0, 0, 0, KGGiftStore.realSize(30), Color.parseColor("#FFCF45"), Color.parseColor("#FFFFB1"), Shader.TileMode.CLAMP));
        gold.setShadow(0.5f, 0.5f, KGGiftStore.realSize(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        // Gold text is set only for a non-empty value other than "0". Otherwise the row stays
        // blank but keeps its 30 pixels, so the list below stays in place.
        if (!TextUtils.isEmpty(pack.gold) && !"0".equals(pack.gold)) {
            gold.setText(GiftStoreHelper.formatWithSeparator(pack.gold, UIUtil.getString(getContext(), "kg_gift_store__gold") + "+"));
        }

        int barPadding = KGGiftStore.realSize(14);
        RecyclerView barContainer = new RecyclerView(getContext());
        barContainer.setBackgroundColor(0x08FFFFFF);
        barContainer.setPadding(barPadding, KGGiftStore.realSize(5), barPadding, KGGiftStore.realSize(5));
        barContainer.setNestedScrollingEnabled(false);
        barContainer.setItemAnimator(null);
        barContainer.setOverScrollMode(View.OVER_SCROLL_NEVER);
        barContainer.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // Zero offsets on every side, so rows touch with no gap between them.
        barContainer.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.set(0, 0, 0, 0);
            }
        });

        // Item width is the list width minus the horizontal padding on both sides.
        int barWidth = KGGiftStore.realSize(354);
        KGAdapter adapter = new GiftItemAdapter2(barWidth - barPadding * 2);
        adapter.updateAllData(items);
        barContainer.setAdapter(adapter);

        RelativeLayout.LayoutParams layoutBarContainer = new RelativeLayout.LayoutParams(barWidth, LayoutParams.WRAP_CONTENT);
        layoutBarContainer.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutBarContainer.addRule(RelativeLayout.BELOW, gold.getId());
        contentLayout.addView(barContainer, layoutBarContainer);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View view, int position) {
                // position indexes the same items list that was given to the adapter, so it
                // matches only while the adapter's data keeps that order.
                GiftItem item = items.get(position);
                int[] location = new int[2];
                view.getLocationInWindow(location);
                int[] contentLocation = new int[2];
                contentLayout.getLocationInWindow(contentLocation);
                // Only x is replaced: the popup anchors realSize(280) left of the panel's left
                // edge, while y stays the tapped row's window y. For example, a panel at x 420
                // gives x 140 at scale 1.
                location[0] = contentLocation[0] - KGGiftStore.realSize(280);
                GiftStoreHelper.showPopup(KGTools.getActivityContentView(KGTools.getActivity()), location, item);
            }
        });


        // Taps on this full-screen layer outside the panel close the window.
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
     * Places the panel at about (x, y) in this layer's coordinates and adds the arrow beside it.
     * Call it once per instance, because a second call would add contentLayout again while it
     * already has a parent, which ViewGroup rejects.
     */
    public void showAtPosition(int x, int y) {
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Measuring with no limits gives the panel's natural height before it is attached.
        contentLayout.measure(widthSpec, heightSpec);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // The height is capped at realSize(256). If it does not fit below y, the panel moves up so
        // its bottom meets the screen bottom. For example, with screen height 720, y 600 and
        // height 256: 256 > 120, so the top margin is 464.
        params.height = Math.min(contentLayout.getMeasuredHeight(), KGGiftStore.realSize(256));
        if (params.height > UIUtil.scHeight() - y) {
            params.topMargin = UIUtil.scHeight() - params.height;
        } else {
            params.topMargin = y;
        }

        params.leftMargin = x - KGGiftStore.realSize(10);
        addView(contentLayout, params);

        TextView triangle = new TextView(getContext());
        triangle.setId(VTools.getId());
        RelativeLayout.LayoutParams triangleLayout = new RelativeLayout.LayoutParams(KGGiftStore.realSize(12), KGGiftStore.realSize(21));
        // The arrow sits right of the panel and overlaps it by 2 pixels. Its top follows y plus
        // 21, not the panel's top margin, so it keeps pointing at y when the panel moves up.
        triangleLayout.addRule(RelativeLayout.RIGHT_OF, contentLayout.getId());
        triangleLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        triangleLayout.topMargin = y + KGGiftStore.realSize(21);
        triangleLayout.leftMargin = -KGGiftStore.realSize(2);
        addView(triangle, triangleLayout);
        ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_pack_detail_arrow.png").asDrawable().into(triangle);
    }

    public void showNearView(View view) {
        if (KGWindowManager.getNativeWindow(CumulativePackView.class.getName()) != null) {
            return;
        }
        ViewGroup parent = KGTools.getActivityContentView(KGTools.getActivity());
        int[] location = new int[2];
        // Both positions are window coordinates; subtracting the content view's position gives
        // coordinates inside it, where this layer is added.
        view.getLocationInWindow(location);
        int[] parentLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        // The panel's right edge lands left of the view, in the content view's own coordinates. For
        // example, view x 800 and width 370 give x 420, which showAtPosition shifts to 410.
        showAtPosition(location[0] - parentLocation[0] - width - KGGiftStore.realSize(10), location[1] - parentLocation[1]);

        // The layer is added after showAtPosition has placed its children. It fills the whole
        // content view, so taps outside the panel reach its click listener.
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
