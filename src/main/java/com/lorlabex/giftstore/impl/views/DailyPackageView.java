package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.impl.adapter.SlotAdapter;
import com.lorlabex.giftstore.impl.decoration.SpaceItemDecoration;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.ui.BaseGiftView;
import com.lorlabex.giftstore.ui.GradientTextView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;

import java.util.Set;

/**
 * The daily packs page: every package of the activity's first group side by side, each card with
 * its gold, items, value badge, remaining count and a price or free button. A package with no
 * times left shows "claimed" (free) or "sold out" (paid), greyed, and no longer buys.
 */
public class DailyPackageView extends BaseGiftView implements View.OnClickListener {

    private static final int CARD_WIDTH = 280;
    private static final int CARD_HEIGHT = 345;
    private static final int CARD_SPACE = 20;

    private TextView tv_time;
    private View v_question_mark;
    private GradientTextView mTvTitle;
    private TextView tv_slogan;
    private LinearLayout ll_cards;

    private ColorMatrixColorFilter grayFilter;
    private final StringBuilder timeBuilder = new StringBuilder();

    public DailyPackageView(ActivityInfo tabInfo, String actionFrom, int offsetGiftPkg) {
        super(tabInfo, actionFrom, offsetGiftPkg);
        setId(VTools.getId());
    }

    @Override
    protected void initView(int offsetGiftPkg) {
        setLayoutParams(new RelativeLayout.LayoutParams(realSizeSelf(950f), realSizeSelf(566f)));
        setClipChildren(false);

        RelativeLayout mainLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(realSizeSelf(950f), realSizeSelf(566f));
        mainParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mainLayout, mainParams);
        ImageRequestBuilder.load(mTabInfo.getPayProgress("background"))
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__def_single_gift_pkg_bg.png")
                .placeholder("android_asset://kg-gift-store/sdk__def_single_gift_pkg_bg.png")
                .size(mainParams.width, mainParams.height)
                .into(mainLayout);

        //region 倒计时
        RelativeLayout rl_timer_parent = new RelativeLayout(getContext());
        rl_timer_parent.setId(VTools.getId());
        RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(realSizeSelf(180f), realSizeSelf(34f));
        timerParams.leftMargin = realSizeSelf(37f);
        timerParams.topMargin = realSizeSelf(15f);
        mainLayout.addView(rl_timer_parent, timerParams);

        ImageView ivHourglass = new ImageView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(timerParams.height, timerParams.height);
        rl_timer_parent.addView(ivHourglass, params);
        ImageRequestBuilder.load(mTabInfo.getPayProgress("time_hourglass"))
                .placeholder("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .error("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .size(params.width, params.height)
                .into(ivHourglass);

        tv_time = new TextView(getContext());
        tv_time.setSingleLine();
        tv_time.setGravity(Gravity.LEFT | Gravity.CENTER);
        tv_time.setTextColor(Color.parseColor("#78c83c"));
        tv_time.setPadding(params.width, 0, 0, 0);
        rl_timer_parent.addView(tv_time, new RelativeLayout.LayoutParams(timerParams.width, timerParams.height));
        ImgLoader.load("android_asset://kg-gift-store/sdk__time_bg.png")
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int width) {
                        return new int[]{width / 2, width / 2 + 1};
                    }

