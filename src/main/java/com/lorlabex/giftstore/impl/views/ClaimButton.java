/*
 * Builds a claim widget out of a framed icon, a box image centred inside it, an animated effect
 * overlay, a badge strip stretched from its centre and a label laid over the badge. The
 * constructor creates and positions every child once, using a GiftItemBuilder and a scale factor.
 * setState then switches the box image and text between the two configured entries and turns the
 * effect view and the shake animation on or off. Taps are received only by the box image and
 * passed on to the listener stored through setOnClickListener. For any visible state, stateKeys
 * and stateTexts must each hold at least two entries, because setState reads indexes 0 and 1.
 */
package com.lorlabex.giftstore.impl.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.anim.GiftAnimations;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;

public class ClaimButton extends RelativeLayout implements View.OnClickListener {

    private final ImageView boxImage;

    private final ImageView effectImage;
    private final ImageView backgroundImage;
    private final ImageView badgeImage;
    private final TextView label;

    /**
     * This is kept here and never handed to super, so only taps that reach boxImage are reported,
     * and taps on the rest of the layout are not.
     */
    private View.OnClickListener clickListener;

    /**
     * These three sizes are pixel values: a base size passed through KGGiftStore.realSize and then
     * multiplied by scale.
     */
    private final int boxSize;
    private final int frameSize;
    private final int componentSize;

    /**
     * The reference is kept so that repeated visible states do not start a second shake while one
     * is running, and so that state 2 can end it.
     */
    private ObjectAnimator pulseAnimator;
    private GiftItemBuilder config;
    private float scale;

    public ClaimButton(Context context, GiftItemBuilder config, float scale) {
        super(context);

        this.scale = scale;

        // The sizes are computed before any child is created because every LayoutParams below
        // depends on them.
        this.boxSize = scaleSize(67);
        this.frameSize = scaleSize(85);
        this.componentSize = scaleSize(120);

        this.config = config;

        this.backgroundImage = new ImageView(getContext());

        // The frame needs an id because the box, effect and badge all align to it.
        backgroundImage.setId(VTools.getId());
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);

        RelativeLayout.LayoutParams backLp = new LayoutParams(this.frameSize, this.frameSize);
        // The frame sits top-centre.
        backLp.addRule(ALIGN_PARENT_TOP);
        backLp.addRule(CENTER_HORIZONTAL);

        addView(backgroundImage, backLp);

        ImgLoader.load(GiftImageUrlUtil.getImageUrl(this.config.iconUrl))
                .setCustomKey(this.config.iconUrl)
                .size(backLp.width, backLp.height)
                .into(backgroundImage);

        // This margin centres the box vertically inside the frame. With the unscaled sizes 85 and
        // 67, for example, it is (85 - 67) / 2 = 9.
        int boxTopMargin = (frameSize - boxSize) / 2;
        this.boxImage = new ImageView(getContext());

        boxImage.setScaleType(ImageView.ScaleType.FIT_XY);

        RelativeLayout.LayoutParams boxLp = new LayoutParams(boxSize, boxSize);
        boxLp.topMargin = boxTopMargin;
        boxLp.addRule(RelativeLayout.ALIGN_TOP, backgroundImage.getId());
        boxLp.addRule(CENTER_HORIZONTAL);

        boxImage.setLayoutParams(boxLp);
        addView(boxImage, boxLp);

        boxImage.setOnClickListener(this);

        this.effectImage = new ImageView(getContext());

        effectImage.setScaleType(ImageView.ScaleType.FIT_XY);

        // The effect is 10 scaled units wider than the frame and is aligned to the frame's right
        // edge, so it extends past the frame on the left.
        RelativeLayout.LayoutParams efLp = new LayoutParams(scaleSize(10) + frameSize, frameSize);
        efLp.addRule(RelativeLayout.ALIGN_TOP, backgroundImage.getId());
        efLp.addRule(RelativeLayout.ALIGN_RIGHT, backgroundImage.getId());

        addView(effectImage, efLp);

        effectImage.setImageDrawable(UIUtil.getDrawable(this.getContext(), "kg_sdk_giftstore__comp"));
        ((AnimationDrawable) effectImage.getDrawable()).start();

        this.badgeImage = new ImageView(getContext());

        // The badge gets an id so that the label can align to it.
        badgeImage.setId(VTools.getId());
        badgeImage.setScaleType(ImageView.ScaleType.FIT_XY);

        // The badge and the label share a width of componentSize and a scaled height of 24.
        // Because the label is aligned to the badge's top and right, its text sits exactly over
        // the badge.
        RelativeLayout.LayoutParams badgeLP = new LayoutParams(componentSize, scaleSize(24));

