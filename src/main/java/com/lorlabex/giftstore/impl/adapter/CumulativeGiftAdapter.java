/*
 * Builds the rows of a list of cumulative gift packages entirely in code. Each row is a fixed-size
 * RelativeLayout whose child views are created once per holder and refilled on every bind. The
 * holder constructor lays out a title band (progress text, a rotated discount label over a
 * discount image, a gold price), then a nested horizontal list of reward badges, a buy button and
 * a purchase-limit line. bind reads one GiftPackage plus the adapter-wide title set by setTitle.
 * All sizes pass through scaledSize or scaledSizeF, so design pixels are converted by KGGiftStore
 * and then multiplied by the constructor's scale.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.BitmapUtil;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
import com.lorlabex.giftstore.helper.SpanUtil;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.impl.views.ShadowTextView;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.widget.span.CenteredImageSpan;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the package list returned by getData and the shared title; items is never reassigned, so
 * the rows always read from this one list object.
 */
public class CumulativeGiftAdapter extends KGAdapter<CumulativeGiftAdapter.CumulativeHolder> {

    /**
     * Multiplier applied after KGGiftStore's own size conversion; for example, a converted size of
     * 100 at a scale of 0.5 becomes 50 px.
     */
    private final float scale;
    private       String         title;
    private       ActivityInfo   storeInfo;
    private       List<GiftPackage> items = new ArrayList<>();
    /**
     * Decoded once per adapter from assets at 24 scaled units and resized to 22, then shared by
     * every holder's purchased label.
     */
    private final Bitmap    completedIcon;

    public CumulativeGiftAdapter(ActivityInfo storeInfo, float scale) {
        this.storeInfo = storeInfo;
        this.scale = scale;
        this.completedIcon = BitmapUtil.resizeBitmap(ImgLoader.getDecoder().decodeFromAssets("kg-gift-store/sdk__taskcard_left_completed.png", null, scaledSizeF(24f), scaledSizeF(24f)), scaledSizeF(22f), scaledSizeF(22f));
    }


    @Override
    public CumulativeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        // Every row gets the same scaled 836 by 148 design px size, and the holder positions all
        // its children against that box.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(scaledSize(836f), scaledSize(148f));
        layout.setLayoutParams(params);

        return new CumulativeHolder(layout).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(CumulativeHolder holder, int position) {
        // The title is read from the adapter at bind time, so a later setTitle only shows in rows
        // bound after it.
        holder.bind(items.get(position), title);
    }

    /**
     * An inner, non-static class, so it can read the adapter's items, storeInfo, completedIcon and
     * scaling methods.
     */
    public class CumulativeHolder extends KGHolder<CumulativeHolder> implements View.OnClickListener {
        private final BadgeGiftAdapter         rewardAdapter;
        private final TextView                 progressText;
        private final TextView                 limitText;
        private       ShadowTextView           discountView;
        private       ShadowTextView           priceView;
        private final ShadowTextView           buyButton;
        private       RelativeLayout.LayoutParams discountParams;

        public CumulativeHolder(View view) {
            super(view);
            RelativeLayout layout = (RelativeLayout) view;
            // The row background is loaded from the bundled asset straight onto the root layout.
            ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_gift_bg.png").asDrawable().into(view);

            // title部分
            RelativeLayout titleLayout = new RelativeLayout(view.getContext());
            // The 50 design px height is the band across the top of the row.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaledSize(50f));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layout.addView(titleLayout, params);

            ImageView lineView = new ImageView(view.getContext());
            lineView.setId(VTools.getId());
            lineView.setBackgroundColor(Color.parseColor("#C2B59A"));
            // The separator is 812 design px wide and centred on the band's bottom edge; its
            // height is a raw 1 px and is not scaled.
            params = new RelativeLayout.LayoutParams(scaledSize(812f), 1);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            titleLayout.addView(lineView, params);

            progressText = new TextView(view.getContext());
            progressText.setId(VTools.getId());
            progressText.setSingleLine();
            progressText.setTextColor(Color.parseColor("#F0E7C9"));
            progressText.setGravity(Gravity.LEFT);
            progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize(22f));
            // The progress box is 620 by 26 design px, and bind fits the spannable into exactly
            // these width and height values.
            params = new RelativeLayout.LayoutParams(scaledSize(620f), scaledSize(26f));
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.leftMargin = scaledSize(20f);
            titleLayout.addView(progressText, params);

            // discount-icon
            ImageView imageView = new ImageView(view.getContext());
            imageView.setId(VTools.getId());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            params = new RelativeLayout.LayoutParams(scaledSize(76f), scaledSize(52f));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleLayout.addView(imageView, params);
            // The discount image URL is taken from storeInfo when the holder is built; the bundled
            // discount background shows while loading and on failure.
            ImageRequestBuilder.load(storeInfo.getDiscount())
                    .placeholder("android_asset://kg-gift-store/sdk__cumulative_discount_bg.png")
                    .error("android_asset://kg-gift-store/sdk__cumulative_discount_bg.png").into(imageView);

