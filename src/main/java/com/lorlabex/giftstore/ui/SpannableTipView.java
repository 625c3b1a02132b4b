/*
 * The constructor only builds the text panel and the layer's closing click. The panel joins the
 * layer in showAt, so it stays out of sight until showAt has run.
 */
package com.lorlabex.giftstore.ui;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * Full-screen layer with a fixed-size panel of styled text (a coupon's description). Tapping
 * outside the panel closes it; text longer than the panel scrolls.
 */
public class SpannableTipView extends KGViewGroup {

    private TextView textView;

    public SpannableTipView(SpannableString text, int width, int height) {
        super(KGTools.getActivity());

        int padding = KGGiftStore.realSize(12);
        textView = new TextView(getContext());
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.rgb(226, 214, 172));
        // The size is given in pixels, so the store's scale from realSizeF is the only scaling and
        // the density adds none on top.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(18));
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        textView.setText(text);
        // These params carry the panel's fixed size in pixels, and showAt reuses them.
        textView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // The background is stretched as a nine-patch whose stretch band is the middle pixel of
        // each axis. For a 40-pixel side the band is 19 to 20, so the edges keep their look at any
        // panel size.
        ImgLoader.load("android_asset://kg-gift-store/sdk__prop_details_bg.png").transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
            @Override
            public int[] getDivX(int srcWH) {
                return new int[]{srcWH / 2 - 1, srcWH / 2};
            }

            @Override
            public int[] getDivY(int srcWH) {
                return new int[]{srcWH / 2 - 1, srcWH / 2};
            }
        }).size(width, height).asDrawable().into(textView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
    }

    /**
     * Places the panel's top-left corner at (x, y) of the root.
     */
    public void showAt(int x, int y) {
        // This cast holds because the constructor set RelativeLayout params, and the margins
        // measure from the layer's top-left corner.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        addView(textView, params);
    }
}