        badgeLP.addRule(RelativeLayout.ALIGN_BOTTOM, backgroundImage.getId());
        badgeLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        addView(badgeImage, badgeLP);

        ImgLoader.load(GiftImageUrlUtil.getImageUrl(this.config.badgeUrl))
                .setCustomKey(this.config.badgeUrl)
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    // The stretch area is one pixel at the centre of each axis, so only the middle
                    // column and row stretch and the edges keep their size. For example, a width of 30
                    // gives {15, 16}.
                    @Override
                    public int[] getDivX(int width) {
                        int center = width / 2;
                        return new int[]{center, center + 1};
                    }

                    @Override
                    public int[] getDivY(int height) {
                        int center = height / 2;
                        return new int[]{center, center + 1};
                    }
                })
                .size(badgeLP.width, badgeLP.height).into(badgeImage);

        this.label = new TextView(getContext());

        label.setTypeface(FontHelper.getTypeface());

        label.setSingleLine();
        label.setIncludeFontPadding(false);
        label.setGravity(Gravity.CENTER);

        label.setTextColor(this.config.textColor);

        RelativeLayout.LayoutParams lbLp = new LayoutParams(componentSize, scaleSize(24));

        lbLp.addRule(RelativeLayout.ALIGN_TOP, this.badgeImage.getId());
        lbLp.addRule(ALIGN_RIGHT, this.badgeImage.getId());

        label.setLayoutParams(lbLp);
        addView(label, lbLp);
    }

    private int scaleSizeF(float size) {
        // The cast truncates toward zero, so a scaled result of 20.7 becomes 20. The float variant
        // is used for the text size.
        return (int) (KGGiftStore.realSizeF(size) * scale);
    }

    private int scaleSize(float size) {
        return (int) (KGGiftStore.realSize(size) * scale);
    }

    public void setState(int state) {

        // 0 hides the button; 2 shows the first image and text without animation;
        // any other value shows the second ones with the effect and the shake animation
        if(state == 0) {
            setVisibility(View.INVISIBLE);
            return;
        } else {
            setVisibility(VISIBLE);
        }

        final String imageKey, text;

        if(state == 2) {
            imageKey = this.config.stateKeys[0];
            text = this.config.stateTexts[0];
            effectImage.setVisibility(INVISIBLE);

            // end() leaves the reference in place. The next visible state sees that it is not
            // running and creates a new animator.
            if(null != this.pulseAnimator) {
                this.pulseAnimator.end();
            }

        } else {
            imageKey = this.config.stateKeys[1];
            text = this.config.stateTexts[1];

            effectImage.setVisibility(View.VISIBLE);

            // This runs when no animator exists yet or the previous one has finished, so calling
            // setState(1) several times keeps a single shake going.
            if(null == this.pulseAnimator || !this.pulseAnimator.isRunning()) {
                this.pulseAnimator = GiftAnimations.startShakeAnimator(boxImage, 1, 1, 5, 3000);
            }
        }

        // While loading, the bundled default box asset is shown, and it stays if the load fails.
        // The request size comes from boxLp.
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(imageKey))
                .setCustomKey(imageKey)
                .placeholder("android_asset://kg-gift-store/sdk__def_free_box.png")
                .error("android_asset://kg-gift-store/sdk__def_free_box.png")
                .size(boxImage.getLayoutParams().width, boxImage.getLayoutParams().height)
                .into(boxImage);

        // The base text size is set on every call, before the text is fitted to the label's layout
        // width and height.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSizeF(18));

        TvUtil.autoFitText(label, text, label.getLayoutParams().width,
                label.getLayoutParams().height);
    }

    @Override
    public void onClick(View v) {
        if(null != clickListener) {
            clickListener.onClick(v);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
    }

    /**
     * There is no build step. ClaimButton reads these private fields directly, which a nested
     * class is allowed to do. Each setter returns this so calls can be chained, and the arrays are
     * stored as references, not copied.
     */
    public static class GiftItemBuilder {
        private String iconUrl;
        private String badgeUrl;
        private String[] stateKeys;
        private String[] stateTexts;

        private int textColor;

        public GiftItemBuilder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public GiftItemBuilder setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }

        public GiftItemBuilder setStateKeys(String[] stateKeys) {
            this.stateKeys = stateKeys;
            return this;
        }

        public GiftItemBuilder setBadgeUrl(String badgeUrl) {
            this.badgeUrl = badgeUrl;
            return this;
        }

        public GiftItemBuilder setStateTexts(String[] stateTexts) {
            this.stateTexts = stateTexts;
            return this;
        }
    }
}
