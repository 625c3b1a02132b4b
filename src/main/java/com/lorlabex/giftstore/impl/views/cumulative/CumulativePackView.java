/*
 * Builds one cumulative reward chest: a full-size effect image underneath, a scaled chest button
 * at bottom left, and a label with the package's target score at bottom center. The receive status
 * picks the state: 1 shakes the button, shows the closed chest and runs a frame animation behind
 * it; 2 shows the open chest; anything else shows the closed chest. A tap in status 1 goes to the
 * listener given to setOnClicker, otherwise a detail panel opens near the tapped view. The shake
 * animator is ended when the view leaves its window.
 */
package com.lorlabex.giftstore.impl.views.cumulative;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.anim.GiftAnimations;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.model.ActivityTask;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;

/**
 * Chest view for one cumulative reward tier. Its image, animation and click behavior depend on
 * giftPackage.recStatus.
 */
public class CumulativePackView extends RelativeLayout implements View.OnClickListener {
    /**
     * Scale factor applied to every size through toScaledSize and toScaledPx.
     */
    private final float sc;
    /**
     * Capped at 9 in the constructor, so level 12 becomes 9; it only picks the chest asset name.
     */
    private int level;
    private ImageView btn;
    private ImageView effectImage;
    private GiftPackage giftPackage;
    private ActivityTask packInfo;
    /**
     * Set only for status 1; null otherwise.
     */
    private ObjectAnimator anim;
    private OnClickListener callback;
    private TextView levelTv;

    public CumulativePackView(Context context, int level, GiftPackage giftPackage, ActivityTask packInfo, float sc) {
        super(context);
        this.level = Math.min(level, 9);
        this.giftPackage = giftPackage;
        this.packInfo = packInfo;
        this.sc = sc;
        // setupViews reads giftPackage and sc, so both are assigned first.
        this.setupViews();
    }

    private void setupViews() {
        this.effectImage = new ImageView(this.getContext());
        this.effectImage.setId(VTools.getId());
        this.effectImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Added first, the effect image fills the view and draws under the chest button.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_TOP);
        this.addView(this.effectImage, lp);

        this.btn = new ImageView(this.getContext());
        this.btn.setId(VTools.getId());
        this.btn.setScaleType(ImageView.ScaleType.FIT_XY);
        // Each size is scaled twice: first by realSize, then by sc, truncating to int.
        lp = new LayoutParams(this.toScaledSize(85), this.toScaledSize(68));
        lp.leftMargin = this.toScaledSize(30);
        lp.bottomMargin = this.toScaledSize(24);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        this.addView(this.btn, lp);
        this.btn.setOnClickListener(this);
        this.levelTv = new TextView(this.getContext());
        this.levelTv.setSingleLine();
        this.levelTv.setTextColor(Color.parseColor("#fff8e7"));
        this.levelTv.setPadding(this.toScaledPx(4), 0, this.toScaledPx(4), 0);
        // Pixel units, because toScaledSize already returns pixels.
        this.levelTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,this.toScaledSize(18));
        this.levelTv.setShadowLayer(this.toScaledSize(1), this.toScaledSize(1.5f), this.toScaledPx(1.5f), KGGiftStoreViewImpl.SHADOW_COLOR);
        this.levelTv.setGravity(Gravity.CENTER);
        lp = new LayoutParams(this.toScaledSize(68), this.toScaledSize(24));
        lp.addRule(CENTER_HORIZONTAL);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        this.addView(this.levelTv, lp);
        ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_pack_level.png")
                .asDrawable()
                .into(this.levelTv);
        // The label shows targetScore as text, fitted into the 68 by 24 scaled box.
        TvUtil.autoFitText(this.levelTv, giftPackage.targetScore + "", lp.width, lp.height);
        // 根据领取状态设置宝箱图片
        int type = this.giftPackage.recStatus;
        if (type == 1) {
            this.anim = GiftAnimations.startShakeAnimator(this.btn, 1.0f, 1.0f, 10.0f, 3000L);
            ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_pack_close_" + this.level + ".png")
                    .into(this.btn);
            this.effectImage.setImageDrawable(UIUtil.getDrawable(this.getContext(), "kg_sdk_giftstore__comp"));
            ((AnimationDrawable) this.effectImage.getDrawable()).start();
        } else if (type == 2) {
            ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_pack_open_" + this.level + ".png")
                    .into(this.btn);
        } else {
            ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_pack_close_" + this.level + ".png")
                    .into(this.btn);
        }
    }

    /**
     * Multiplies realSizeF's float result by sc and truncates once, so fractional sizes such as
     * 1.5 keep their precision until the end.
     */
    protected int toScaledPx(float size) {
        return (int) (KGGiftStore.realSizeF(size) * this.sc);
    }

    /**
     * Multiplies realSize's int result by sc and truncates again.
     */
    protected int toScaledSize(float size) {
        return (int) (KGGiftStore.realSize(size) * this.sc);
    }

    @Override
    public void onClick(View v) {
        // The status is read at tap time, while images were chosen in setupViews, so a later
        // status change alters tap behavior but not the shown chest.
        if (this.giftPackage.recStatus == 1) {
            if (this.callback != null) {
                this.callback.onClick(v);
            }
        } else {
            // The package detail panel, a class of the same simple name in impl.views.
            new com.lorlabex.giftstore.impl.views.CumulativePackView(this.giftPackage, this.packInfo.getTaskName()).showNearView(v);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // end() jumps the shake to its final values, so the animator does not keep running on a
        // detached view.
        if (this.anim != null && this.anim.isRunning()) {
            this.anim.end();
        }
    }

    /**
     * This listener is invoked only for taps while recStatus is 1.
     */
    public void setOnClicker(OnClickListener callback) {
        this.callback = callback;
    }
}
