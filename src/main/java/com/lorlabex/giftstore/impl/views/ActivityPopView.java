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
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.ui.BaseGiftView;
import com.lorlabex.giftstore.ui.GiftPopViewBase;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;

/**
 * Pop-up around one activity page, drawn at 0.9 scale in a centred frame, with an error layer over
 * the same rectangle and a close button outside its top-right corner. A subclass builds the page,
 * says whether a newer window still has content for it, and routes the page's clicks.
 */
public abstract class ActivityPopView<V extends BaseGiftView> extends GiftPopViewBase {

    protected V activityView;
    private RelativeLayout errorLayout;
    private FrameLayout container;
    private long lastClickTime;

    protected ActivityPopView(ActivityInfo info) {
        super(info);
    }

    /**
     * The page for mTabInfo at 0.9 scale, its clicks routed to this pop-up. Runs inside the
     * constructor, before subclass fields are initialised.
     */
    protected abstract V createActivityView();

    /** Whether the store's current page (of type 2) still has something for this page to show. */
    protected abstract boolean hasContent(GiftWindow window);

    @Override
    protected void initView() {
        // The page's top art overflows its top, so nothing here clips children.
        setClipChildren(false);
        // Built first because the container and error layer take its size.
        activityView = createActivityView();
        ViewGroup.LayoutParams activityLp = activityView.getLayoutParams();
        container = new FrameLayout(getContext());
        container.setClipChildren(false);
        container.setId(VTools.getId());
        RelativeLayout.LayoutParams contentLp =
                new RelativeLayout.LayoutParams(activityLp.width, activityLp.height);
        contentLp.addRule(CENTER_IN_PARENT);
        addView(container, contentLp);

        container.addView(activityView, new FrameLayout.LayoutParams(contentLp.width, contentLp.height));

        errorLayout = new RelativeLayout(getContext());
        errorLayout.setVisibility(GONE);
        RelativeLayout.LayoutParams errorLp = new RelativeLayout.LayoutParams(contentLp.width, contentLp.height);
        errorLp.addRule(RelativeLayout.ALIGN_TOP, container.getId());
        errorLp.addRule(RelativeLayout.ALIGN_LEFT, container.getId());
        addView(errorLayout, errorLp);

        // Posted, so the close button is added after the error layer and drawn above it.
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
        RelativeLayout.LayoutParams closeIvLp = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        // Wholly right of the container, level with its top.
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
        hideLoading();
        errorLayout.setVisibility(GONE);
        activityView.setVisibility(VISIBLE);
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        BiReporter.get().reportViewExposure(mTabInfo, 0, actionFrom);
    }

    /**
     * Adopts the store's current page when it is still this activity (type 2, same activity id
     * and type) and has content; otherwise closes the pop-up.
     */
    @Override
    public void updateData() {
        ActivityInfo oldInfo = (ActivityInfo) mTabInfo;
        GiftWindow window = KGGiftStore.get().getConfig().getCurrentPage();
        if (window == null
                || window.windowType != 2
                || !hasContent(window)
                || !oldInfo.activityId.equals(((ActivityInfo) window).activityId)
                || !oldInfo.activityType.equals(((ActivityInfo) window).activityType)) {
            closeCurrentWindow();
        } else {
            // Replaced before the page updates, so later clicks read the new window.
            mTabInfo = window;
            activityView.updateData((ActivityInfo) window);
        }
    }

    @Override
    public void updateUI() {
        hideLoading();
        errorLayout.setVisibility(GONE);
        activityView.setVisibility(VISIBLE);
        activityView.updateUI();
    }

    @Override
    public void notifyUIDataChanged() {
        activityView.updateData((ActivityInfo) mTabInfo);
        activityView.updateUI();
    }

    @Override
    public boolean isActivityView() {
        return true;
    }

    /**
     * Connection-failed layer in place of the page. Children are built on the first call only.
     */
    @Override
    public void loadErrorView() {
        if (errorLayout.getChildCount() == 0) {
            ViewGroup.LayoutParams contentParams = container.getLayoutParams();
            ImageView backIv = new ImageView(getContext());
            backIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            errorLayout.addView(backIv, new RelativeLayout.LayoutParams(contentParams.width, contentParams.height));
            String windowBg = KGGiftStore.get().getConfig().getWindowBgImage();
            ImgLoader.load(GiftImageUrlUtil.getUrl(windowBg))
                    .setCustomKey(windowBg)
                    .skipMemoryCache()
                    .size(contentParams.width, contentParams.height)
                    .placeholder("android_asset://kg-gift-store/sdk__window_bg.png")
                    .error("android_asset://kg-gift-store/sdk__window_bg.png")
                    .into(backIv);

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
            tipLayoutParams.addRule(CENTER_IN_PARENT);
            errorLayout.addView(tipTv, tipLayoutParams);
            TvUtil.autoFitText(tipTv,
                    UIUtil.getString(getContext(), R.string.kg_gift_store__conn_failed_please_try_again),
                    tipLayoutParams.width, tipLayoutParams.height);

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
            TvUtil.autoFitText(retryTv, UIUtil.getString(getContext(), R.string.kg_gift_store__retry),
                    retryLayoutParams.width, retryLayoutParams.height);
            ImgLoader.load("android_asset://kg-gift-store/sdk__small_btn_red.png").skipMemoryCache().asDrawable().into(retryTv);

            retryTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The layer stays until updateUI or onAttached hides it.
                    showLoading();
                    KGGiftStore.get().requestInit(false, "retry");
                }
            });
        }
        hideLoading();
        errorLayout.setVisibility(VISIBLE);
        activityView.setVisibility(GONE);
    }

    /** Taps within 400 ms of the last accepted one are dropped. */
    protected boolean isRepeatedClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 400) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