                    @Override
                    public int[] getDivY(int height) {
                        return new int[]{height / 2, height / 2 + 1};
                    }
                })
                .asDrawable()
                .into(tv_time);

        v_question_mark = new View(getContext());
        params = new RelativeLayout.LayoutParams(realSizeSelf(32f), realSizeSelf(32f));
        params.addRule(RelativeLayout.RIGHT_OF, rl_timer_parent.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, rl_timer_parent.getId());
        params.leftMargin = realSizeSelf(8f);
        mainLayout.addView(v_question_mark, params);
        ImgLoader.load("android_asset://kg-gift-store/sdk__question_mark.png")
                .asDrawable()
                .size(params.width, params.height)
                .into(v_question_mark);
        v_question_mark.setOnClickListener(this);
        //endregion

        //region 标题
        mTvTitle = new GradientTextView(getContext());
        mTvTitle.setId(VTools.getId());
        mTvTitle.setGravity(Gravity.LEFT | Gravity.CENTER);
        mTvTitle.setTypeface(FontHelper.getTypeface());
        mTvTitle.setTextColor(Color.parseColor("#FFF18F"));
        mTvTitle.setKgShadowLayer(0.5f, realSizeFSelf(2f), realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(realSizeSelf(600f), realSizeSelf(70f));
        titleParams.topMargin = realSizeSelf(55f);
        titleParams.leftMargin = realSizeSelf(37f);
        mainLayout.addView(mTvTitle, titleParams);
        mTvTitle.setKgShader(new LinearGradient(0, 0, 0, titleParams.height,
                Color.parseColor("#FFF18F"), Color.parseColor("#D59121"), Shader.TileMode.CLAMP));

        tv_slogan = new TextView(getContext());
        tv_slogan.setId(VTools.getId());
        tv_slogan.setSingleLine();
        tv_slogan.setGravity(Gravity.LEFT | Gravity.CENTER);
        tv_slogan.setTypeface(FontHelper.getTypeface());
        tv_slogan.setTextColor(Color.parseColor("#FCF1D1"));
        tv_slogan.setShadowLayer(0.5f, realSizeFSelf(1f), realSizeFSelf(1f), KGGiftStoreViewImpl.SHADOW_COLOR);
        params = new RelativeLayout.LayoutParams(titleParams.width, realSizeSelf(36f));
        params.addRule(RelativeLayout.BELOW, mTvTitle.getId());
        params.leftMargin = titleParams.leftMargin;
        mainLayout.addView(tv_slogan, params);
        //endregion

        // The cards, three of which fill the panel's width; more scroll sideways.
        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        params = new RelativeLayout.LayoutParams(realSizeSelf(CARD_WIDTH * 3 + CARD_SPACE * 2), realSizeSelf(CARD_HEIGHT));
        params.addRule(RelativeLayout.BELOW, tv_slogan.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = realSizeSelf(20f);
        mainLayout.addView(scrollView, params);

        ll_cards = new LinearLayout(getContext());
        ll_cards.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(ll_cards, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, params.height));
    }

    @Override
    protected void onAttached() {
        updateData(mTabInfo);
        // One countdown chain per attach: a tick still pending from an earlier attach is dropped.
        ThreadPools.getInstance().getMainHandler().removeCallbacks(countdown);
        countdown.run();
        updateUI();
    }

    @Override
    public void onClick(View v) {
        if (v == v_question_mark) {
            GiftHintView hintView = new GiftHintView(KGTools.getActivity())
                    .setTitle(UIUtil.getString(KGTools.getActivity(), "kg_gift_store__cumulative_rules"))
                    .setContent(Html.fromHtml(mTabInfo.detail));
            KGTools.showKGView(hintView);
            return;
        }
        // A card's button carries its package index as its tag.
        int index = (Integer) v.getTag();
        if (mTabInfo.groups.get(0).giftPackages.get(index).times != 0 && mOnActivityViewClickListener != null) {
            mOnActivityViewClickListener.onClick(this, v, index);
        }
    }

    @Override
    public void updateData(ActivityInfo info) {
        mTabInfo = info;
    }

    @Override
    public void updateUI() {
        handleTime();

        ViewGroup.LayoutParams lp = mTvTitle.getLayoutParams();
        mTvTitle.getPaint().setTextSize(realSizeFSelf(50f));
        TvUtil.autoFitText(mTvTitle, mTabInfo.title2, lp.width, lp.height);

        lp = tv_slogan.getLayoutParams();
        tv_slogan.getPaint().setTextSize(realSizeFSelf(26f));
        TvUtil.autoFitText(tv_slogan, mTabInfo.slogan, lp.width, lp.height);

        v_question_mark.setVisibility(TextUtils.isEmpty(mTabInfo.detail) ? INVISIBLE : VISIBLE);

        // The cards are rebuilt from the data on every refresh.
        ll_cards.removeAllViews();
        StoreGroup group = mTabInfo.groups.get(0);
        for (int i = 0; i < group.giftPackages.size(); i++) {
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(realSizeSelf(CARD_WIDTH), realSizeSelf(CARD_HEIGHT));
            cardParams.leftMargin = i == 0 ? 0 : realSizeSelf(CARD_SPACE);
            ll_cards.addView(createCard(group.giftPackages.get(i), i), cardParams);
        }
    }

    private View createCard(final GiftPackage giftPackage, int index) {
        RelativeLayout card = new RelativeLayout(getContext());
        ImageRequestBuilder.load(mTabInfo.getPayProgress("item_bg"))
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__big_gift_pkg_bg.png")
                .size(realSizeSelf(CARD_WIDTH), realSizeSelf(CARD_HEIGHT))
                .into(card);
        int innerWidth = realSizeSelf(CARD_WIDTH - 40);

        TextView tvGold = new TextView(getContext());
        tvGold.setId(VTools.getId());
        tvGold.setSingleLine();
        tvGold.setGravity(Gravity.CENTER);
        tvGold.setTypeface(FontHelper.getTypeface());
        tvGold.setTextColor(Color.parseColor("#FCF1D1"));
        tvGold.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(innerWidth, realSizeSelf(40f));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = realSizeSelf(25f);
        card.addView(tvGold, params);
        // A gold value of "0" or empty leaves the line empty.
        if (!"0".equals(giftPackage.gold) && !TextUtils.isEmpty(giftPackage.gold)) {
            CharSequence goldLabel = UIUtil.getText(getContext(), R.string.kg_gift_store__gold);
            tvGold.getPaint().setTextSize(realSizeFSelf(28f));
            TvUtil.autoFitText(tvGold, GiftStoreHelper.formatWithSeparator(giftPackage.gold, goldLabel + " +"), params.width, params.height);
        }

        // The value badge on the top-right corner: "300%", or "HOT" on a free package.
        TextView tvDiscount = new TextView(getContext());
        tvDiscount.setGravity(Gravity.CENTER);
        tvDiscount.setSingleLine();
        tvDiscount.setRotation(-20f);
        tvDiscount.setTypeface(FontHelper.getTypeface());
        tvDiscount.setTextColor(Color.parseColor("#fff7de"));
        tvDiscount.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        int badgePadding = realSizeSelf(8f);
        tvDiscount.setPadding(badgePadding, badgePadding, badgePadding, badgePadding);
        params = new RelativeLayout.LayoutParams(realSizeSelf(80f), realSizeSelf(80f));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        card.addView(tvDiscount, params);
        ImageRequestBuilder.load(mTabInfo.getDiscount())
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__big_discount_bg.png")
                .size(params.width, params.height)
                .into(tvDiscount);
        tvDiscount.getPaint().setTextSize(realSizeFSelf(20f));
        TvUtil.autoFitText(tvDiscount, giftPackage.isFreePackage() ? "HOT" : giftPackage.discount + "%", params.width, params.height);

        int slotSize = realSizeSelf(70f);
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setId(VTools.getId());
        recyclerView.setItemAnimator(null);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new SpaceItemDecoration(realSizeSelf(10f)));
        params = new RelativeLayout.LayoutParams(innerWidth, slotSize);
        params.addRule(RelativeLayout.BELOW, tvGold.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = realSizeSelf(40f);
        card.addView(recyclerView, params);
        SlotAdapter slotAdapter = new SlotAdapter(slotSize, slotSize);
        slotAdapter.updateAllData(giftPackage.items);
        recyclerView.setAdapter(slotAdapter);
        slotAdapter.setOnItemClickListener((holder, item, position) -> {
            int[] location = new int[2];
            item.getLocationInWindow(location);
            location[0] += item.getWidth();
            GiftStoreHelper.showPopup(KGTools.getActivityContentView(KGTools.getActivity()), location, giftPackage.items.get(position));
        });

        // The button: its image greys out once no times are left; the text over it takes the taps.
        ImageView ivButton = new ImageView(getContext());
        ivButton.setId(VTools.getId());
        ivButton.setScaleType(ImageView.ScaleType.FIT_XY);
        params = new RelativeLayout.LayoutParams(realSizeSelf(220f), realSizeSelf(56f));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = realSizeSelf(22f);
        card.addView(ivButton, params);
        ImageRequestBuilder.load(mTabInfo.getPayProgress("button_bg"))
                .error("android_asset://kg-gift-store/sdk__big_btn.png")
                .placeholder("android_asset://kg-gift-store/sdk__big_btn.png")
                .size(params.width, params.height)
                .into(ivButton);

        TextView tvButton = new TextView(getContext());
        tvButton.setSingleLine();
        tvButton.setGravity(Gravity.CENTER);
        tvButton.setTextColor(Color.rgb(0xfd, 0xf6, 0xe5));
        tvButton.setTypeface(FontHelper.getTypeface());
        tvButton.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        int buttonPadding = realSizeSelf(10f);
        tvButton.setPadding(buttonPadding, 0, buttonPadding, 0);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(params.width, params.height);
        buttonParams.addRule(RelativeLayout.ALIGN_LEFT, ivButton.getId());
        buttonParams.addRule(RelativeLayout.ALIGN_TOP, ivButton.getId());
        card.addView(tvButton, buttonParams);
        tvButton.setTag(index);
        tvButton.setOnClickListener(this);
        CharSequence buttonText;
        if (giftPackage.times == 0) {
            if (grayFilter == null) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                grayFilter = new ColorMatrixColorFilter(matrix);
            }
            ivButton.setColorFilter(grayFilter);
            buttonText = giftPackage.isFreePackage()
                    ? UIUtil.getString(getContext(), "kg_gift_store__optional_claimed")
                    : UIUtil.getString(getContext(), R.string.kg_gift_store__sold_out_new);
        } else {
            buttonText = giftPackage.isFreePackage() ? giftPackage.getFreeText() : giftPackage.getGoldSpanned();
        }
        tvButton.getPaint().setTextSize(realSizeFSelf(26f));
        TvUtil.autoFitHtml(tvButton, buttonText, buttonParams.width, buttonParams.height);

        TextView tvCount = new TextView(getContext());
        tvCount.setSingleLine();
        tvCount.setGravity(Gravity.CENTER);
        tvCount.setTextColor(Color.parseColor("#f2ce7f"));
        params = new RelativeLayout.LayoutParams(innerWidth, realSizeSelf(25f));
        params.addRule(RelativeLayout.ABOVE, ivButton.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = realSizeSelf(8f);
        card.addView(tvCount, params);
        tvCount.getPaint().setTextSize(realSizeFSelf(20f));
        TvUtil.autoFitText(tvCount, giftPackage.getRemainingText(), params.width, params.height);
        return card;
    }

    /**
     * Writes the time left until the activity end; at or after it, 00:00:00.
     */
    private void handleTime() {
        timeBuilder.setLength(0);
        int seconds = (int) ((mTabInfo.endTime - KGGiftStore.get().getConfig().updateCurrentTime()) / 1000);
        GiftStoreHelper.appendCountdown(timeBuilder, seconds, Integer.MAX_VALUE, true);
        ViewGroup.LayoutParams lp = tv_time.getLayoutParams();
        tv_time.getPaint().setTextSize(realSizeFSelf(22f));
        TvUtil.autoFitText(tv_time, timeBuilder.toString(), lp.width, lp.height);
    }

    // 每秒刷新一次倒计时，直到视图脱离
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            handleTime();
            if (!isDetached()) {
                ThreadPools.getInstance().getMainHandler().postDelayed(this, 1000);
            }
        }
    };

    @Override
    public String getActivityType() {
        return "daily_package";
    }

    @Override
    public int findFirstVisibleItemPosition() {
        return 0;
    }

    @Override
    public int findLastVisibleItemPosition() {
        return 0;
    }

    @Override
    public Set<Integer> findVisibleItemIndexSet() {
        return null;
    }
}
