/*
 * A square gift tile built from stacked child views: a full-size icon, a second image inset by 10%
 * of the size, an optional corner overlay, and an optional count label along the bottom.
 * loadImages fetches each image through ImgLoader, sized to its view's layout params and cached
 * under the unresolved URL. addCountText must run before setCountText, which otherwise
 * dereferences a null label.
 */
package com.lorlabex.giftstore.impl.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

public final class GiftIconView extends FrameLayout {
    private ImageView iconImage;
    private ImageView paddedImage;
    private ImageView cornerImage;
    private TextView countText;         // 数量
    private float textSize;             // 字体大小

    public GiftIconView(Context ctx, int size) {
        super(ctx);

        iconImage = new ImageView(ctx);
        iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(iconImage, new FrameLayout.LayoutParams(size, size));

        paddedImage = new ImageView(ctx);
        paddedImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // With size 100, the inset is 10 pixels on each side.
        int padding = (int) (size * 0.1F);
        paddedImage.setPadding(padding, padding, padding, padding);
        addView(paddedImage, new FrameLayout.LayoutParams(size, size));
    }

    /**
     * Uses the translucent background by default.
     */
    public void addCountText(int height, float textSize) {
        addCountText(height, textSize, true);
    }

    public void addCountText(int height, float textSize, boolean isBg) {
        this.textSize = textSize;
        countText = new TextView(this.getContext());
        int p = KGGiftStore.realSize(5f);
        countText.setPadding(p, 0, p, 0);
        countText.setIncludeFontPadding(false);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        countText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        countText.setTextColor(Color.rgb(255, 255, 255));
        ViewGroup.LayoutParams layoutParams = this.paddedImage.getLayoutParams();
        // The inset scales as 9.5/116 of the tile width, so width 116 gives 9, a label 98 wide,
        // and with height 20 a topMargin of 116-20-9=87, leaving the label 9 pixels above the
        // bottom edge.
        int padding = (int) (layoutParams.width / 116F * 9.5F);
        FrameLayout.LayoutParams parmes = new FrameLayout.LayoutParams(layoutParams.width - padding * 2, height);
        parmes.topMargin = layoutParams.height - height - padding;
        parmes.bottomMargin = padding;
        parmes.rightMargin = padding;
        parmes.leftMargin = padding;

        addView(countText, parmes);
        if (isBg) {
            countText.setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_150"));
        }
    }

    public void loadImages(final String iconUrl, final String paddedUrl, final String cornerUrl, final String errorUrl) {
        ViewGroup.LayoutParams layoutParams = this.iconImage.getLayoutParams();
        ImgLoader.load(GiftImageUrlUtil.resolveUrl(iconUrl))
                .setCustomKey(iconUrl)
                .size(layoutParams.width, layoutParams.height)
                .error(errorUrl)
                .into(iconImage);

        // paddedImage has the same size as iconImage, and the corner sizing below reuses these
        // params.
        layoutParams = this.paddedImage.getLayoutParams();
        ImgLoader.load(GiftImageUrlUtil.resolveUrl(paddedUrl))
                .setCustomKey(paddedUrl)
                .size(layoutParams.width, layoutParams.height)
                .error("android_asset://kg-gift-store/sdk__def_prop.png")
                .into(paddedImage);

        // An empty corner URL blanks an existing overlay but keeps the view for reuse, and skips
        // the corner load.
        if (TextUtils.isEmpty(cornerUrl)) {
            if (cornerImage != null) {
                cornerImage.setImageBitmap(null);
            }
            return;
        }

        // The overlay is created lazily on the first non-empty corner URL and reused on later
        // calls.
        if (cornerImage == null) {
            cornerImage = new ImageView(this.getContext());
            cornerImage.setScaleType(ImageView.ScaleType.FIT_XY);
            int padding = (int) (layoutParams.width * 0.15f);
            cornerImage.setPadding(padding, padding, padding, padding);
            // Index 2 places the overlay above both images; a count label added earlier moves to
            // index 3, so it stays on top.
            addView(cornerImage, 2, new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height));
        }

        layoutParams = cornerImage.getLayoutParams();
        ImgLoader.load(GiftImageUrlUtil.resolveUrl(cornerUrl))
                .setCustomKey(cornerUrl)
                .size(layoutParams.width, layoutParams.height)
                .into(cornerImage);
    }

    public void setCountText(String text) {
        // Restores the size given to addCountText before fitting, so each call starts from that
        // size.
        countText.getPaint().setTextSize(this.textSize);
        TvUtil.autoFitTextWithNoPadding(countText, text, countText.getLayoutParams().width, countText.getLayoutParams().height);
    }
}
