/*
 * Shows a single-buy activity as a centered pop-up. initView wraps an
 * ActivitySingleBuyNSendMViewImpl in a container of the same size, stacks a hidden error overlay
 * on that container and, one message-loop pass later, adds a close button just outside its right
 * edge. updateData re-reads the store's current page and either adopts it or closes the pop-up,
 * while notifyUIDataChanged only redraws from the window already held. Price clicks, debounced to
 * 400 ms, become GiftWindowParams for startBuy on the first group, and detaching reports a view
 * exposure followed by the visible item range.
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
import com.lorlabex.giftstore.ui.BaseGiftView;
import com.lorlabex.giftstore.ui.GiftPopViewBase;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;

public class SingleBuyView extends GiftPopViewBase
        implements
            BaseGiftView.OnMaxItemPositionChangedListener,
            BaseGiftView.OnActivityViewClickListener {

    /**
     * The activity content. Its layout params size the container and the overlay, and its visible
     * range feeds the exposure report.
     */
    private ActivitySingleBuyNSendMViewImpl activityView;
    /**
     * Error overlay aligned to the container. It stays GONE until loadErrorView runs, and its
     * children are built once.
     */
    private RelativeLayout errorLayout;
    /**
     * Holds only activityView; its generated id anchors the overlay and the close button.
     */
    private FrameLayout container;
    /**
     * elapsedRealtime of the last click that passed the 400 ms debounce, zero at start.
     */
    private long lastClickTime;

    public SingleBuyView(GiftWindow window) {
        super(window);
    }

    @Override
    protected void initView() {
        // Clipping is switched off here and on the container, so children are not cut at their
        // parent's bounds.
        setClipChildren(false);
        activityView = new ActivitySingleBuyNSendMViewImpl((ActivityInfo) mTabInfo, actionFrom, 0, 0.9F);
        activityView.setOnMaxItemPositionChangedListener(this);
        // Read right after construction; the container, the activity view and the overlay all copy
        // this width and height.
        ViewGroup.LayoutParams activityLp = activityView.getLayoutParams();
        container = new FrameLayout(getContext());
        container.setClipChildren(false);
        container.setId(VTools.getId());
        RelativeLayout.LayoutParams contentLp =
                new RelativeLayout.LayoutParams(activityLp.width, activityLp.height);
        contentLp.addRule(CENTER_IN_PARENT);
        addView(container, contentLp);

        // activityView fills the container exactly, since both take the same width and height.
        RelativeLayout.LayoutParams activityViewLP =
                new RelativeLayout.LayoutParams(contentLp.width, contentLp.height);
        container.addView(activityView, activityViewLP);
        activityView.setOnActivityViewClickListener(this);

        errorLayout = new RelativeLayout(getContext());
        errorLayout.setVisibility(GONE);
        // The overlay matches the container's size and top-left corner, so it covers the content
        // exactly.
        RelativeLayout.LayoutParams errorLp = new RelativeLayout.LayoutParams(
                contentLp.width, contentLp.height);
        errorLp.addRule(RelativeLayout.ALIGN_TOP, container.getId());
        errorLp.addRule(RelativeLayout.ALIGN_LEFT, container.getId());
        addView(errorLayout, errorLp);

        // Deferred to the next message-loop pass; as the last child added, the close button draws
        // above the container and the overlay.
        post(new Runnable() {
            @Override
            public void run() {
                addCloseButton();
            }
        });
    }

    private void addCloseButton() {
        int buttonWidth = KGGiftStore.realSize(42.0F);
        int buttonHeight = KGGiftStore.realSize(34.0F);
        ImageView closeIv = new ImageView(getContext());
        closeIv.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams closeIvLp =
                new RelativeLayout.LayoutParams(
                        buttonWidth,
                        buttonHeight);
        // A right margin of minus the button width moves the button one full width past the
        // container's right edge, so it sits just outside, top-aligned with the container.
        closeIvLp.rightMargin = -buttonWidth;
        closeIvLp.addRule(RelativeLayout.ALIGN_TOP, container.getId());
        closeIvLp.addRule(RelativeLayout.ALIGN_RIGHT, container.getId());
        addView(closeIv, closeIvLp);
        ImgLoader.load("android_asset://kg-gift-store/sdk__pop_close.png").into(closeIv);

        closeIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onAttached() {
        super.onAttached();
        // Each attach starts in the content state: loading and overlay hidden, activity view
        // shown.
        hideLoading();
        errorLayout.setVisibility(GONE);
        activityView.setVisibility(VISIBLE);
    }

    @Override
    protected void onDetached() {
        super.onDetached();

        // activity view的曝光
        BiReporter.get().reportViewExposure(mTabInfo, 0, actionFrom);

        // Only the item report is guarded. The view exposure above is sent on every detach, always
        // with position 0.
        if (mTabInfo == null || mTabInfo.groups.isEmpty()) {
            return;
        }
        int firstPosition = activityView.findFirstVisibleItemPosition();
        int lastPosition = activityView.findLastVisibleItemPosition();
        //礼包曝光统计
        BiReporter.get().reportItemExposure(mTabInfo, firstPosition, lastPosition, actionFrom);
    }

    /**
     * Adopts the store's current activity window, or closes the pop-up when it is missing, not
     * type 2, has an empty first group, or has another activity id or type.
     */
    @Override
    public void updateData() {
        ActivityInfo oldInfo = (ActivityInfo) mTabInfo;
        GiftWindow window = KGGiftStore.get().getConfig().getCurrentPage();
        // Each check runs only once the earlier ones have failed, so groups.get(0) is reached only
        // on a non-null window with groups, and the ActivityInfo casts below only when noContent
        // is false.
        boolean noContent = null == window
                || window.windowType != 2
                || window.groups.isEmpty()
                || window.groups.get(0).giftPackages.isEmpty();
        if (noContent
                || !oldInfo.activityId.equals(((ActivityInfo) window).activityId)
                || !oldInfo.activityType.equals(((ActivityInfo) window).activityType)) {
            closeCurrentWindow();
        } else {
            // mTabInfo is replaced before activityView is refreshed, so later clicks and exposure
            // reports read the same window.
            mTabInfo = window;
            activityView.updateData((ActivityInfo) window);
        }
    }

    @Override
    public void updateUI() {
        // Leaves any error state before the activity view redraws.
        hideLoading();
        errorLayout.setVisibility(GONE);
        activityView.setVisibility(VISIBLE);
        activityView.updateUI();
    }

    @Override
    public void notifyUIDataChanged() {
        // Unlike updateData, the store is not consulted: the window already held is pushed into
        // activityView again and redrawn, and the overlay and loading state are left as they are.
        activityView.updateData((ActivityInfo) mTabInfo);
        activityView.updateUI();
    }

    @Override
    public boolean isActivityView() {
        return true;
    }

    @Override
    public void loadErrorView() {
        // Overlay children are built only on the first call, and every call ends with the same
        // visibility switch.
        if (errorLayout.getChildCount() == 0) {
            ViewGroup.LayoutParams contentParams = container.getLayoutParams();
            ImageView backIv = new ImageView(getContext());
            backIv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            RelativeLayout.LayoutParams backIvLayoutParams = new RelativeLayout.LayoutParams(
                    contentParams.width,
                    contentParams.height);
            backIvLayoutParams.addRule(RelativeLayout.ALIGN_TOP, container.getId());
            backIvLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, container.getId());
            errorLayout.addView(backIv, backIvLayoutParams);

            // Window background from the URL GiftImageUrlUtil builds, cached under the raw config
            // value and skipping the memory cache, with the bundled background as placeholder and
            // error image.
            ImgLoader.load(GiftImageUrlUtil.getUrl(KGGiftStore.get().getConfig().getWindowBgImage()))
                    .setCustomKey(KGGiftStore.get().getConfig().getWindowBgImage())
                    .skipMemoryCache()
                    .size(backIvLayoutParams.width, backIvLayoutParams.height)
                    .placeholder("android_asset://kg-gift-store/sdk__window_bg.png")
                    .error("android_asset://kg-gift-store/sdk__window_bg.png")
                    .into(backIv);

            // Shared by the tip and retry labels.
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/CALISTB.TTF");
            TextView tipTv = new TextView(getContext());
            tipTv.setId(VTools.getId());
            tipTv.setIncludeFontPadding(false);
            tipTv.setTextColor(Color.rgb(212, 42, 42));
            tipTv.setTextSize(KGGiftStore.realSize(11.0F));
            tipTv.setSingleLine();
            tipTv.setGravity(Gravity.CENTER);
            tipTv.setTypeface(typeface);
            RelativeLayout.LayoutParams tipLayoutParams =
                    new RelativeLayout.LayoutParams(KGGiftStore.realSize(480.0F), KGGiftStore.realSize(60.0F));
            // The message is centered; the wifi image sits above it and the retry button 50 units
            // below it, both anchored by its id.
            tipLayoutParams.addRule(CENTER_IN_PARENT);
            errorLayout.addView(tipTv, tipLayoutParams);
            TvUtil.autoFitText(
                    tipTv,
                    UIUtil.getString(getContext(), R.string.kg_gift_store__conn_failed_please_try_again),
                    tipLayoutParams.width,
                    tipLayoutParams.height);

            ImageView wifiIv = new ImageView(getContext());
            wifiIv.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams wifiLayoutParams =
                    new RelativeLayout.LayoutParams(KGGiftStore.realSize(101.0F), KGGiftStore.realSize(84.0F));
            wifiLayoutParams.addRule(CENTER_HORIZONTAL);
            wifiLayoutParams.addRule(ABOVE, tipTv.getId());
            errorLayout.addView(wifiIv, wifiLayoutParams);
            ImgLoader.load("android_asset://kg-gift-store/sdk__wifi_error.png").skipMemoryCache().asDrawable().into(wifiIv);

            TextView retryTv = new TextView(getContext());
            retryTv.setSingleLine();
            retryTv.setIncludeFontPadding(false);
            retryTv.setTextColor(Color.rgb(0xF4, 0xEC, 0xD5));
            retryTv.setTextSize(KGGiftStore.realSize(10.0F));
            retryTv.setGravity(Gravity.CENTER);
            retryTv.setTypeface(typeface);
            int padding = KGGiftStore.realSize(10.0F);
            retryTv.setPadding(padding, padding, padding, padding);
            RelativeLayout.LayoutParams retryLayoutParams =
                    new RelativeLayout.LayoutParams(KGGiftStore.realSize(176.0F), KGGiftStore.realSize(54.0F));
            retryLayoutParams.addRule(CENTER_HORIZONTAL);
            retryLayoutParams.addRule(BELOW, tipTv.getId());
            retryLayoutParams.topMargin = KGGiftStore.realSize(50.0F);
            errorLayout.addView(retryTv, retryLayoutParams);
            TvUtil.autoFitText(
                    retryTv,
                    UIUtil.getString(getContext(), R.string.kg_gift_store__retry),
                    retryLayoutParams.width,
                    retryLayoutParams.height);

            ImgLoader.load("android_asset://kg-gift-store/sdk__small_btn_red.png")
                    .skipMemoryCache()
                    .asDrawable()
                    .into(retryTv);

            // Shows loading and asks the store to initialise again with the retry source. The
            // overlay stays up until updateUI or onAttached hides it.
            retryTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLoading();
                    KGGiftStore.get().requestInit(false, "retry");
                }
            });

        }
        // Runs on every call: loading hidden, overlay shown, activity view hidden.
        hideLoading();
        errorLayout.setVisibility(VISIBLE);
        activityView.setVisibility(GONE);
    }

    /**
     * Accepted as a listener but does nothing here.
     */
    @Override
    public void onMaxItemPositionChanged(int position) {

    }

    @Override
    public void onClick(View rootView, View itemView, int position) {
        // 400ms 内的重复点击忽略
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 400) {
            return;
        }
        // Recorded before the target check, so any accepted click, whether it buys or not, blocks
        // further clicks for 400 ms. For clicks at 1000 and 1399 ms the gap is 399, and the second
        // is dropped.
        lastClickTime = now;
        ActivityInfo windowInfo = (ActivityInfo) mTabInfo;
        // This view buys only from the first group, and rootView must be an
        // ActivitySingleBuyNSendMViewImpl or the cast below throws ClassCastException.
        StoreGroup chain = windowInfo.groups.get(0);
        // Only taps on the root's price area start a purchase, and position indexes the package.
        // Position 1 gives package 1 of group 0, with chain index 0 and package index 1.
        if (itemView == ((ActivitySingleBuyNSendMViewImpl) rootView).rl_price_parent) {
            GiftPackage giftPkg = chain.giftPackages.get(position);
            GiftWindowParams chainParams = new GiftWindowParams();
            chainParams
                    .setWindow(windowInfo)
                    .setChain(chain)
                    .setChainIndex(0)
                    .setGiftPkg(giftPkg)
                    .setGiftPkgIndex(position)
                    .setActionFrom(actionFrom);
            super.startBuy(chainParams);
        }
    }

    /**
     * The four-argument click is a no-op; purchases come through the three-argument overload
     * above.
     */
    @Override
    public void onClick(Object rootView, View itemView, int position, int itemPosition) {

    }
}
