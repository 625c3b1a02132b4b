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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.impl.adapter.SlotAdapter;
import com.lorlabex.giftstore.impl.decoration.SpaceItemDecoration;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.ActivityTask;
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
 * The task card page. The button at the top buys the card (the first group's package at
 * defaultIndex) and reads "purchased" once the activity is bought. Below, one row per task of
 * the activity: its name and progress, the items of its first package and a claim button by the
 * task's recStatus (0 = not reached, greyed; 1 = claim; 2 = claimed, greyed). SupplyPackageView
 * and GrowthFundView keep this layout with rows of their own (addRows, rowStatus).
 */
public class TaskCardView extends BaseGiftView implements View.OnClickListener {

    private static final int ROW_HEIGHT = 110;

    private TextView tv_time;
    private View v_question_mark;
    private GradientTextView mTvTitle;
    private TextView tv_slogan;
    public RelativeLayout rl_price_parent;
    private TextView tv_price;
    private TextView tv_worth;
    private LinearLayout ll_rows;

    private ColorMatrixColorFilter grayFilter;
    private final StringBuilder timeBuilder = new StringBuilder();

    public TaskCardView(ActivityInfo tabInfo, String actionFrom, int offsetGiftPkg) {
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
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(realSizeSelf(520f), realSizeSelf(70f));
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

        //region 购买
        rl_price_parent = new RelativeLayout(getContext());
        rl_price_parent.setId(VTools.getId());
        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(realSizeSelf(250f), realSizeSelf(56f));
        priceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        priceParams.rightMargin = realSizeSelf(37f);
        priceParams.topMargin = realSizeSelf(70f);
        mainLayout.addView(rl_price_parent, priceParams);
        rl_price_parent.setOnClickListener(this);
        ImageRequestBuilder.load(mTabInfo.getPayProgress("button_bg"))
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__big_btn.png")
                .placeholder("android_asset://kg-gift-store/sdk__big_btn.png")
                .size(priceParams.width, priceParams.height)
                .into(rl_price_parent);

        tv_price = new TextView(getContext());
        tv_price.setSingleLine();
        tv_price.setGravity(Gravity.CENTER);
        tv_price.setTextColor(Color.rgb(0xfd, 0xf6, 0xe5));
        tv_price.setTypeface(FontHelper.getTypeface());
        tv_price.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        int tvPadding = realSizeSelf(10f);
        tv_price.setPadding(tvPadding, 0, tvPadding, 0);
        rl_price_parent.addView(tv_price, new RelativeLayout.LayoutParams(priceParams.width, priceParams.height));

        tv_worth = new TextView(getContext());
        tv_worth.setSingleLine();
        tv_worth.setGravity(Gravity.CENTER);
        tv_worth.setTextColor(Color.parseColor("#f2ce7f"));
        params = new RelativeLayout.LayoutParams(priceParams.width, realSizeSelf(26f));
        params.addRule(RelativeLayout.BELOW, rl_price_parent.getId());
        params.addRule(RelativeLayout.ALIGN_LEFT, rl_price_parent.getId());
        params.topMargin = realSizeSelf(6f);
        mainLayout.addView(tv_worth, params);
        //endregion

        // The rows, scrolling when they outgrow the panel.
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        params = new RelativeLayout.LayoutParams(realSizeSelf(876f), realSizeSelf(350f));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = realSizeSelf(20f);
        mainLayout.addView(scrollView, params);

        ll_rows = new LinearLayout(getContext());
        ll_rows.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(ll_rows, new ViewGroup.LayoutParams(params.width, ViewGroup.LayoutParams.WRAP_CONTENT));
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
        if (mOnActivityViewClickListener == null) {
            return;
        }
        if (v == rl_price_parent) {
            // Buys the card (the fund, the supply pack) until the activity is bought.
            if (!mTabInfo.isBought) {
                mOnActivityViewClickListener.onClick(this, rl_price_parent, mTabInfo.groups.get(0).defaultIndex);
            }
            return;
        }
        // A row's claim button carries its row index as its tag; it claims the row's first
        // package, and only while the row is claimable.
        int index = (Integer) v.getTag();
        if (rowStatus(index) == 1) {
            mOnActivityViewClickListener.onClick(this, v, index, 0);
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

        StoreGroup group = mTabInfo.groups.get(0);
        GiftPackage cardPackage = group.giftPackages.get(group.defaultIndex);
        lp = tv_price.getLayoutParams();
        tv_price.getPaint().setTextSize(realSizeFSelf(26f));
        TvUtil.autoFitHtml(tv_price, mTabInfo.isBought
                ? UIUtil.getString(getContext(), "kg_gift_store__optional_purchased")
                : cardPackage.getGoldSpanned(), lp.width, lp.height);

        lp = tv_worth.getLayoutParams();
        tv_worth.getPaint().setTextSize(realSizeFSelf(20f));
        TvUtil.autoFitText(tv_worth, cardPackage.getRewardWorthsText(), lp.width, lp.height);

        // The rows are rebuilt from the data on every refresh.
        ll_rows.removeAllViews();
        addRows();
    }

    /**
     * Adds one row per task, in task order.
     */
    protected void addRows() {
        for (int i = 0; i < mTabInfo.tasks.size(); i++) {
            ActivityTask task = mTabInfo.tasks.get(i);
            addRow(task.getTaskName(), rowText(task), task.getGiftPackages().get(0), task.getRecStatus(), i);
        }
    }

    /**
     * The recStatus of row index, read when its claim button is tapped.
     */
    protected int rowStatus(int index) {
        return mTabInfo.tasks.get(index).getRecStatus();
    }

    /**
     * The line under a task's name: its progress, e.g. "Progress 12,000/50,000", capped at the
     * need.
     */
    protected CharSequence rowText(ActivityTask task) {
        return UIUtil.getString(getContext(), "kg_gift_store__cumulative_progress") + " "
                + GiftStoreHelper.formatWithSeparator(String.valueOf(Math.min(task.getTaskProcess(), task.getTaskNeed())), "")
                + "/" + GiftStoreHelper.formatWithSeparator(String.valueOf(task.getTaskNeed()), "");
    }

    /**
     * Adds row index below the others: name, text, the package's items and the claim button.
     */
    protected void addRow(String name, CharSequence text, final GiftPackage giftPackage, int recStatus, int index) {
        RelativeLayout row = new RelativeLayout(getContext());
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, realSizeSelf(ROW_HEIGHT));
        rowParams.topMargin = index == 0 ? 0 : realSizeSelf(10f);
        ll_rows.addView(row, rowParams);
        ImageRequestBuilder.load(mTabInfo.getPayProgress("item_bg"))
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__big_gift_pkg_bg.png")
                .size(realSizeSelf(876f), realSizeSelf(ROW_HEIGHT))
                .into(row);

        TextView tvName = new TextView(getContext());
        tvName.setId(VTools.getId());
        tvName.setSingleLine();
        tvName.setGravity(Gravity.LEFT | Gravity.CENTER);
        tvName.setTypeface(FontHelper.getTypeface());
        tvName.setTextColor(Color.parseColor("#FCF1D1"));
        tvName.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(realSizeSelf(280f), realSizeSelf(40f));
        params.leftMargin = realSizeSelf(20f);
        params.topMargin = realSizeSelf(15f);
        row.addView(tvName, params);
        tvName.getPaint().setTextSize(realSizeFSelf(26f));
        TvUtil.autoFitText(tvName, name, params.width, params.height);

        TextView tvText = new TextView(getContext());
        tvText.setSingleLine();
        tvText.setGravity(Gravity.LEFT | Gravity.CENTER);
        tvText.setTextColor(Color.parseColor("#f2ce7f"));
        params = new RelativeLayout.LayoutParams(realSizeSelf(280f), realSizeSelf(30f));
        params.addRule(RelativeLayout.BELOW, tvName.getId());
        params.addRule(RelativeLayout.ALIGN_LEFT, tvName.getId());
        params.topMargin = realSizeSelf(5f);
        row.addView(tvText, params);
        tvText.getPaint().setTextSize(realSizeFSelf(20f));
        TvUtil.autoFitText(tvText, text, params.width, params.height);

        int slotSize = realSizeSelf(70f);
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setItemAnimator(null);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new SpaceItemDecoration(realSizeSelf(10f)));
        params = new RelativeLayout.LayoutParams(realSizeSelf(360f), slotSize);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = realSizeSelf(310f);
        row.addView(recyclerView, params);
        SlotAdapter slotAdapter = new SlotAdapter(slotSize, slotSize);
        slotAdapter.updateAllData(giftPackage.items);
        recyclerView.setAdapter(slotAdapter);
        slotAdapter.setOnItemClickListener((holder, item, position) -> {
            int[] location = new int[2];
            item.getLocationInWindow(location);
            location[0] += item.getWidth();
            GiftStoreHelper.showPopup(KGTools.getActivityContentView(KGTools.getActivity()), location, giftPackage.items.get(position));
        });

