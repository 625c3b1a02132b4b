/*
 * Builds a popup page that shows one activity gift-package view centered in a frame container,
 * with an error layer covering the same area and a close button added after layout. Taps on the
 * price area turn the first group of the current tab data into purchase parameters and start a
 * buy, at most once per 400 ms. updateData adopts the store's current page only when it is the
 * same activity with at least one package, and otherwise closes the window. loadErrorView builds
 * the error layer once and swaps it in for the activity view, while onAttached and updateUI swap
 * back; onDetached reports the closure and the visible item range.
 */
package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.helper.BiReporter;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.ui.GiftPopViewBase;
import com.lorlabex.giftstore.ui.OnActivityViewClickListener;
import com.lorlabex.giftstore.ui.OnMaxItemPositionChangedListener;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;

public class SingleGiftPkgPage extends GiftPopViewBase
        implements OnMaxItemPositionChangedListener, OnActivityViewClickListener {

    private ActivitySingleGiftPkgViewImpl activityView;
    private FrameLayout container;
    private RelativeLayout errorLayer;
    /**
     * Elapsed-realtime timestamp of the last accepted tap; it starts at 0, so the first tap passes
     * once the device has been up more than 400 ms.
     */
    private long lastClickTime;

    public SingleGiftPkgPage(GiftWindow giftWindow) {
        super(giftWindow);
    }

    @Override
    protected void initView() {
        this.setClipChildren(false);
        // 创建ActivityView
        this.activityView = new ActivitySingleGiftPkgViewImpl((ActivityInfo) this.mTabInfo, this.actionFrom, 0, 0.9f);
        this.activityView.setOnMaxItemPositionChangedListener(this);
        // Read straight after construction, so the activity view must assign its own layout
        // params; if it doesn't, childViewParams is null and the next lines throw.
        ViewGroup.LayoutParams childViewParams = activityView.getLayoutParams();
        // 创建子View容器
        this.container = new FrameLayout(this.getContext());
        this.container.setClipChildren(false);
        // The id lets the error layer and close button align to the container through
        // RelativeLayout rules.
        this.container.setId(VTools.getId());
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(childViewParams.width, childViewParams.height);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(this.container, containerParams);
        RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(containerParams.width, containerParams.height);
        this.container.addView(this.activityView, vp);
        activityView.setOnActivityViewClickListener(this);
        // 创建网络异常时显示的layer
        this.errorLayer = new RelativeLayout(this.getContext());
        this.errorLayer.setVisibility(GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(containerParams.width, containerParams.height);
        // Same size and top-left anchor as the container, and added after it, so the layer sits
        // exactly over the activity view area.
        lp.addRule(RelativeLayout.ALIGN_TOP, this.container.getId());
        lp.addRule(RelativeLayout.ALIGN_LEFT, this.container.getId());
        this.addView(this.errorLayer, lp);
        // Deferred with post, so the button is added after initView returns and is drawn above the
        // container and error layer.
        this.post(new Runnable() {
            @Override public void run() {
                addCloseButton();
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override public void onClick(View parent, View view, int groupPosition) {
        long current = SystemClock.elapsedRealtime();
        // 防止快速重复点击
        if (current - this.lastClickTime < 400) {
            return;
        }
        // Only accepted taps move the timestamp, so ignored taps do not extend the blocking
        // window.
        this.lastClickTime = current;

        // This assumes the tab data has at least one group.
        GiftWindow parentData = this.mTabInfo;
        StoreGroup groupData = parentData.groups.get(0);
        // Only the price area starts a purchase; groupPosition indexes the first group's package
        // list and must be within it.
        if (view == ((ActivitySingleGiftPkgViewImpl) parent).rl_price_parent) {
            GiftPackage giftPkg = groupData.giftPackages.get(groupPosition);
            GiftWindowParams params = new GiftWindowParams();
            // Since only group 0 is ever used, the chain index is fixed at 0.
            params.setWindow(parentData)
                    .setChain(groupData)
                    .setChainIndex(0)
                    .setGiftPkg(giftPkg)
                    .setGiftPkgIndex(groupPosition)
                    .setActionFrom(this.actionFrom);
            this.startBuy(params);
        }
    }

    @Override public void onClick(Object rootView, View itemView, int position, int itemPosition) {

    }

    @Override public void onMaxItemPositionChanged(int maxItemPosition) {

    }

    @Override public void updateData() {
        ActivityInfo oldData = (ActivityInfo) this.mTabInfo;
        // Any path that fails the checks below falls through to closing the window.
        GiftWindow findData = KGGiftStore.get().getConfig().getCurrentPage();
        if (findData != null) {
            // The cast on the next line relies on windowType 2 pages being ActivityInfo instances;
            // the emptiness checks ensure a click can later read group 0 and its packages.
            if (findData.windowType == 2 && !findData.groups.isEmpty() && !findData.groups.get(0).giftPackages.isEmpty()) {
                ActivityInfo newData = (ActivityInfo) findData;
                // 是否是同一个礼包
                if (oldData.activityId.equals(newData.activityId)
                        && oldData.activityType.equals(newData.activityType)) {
                    // The tab data is replaced before refreshing, so later clicks and reports read
                    // the new groups.
                    this.mTabInfo = findData;
                    this.activityView.updateData(newData);
                    return;
                }
            }
        }
        // Reached for a null page, another window type, no packages, or a different activity id or
        // type.
        this.closeCurrentWindow();
    }

    @Override public void notifyUIDataChanged() {
        // Unlike updateData, this re-pushes the page's own tab data with no identity check, then
        // redraws.
        this.activityView.updateData((ActivityInfo) this.mTabInfo);
        this.activityView.updateUI();
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        // Resets to the content state, so a page reattached after an error shows the activity view
        // again.
        this.hideLoading();
        this.errorLayer.setVisibility(GONE);
        this.activityView.setVisibility(VISIBLE);
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        // The closure is reported on every detach, but the visible range only when the tab data
        // has at least one group.
        BiReporter.getInstance().reportWindowClosed(this.mTabInfo, 0, this.actionFrom);
        if (this.mTabInfo != null && !this.mTabInfo.groups.isEmpty()) {
            int start = this.activityView.findFirstVisibleItemPosition();
            int end = this.activityView.findLastVisibleItemPosition();
            BiReporter.getInstance().reportVisibleItems(this.mTabInfo, start, end, this.actionFrom);
        }
    }

    @Override public void updateUI() {
        this.hideLoading();
        this.errorLayer.setVisibility(GONE);
        this.activityView.setVisibility(VISIBLE);
        this.activityView.updateUI();
    }

    @Override public boolean isActivityView() {
        return true;
    }

    @Override public void loadErrorView() {
        // Children are created only on the first call; later calls only toggle visibility below.
        if (this.errorLayer.getChildCount() == 0) {
            ViewGroup.LayoutParams cLp = this.container.getLayoutParams();

            // 背景图
            ImageView bg = new ImageView(this.getContext());
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cLp.width, cLp.height);
            lp.addRule(RelativeLayout.ALIGN_TOP, this.container.getId());
            lp.addRule(RelativeLayout.ALIGN_LEFT, this.container.getId());
            this.errorLayer.addView(bg, lp);
            // The configured window background, cached under its raw config value, with the
            // bundled window background as placeholder and fallback.
            ImgLoader.load(GiftImageUrlUtil.toImageUrl(KGGiftStore.get().getConfig().getWindowBgImage()))
                    .setCustomKey(KGGiftStore.get().getConfig().getWindowBgImage())
                    .skipMemoryCache().size(lp.width, lp.height)
                    .placeholder("android_asset://kg-gift-store/sdk__window_bg.png")
                    .error("android_asset://kg-gift-store/sdk__window_bg.png")
                    .into(bg);

            // One typeface is shared by the message and the retry button.
            Typeface typeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/CALISTB.TTF");
            // 创建提示TextView
            TextView tv = new TextView(this.getContext());
            tv.setId(VTools.getId());
            tv.setIncludeFontPadding(false);
            tv.setTextColor(Color.rgb(212, 42, 42));
            tv.setTextSize(KGGiftStore.realSize(11f));
            tv.setSingleLine();
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(typeface);
            // The message is fitted by autoFitText into a fixed 480 by 60 scaled box centered in
            // the layer.
            lp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(480), KGGiftStore.realSize(60));
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.errorLayer.addView(tv, lp);
            TvUtil.autoFitText(tv, UIUtil.getString(this.getContext(), R.string.kg_gift_store__conn_failed_please_try_again), lp.width, lp.height);

            // 创建wifiImageView
            ImageView iv = new ImageView(this.getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            lp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(101), KGGiftStore.realSize(84));
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The icon goes above the message and the button below it with a 50 scaled top margin,
            // so all three stack around the centered message.
            lp.addRule(RelativeLayout.ABOVE, tv.getId());
            this.errorLayer.addView(iv, lp);
            ImgLoader.load("android_asset://kg-gift-store/sdk__wifi_error.png")
                    .skipMemoryCache()
                    .asDrawable()
                    .into(iv);

            // 重试按钮
            TextView btn = new TextView(this.getContext());
            btn.setSingleLine();
            btn.setIncludeFontPadding(false);
            btn.setTextColor(Color.rgb(244, 236, 213));
            btn.setTextSize(KGGiftStore.realSize(10f));
            btn.setGravity(Gravity.CENTER);
            btn.setTypeface(typeface);
            int px = KGGiftStore.realSize(10);
            btn.setPadding(px, px, px, px);
            lp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(176), KGGiftStore.realSize(54));
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.BELOW, tv.getId());
            lp.topMargin = KGGiftStore.realSize(50);
            this.errorLayer.addView(btn, lp);
            TvUtil.autoFitText(btn, UIUtil.getString(this.getContext(), R.string.kg_gift_store__retry), lp.width, lp.height);

            // The button background is loaded into the TextView itself.
            ImgLoader.load("android_asset://kg-gift-store/sdk__small_btn_red.png").skipMemoryCache().asDrawable().into(btn);

            btn.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    // Retry shows loading and re-requests init; the error layer stays visible here
                    // until a later call such as updateUI or onAttached hides it.
                    showLoading();
                    KGGiftStore.get().requestInit(false, "retry");
                }
            });
        }
        // Runs on every call, so the layer replaces the activity view even when its children
        // already exist.
        this.hideLoading();
        this.errorLayer.setVisibility(VISIBLE);
        this.activityView.setVisibility(GONE);
    }

    private void addCloseButton() {
        int w = KGGiftStore.realSize(42);
        int h = KGGiftStore.realSize(34);
        ImageView iv = new ImageView(this.getContext());
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        // A negative right margin equal to the width, combined with ALIGN_RIGHT, puts the button
        // just past the container's right edge, level with its top.
        lp.rightMargin = -w;
        lp.addRule(RelativeLayout.ALIGN_TOP, this.container.getId());
        lp.addRule(RelativeLayout.ALIGN_RIGHT, this.container.getId());
        this.addView(iv, lp);
        ImgLoader.load("android_asset://kg-gift-store/sdk__pop_close.png").into(iv);
        iv.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                closeCurrentWindow();
            }
        });
    }

}