            // discount
            int paddingBottom = scaledSize(10f);
            discountView = new ShadowTextView(view.getContext());
            discountView.setId(VTools.getId());
            // Right and bottom padding push the label up and left inside the icon's box, and the
            // bottom padding is also taken off the gradient height below; the -20 rotation tilts
            // it counter-clockwise.
            discountView.setPadding(0, 0, scaledSize(25f), paddingBottom);
            discountView.setGravity(Gravity.CENTER);
            discountView.setSingleLine();
            discountView.setRotation(-20f);
            discountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize(16f));
            discountView.setTypeface(FontHelper.getTypeface());
            discountView.setTextColor(Color.rgb(255, 185, 110));
            discountView.setShadow(0.5f, 0.5f, scaledSizeF(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
            // params still holds the discount icon's 76 by 52 design px layout here, so the label
            // gets the same box aligned over the icon. Assigning new LayoutParams to params before
            // this line would change the label's size, and bind also fits the text to these
            // dimensions.
            discountParams = new RelativeLayout.LayoutParams(params.width, params.height);
            discountParams.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());
            discountParams.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
            titleLayout.addView(discountView, discountParams);
            int colorStart = Color.rgb(255, 255, 162);
            int colorEnd = Color.rgb(255, 185, 110);
            // Vertical gradient from the top to the text area's bottom, which is the box height
            // minus the padding (52 minus 10 gives 42 px at unit scale). With stops 0 and 0.3, the
            // end colour is reached within the top 30% and CLAMP holds it below that.
            LinearGradient linearGradient = new LinearGradient(0, 0, 0, discountParams.height - paddingBottom, new int[]{colorStart, colorEnd}, new float[]{0f, 0.3f}, Shader.TileMode.CLAMP);
            discountView.setKgShader(linearGradient);

            // price
            priceView = new ShadowTextView(view.getContext());
            priceView.setId(VTools.getId());
            priceView.setGravity(Gravity.CENTER);
            priceView.setSingleLine();
            priceView.setTypeface(FontHelper.getTypeface());
            priceView.setTextColor(Color.parseColor("#FBEDBB"));
            priceView.setShadow(0.5f, 0.5f, scaledSizeF(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize(20f));
            // The price wraps its width, fills the band's height and sits left of the discount
            // icon with an 18 design px gap.
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.LEFT_OF, imageView.getId());
            params.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
            params.rightMargin = scaledSize(18f);
            titleLayout.addView(priceView, params);
            // The price gradient spans the full 50 design px band height.
            linearGradient = new LinearGradient(0, 0, 0, scaledSize(50f), Color.parseColor("#FFCF45"), Color.parseColor("#FFFFB1"), Shader.TileMode.CLAMP);
            priceView.setKgShader(linearGradient);

            // reward-items
            RecyclerView recyclerView = new RecyclerView(view.getContext());
            recyclerView.setId(VTools.getId());
            // With no item animator, the notifyDataSetChanged in bind redraws the badges without
            // animation; the list is 498 by 60 design px and each badge is 60 square.
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(null);
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
            params = new RelativeLayout.LayoutParams(scaledSize(498f), scaledSize(60f));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = scaledSize(20f);
            params.bottomMargin = scaledSize(20f);
            layout.addView(recyclerView, params);
            rewardAdapter = new BadgeGiftAdapter(scaledSize(60f), scaledSize(60f));
            recyclerView.setAdapter(rewardAdapter);
            rewardAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(KGHolder viewHolder, View view, int position) {
                    // The package is looked up by this row's current layout position, while
                    // position indexes the tapped badge within that package's items, the same list
                    // bind hands to rewardAdapter.
                    GiftPackage giftPackage = items.get(getLayoutPosition());
                    int[] xy = new int[2];
                    view.getLocationInWindow(xy);
                    // The popup anchor is the badge's right edge in window coordinates; a badge at
                    // x 100 that is 60 px wide gives an anchor x of 160.
                    xy[0] += view.getWidth();
                    GiftStoreHelper.showPopup(KGTools.getActivityContentView(KGTools.getActivity()), xy, giftPackage.items.get(position));
                }
            });

            // buy-button
            buyButton = new ShadowTextView(view.getContext());
            buyButton.setTypeface(FontHelper.getTypeface());
            buyButton.setId(VTools.getId());
            buyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize(22f));
            buyButton.setTextColor(Color.parseColor("#FFFFFF"));
            buyButton.setGravity(Gravity.CENTER);
            buyButton.setSingleLine();
            // The holder itself handles the click, and bind disables the button once no purchases
            // remain.
            buyButton.setOnClickListener(this);
            params = new RelativeLayout.LayoutParams(scaledSize(181f), scaledSize(51f));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = scaledSize(20f);
            params.bottomMargin = scaledSize(33f);
            layout.addView(buyButton, params);

            limitText = new TextView(view.getContext());
            limitText.setId(VTools.getId());
            limitText.setTextColor(Color.parseColor("#F3CD8F"));
            limitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize(15f));
            limitText.setGravity(Gravity.CENTER);
            // The limit line shares the button's 181 design px right column; it sits 6 design px
            // from the bottom, under the button, which is lifted by 33.
            params = new RelativeLayout.LayoutParams(scaledSize(181f), scaledSize(20f));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.rightMargin = scaledSize(20f);
            params.bottomMargin = scaledSize(6f);
            layout.addView(limitText, params);
        }

        public void bind(GiftPackage info, String title) {
            Activity activity = KGTools.getActivity();

            // The badge list is replaced with this package's items and fully refreshed, since a
            // recycled holder may still show another package.
            rewardAdapter.updateAllData(info.items);
            rewardAdapter.notifyDataSetChanged();

            // For a score of 30 this builds the title followed by the full-width bracketed
            // progress text ending in +30. The bracketed part is shrunk to 80% and the +30
            // substring is recoloured.
            String text = "（" + UIUtil.getString(KGTools.getActivity(), "kg_gift_store__cumulative_progress") + "+" + info.score + "）";
            SpannableString spannable = new SpannableString(title + text);
            SpanUtil.setSpan(spannable, text, new RelativeSizeSpan(0.8f));
            text = "+" + info.score;
            SpanUtil.setSpan(spannable, text, new ForegroundColorSpan(Color.parseColor("#FBE985")));
            ViewGroup.LayoutParams params = progressText.getLayoutParams();
            // The base size is set on the paint before fitting into the 620 by 26 box.
            progressText.getPaint().setTextSize(scaledSize(22f));
            TvUtil.autoFitHtml(progressText, spannable, params.width, params.height);

            // The price reads the gold label, a plus sign, and the gold amount formatted with
            // separators.
            String gold = UIUtil.getString(activity, "kg_gift_store__gold") + "+";
            priceView.setText(GiftStoreHelper.formatWithSeparator(info.gold, gold));

            // Stays empty in the purchased branch, so the limit line is cleared there.
            String limitTimes = "";
            Spanned buttonLabel;
            // A positive times count means purchases remain: the button is enabled with the
            // gold-price label and the limit line shows the count. Zero or a negative count shows
            // the purchased state instead.
            if (info.times > 0) {
                buyButton.setEnabled(true);
                buttonLabel = info.getGoldSpanned();
                limitTimes = StrUtil.formatStr(UIUtil.getString(activity, "kg_gift_store__cumulative_limit_pay"), info.times);
                ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_buy_bg.png").asDrawable().into(buyButton);
            } else {
                buyButton.setEnabled(false);
                CenteredImageSpan imageSpan = new CenteredImageSpan(activity, completedIcon);
                // The span over index 0 to 1 replaces the first of the two leading spaces with the
                // completed icon, and the second space leaves a gap before the text.
                SpannableString purchasedText = new SpannableString("  " + UIUtil.getString(activity, "kg_gift_store__optional_purchased"));
                purchasedText.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ImgLoader.load("android_asset://kg-gift-store/sdk__btn_payed.png").asDrawable().into(buyButton);
                buttonLabel = purchasedText;
            }

            params = buyButton.getLayoutParams();
            // Each fitted view gets its base size set again before fitting, so a recycled holder
            // does not start from the size left by the previous package.
            buyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize(22f));
            TvUtil.autoFitHtml(buyButton, buttonLabel, params.width, params.height);

            params = limitText.getLayoutParams();
            limitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize(15f));
            TvUtil.autoFitHtml(limitText, limitTimes, params.width, params.height);
            discountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledSize(16f));
            // The discount is fitted into the icon-sized box; a discount of 15 shows as 15%.
            TvUtil.autoFitText(discountView, info.discount + "%", discountParams.width, discountParams.height);
        }
    }

    /**
     * Converts through KGGiftStore.realSize, multiplies by scale and truncates toward zero; a
     * converted 100 at scale 0.333 gives 33.
     */
    protected int scaledSize(float px) {
        return (int) (KGGiftStore.realSize(px) * scale);
    }

    /**
     * Same as scaledSize but starts from realSizeF; the result is still truncated to an int.
     */
    protected int scaledSizeF(float px) {
        return (int) (KGGiftStore.realSizeF(px) * scale);
    }

    @Override
    public List<GiftPackage> getData() {
        return items;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