        // The claim button: the image greys out unless the reward is claimable; the text over it
        // takes the taps.
        ImageView ivButton = new ImageView(getContext());
        ivButton.setId(VTools.getId());
        ivButton.setScaleType(ImageView.ScaleType.FIT_XY);
        params = new RelativeLayout.LayoutParams(realSizeSelf(170f), realSizeSelf(56f));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = realSizeSelf(20f);
        row.addView(ivButton, params);
        ImageRequestBuilder.load(mTabInfo.getPayProgress("button_bg"))
                .error("android_asset://kg-gift-store/sdk__big_btn.png")
                .placeholder("android_asset://kg-gift-store/sdk__big_btn.png")
                .size(params.width, params.height)
                .into(ivButton);
        if (recStatus != 1) {
            if (grayFilter == null) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                grayFilter = new ColorMatrixColorFilter(matrix);
            }
            ivButton.setColorFilter(grayFilter);
        }

        TextView tvClaim = new TextView(getContext());
        tvClaim.setSingleLine();
        tvClaim.setGravity(Gravity.CENTER);
        tvClaim.setTextColor(Color.rgb(0xfd, 0xf6, 0xe5));
        tvClaim.setTypeface(FontHelper.getTypeface());
        tvClaim.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        RelativeLayout.LayoutParams claimParams = new RelativeLayout.LayoutParams(params.width, params.height);
        claimParams.addRule(RelativeLayout.ALIGN_LEFT, ivButton.getId());
        claimParams.addRule(RelativeLayout.ALIGN_TOP, ivButton.getId());
        row.addView(tvClaim, claimParams);
        tvClaim.setTag(index);
        tvClaim.setOnClickListener(this);
        tvClaim.getPaint().setTextSize(realSizeFSelf(26f));
        TvUtil.autoFitText(tvClaim, UIUtil.getString(getContext(), recStatus == 2
                ? "kg_gift_store__optional_claimed" : "kg_gift_store__optional_can_claim"), claimParams.width, claimParams.height);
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
        return "task_card";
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
