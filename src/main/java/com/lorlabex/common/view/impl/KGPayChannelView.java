/*
 * Builds a modal overlay that shows a title and a centered strip of payment-channel tiles, with a
 * translucent full-screen background. Every size goes through realSize or realSizeF with SCALE, so
 * the layout keeps its proportions on any screen. Callers usually chain setPayChannel and
 * setOnClickItemListener and then call show. A tap on a tile reports that tile's channel string to
 * the listener. A tap anywhere else closes the window. On detach, the image loader's memory cache
 * is cleared.
 */
package com.lorlabex.common.view.impl;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.util.List;

public class KGPayChannelView extends KGViewGroup implements ICalRealScale {
    private float                             SCALE;
    private final LinearLayout                ll_pay_channel;
    private       OnKGViewClosedListener    mListener;

    public KGPayChannelView() {
        this(0);
    }

    public KGPayChannelView(float scale) {
        super(KGTools.getActivity());
        setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_180"));
        // The no-argument constructor passes 0, which takes the calculateScale branch.
        SCALE = scale == 0 ? calculateScale() : scale;
        ImageView bgv = new ImageView(getContext());
        bgv.setId(VTools.getId());
        bgv.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(realSize(580), realSize(349));
        bp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(bgv, bp);
        int       th = realSize(60);
        TextView  tv = new TextView(getContext());
        tv.setId(VTools.getId());
        int       pp = realSize(15);
        tv.setPadding(pp, realSize(10), pp, realSize(10));
        tv.setSingleLine();
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
        tv.setTextColor(Color.rgb(251, 215, 155));
        tv.setGravity(Gravity.CENTER);
        tv.setIncludeFontPadding(false);
        tv.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/CALIST.TTF"));
        // Shadow with radius 0.5, x offset 0.5 and a scaled y offset of 2, in black at about half
        // opacity.
        tv.setShadowLayer(0.5f, 0.5f, realSizeF(2), Color.argb(0x7f, 0, 0, 0));
        RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(bp.width, th);
        tp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tp.addRule(RelativeLayout.ALIGN_TOP, bgv.getId());

        int itemMargin = realSize(30);
        // Strip height is the box height minus the title height and a 7-unit gap: 349 - 60 - 7 =
        // 282 units before scaling.
        int stripHeight = bp.height - th - realSize(7);
        // Sized for exactly two tiles, each 156 wide with 30 on both sides: 4 * 30 + 2 * 156 = 432
        // units.
        int stripWidth = itemMargin * 4 + realSize(156) * 2;
        ll_pay_channel = new LinearLayout(getContext());
        ll_pay_channel.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams stripParams = new RelativeLayout.LayoutParams(stripWidth, stripHeight);
        stripParams.addRule(RelativeLayout.BELOW, tv.getId());
        stripParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The negative margin pulls the strip up by half the title height, 30 units, so the strip
        // overlaps the lower half of the title.
        stripParams.topMargin = -tp.height / 2;
        addView(ll_pay_channel, stripParams);

        // TransformTo9Patch is given SCALE so the bitmap's fixed edges are scaled the same way as
        // the rest of the layout.
        ImgLoader.load("android_asset://kg-common-view/sdk__pay_channel_bg.png").asDrawable().transformDrawable(new TransformTo9Patch(SCALE) {
            @Override
            public int[] getDivX(int width) {
                // The stretch range is the middle column only, so width 200 gives [100, 101] and
                // the edges left and right of it keep their shape.
                return new int[]{width / 2, width / 2 + 1};
            }

            @Override
            public int[] getDivY(int height) {
                return new int[]{height / 2, height / 2 + 1};
            }
        }).size(stripParams.width, stripParams.height).into(ll_pay_channel);

        // The title is added after the strip, so RelativeLayout draws it on top where the negative
        // top margin makes the two overlap.
        addView(tv, tp);
        tv.setText("选择支付方式");


        // Tiles have their own click listeners and take their taps, so only taps outside a tile
        // reach this listener and close the window.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
    }

    /**
     * @param channels wechat, alipay
     */
    public KGPayChannelView setPayChannel(List<String> channels) {
        // Tiles are always added wechat first, then alipay, whatever the list order. Other strings
        // are ignored, and channels must not be null. Each call appends tiles, so a second call
        // adds more.
        int itemMargin = realSize(30);
        if (channels.contains("wechat")) {
            addChannelView(itemMargin, "android_asset://kg-common-view/sdk__wechat.png", "kg_common__wechat_zh", "wechat");
        }
        if (channels.contains("alipay")) {
            addChannelView(itemMargin, "android_asset://kg-common-view/sdk__alipay.png", "kg_common__alipay", "alipay");
        }
        return this;
    }

    @Override
    public float calculateScale() {
        return UIUtil.calculateScale(new int[]{1136, 640});
    }

    @Override
    public float currentScale() {
        return SCALE;
    }

    private void addChannelView(int itemMargin, String src, String name, final String payChannel) {
        LinearLayout tile = new LinearLayout(getContext());
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        // Left and right margins of 30 each put 60 units between the two tiles and 30 at each
        // edge, matching stripWidth.
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(realSize(156), realSize(147));
        tileParams.rightMargin = itemMargin;
        tileParams.leftMargin = itemMargin;
        ll_pay_channel.addView(tile, tileParams);

        ImgLoader.load("android_asset://kg-common-view/sdk__pay_channel_item_bg.png").size(tileParams.width, tileParams.height).asDrawable().into(tile);

        ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(realSize(92), realSize(96));
        tile.addView(iv, ip);
        ImgLoader.load(src).size(ip.width, ip.height).into(iv);

        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(20));
        tv.setSingleLine();
        int pp = realSize(2);
        tv.setPadding(pp, pp, pp, pp);
        RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(ip.width, realSize(30));
        tile.addView(tv, tp);
        // Fits the localized name into the same width as the 92-unit icon, 30 units high.
        TvUtil.autoFitText(tv, UIUtil.getString(getContext(), name), tp.width, tp.height);

        tile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tile only reports the channel and does not close the overlay. With no
                // listener set, a tap does nothing.
                if (mListener != null) {
                    mListener.onClosed(payChannel);
                }
            }
        });
    }

    public KGPayChannelView setOnClickItemListener(OnKGViewClosedListener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        KGTools.showKGView(this);
    }

    @Override
    protected void onDetached() {
        // This clears the whole shared loader memory cache, not only the images this view loaded.
        ImgLoader.getCache().clearAllMemoryCache();
    }

}
