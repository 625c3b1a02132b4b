package com.lorlabex.giftstore.ui;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.interfaces.PurchaseStarter;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * Base of the full-screen gift store window. The constructor lays the window out through the
 * template methods, in the order the subclass relies on; the window fills itself with the
 * store's data each time it is attached. Buy buttons go through the shared PurchaseFlow.
 */
public abstract class BaseGiftStoreView extends KGViewGroup implements PurchaseStarter, PurchaseFlow.Host {

    /** Width in px of the unsafe strip (e.g. a notch) on each side of the screen. */
    protected int mCutout;
    protected String actionFrom = "mall";

    /**
     * @param safeWidthRate the game's "safe_width_rate": the share of the screen width that is
     *                      safe to draw on, e.g. 0.9; 0 (not given) or 1 means no unsafe strip.
     */
    protected BaseGiftStoreView(float safeWidthRate) {
        super(KGTools.getActivity());
        setWindowGroup(KGGiftStore.class.getName());
        // Takes the touches that no child takes, so they do not reach the game beneath.
        setClickable(true);
        int screenWidth = UIUtil.scWidth();
        int screenHeight = UIUtil.scHeight();
        if (safeWidthRate > 0 && safeWidthRate < 1) {
            mCutout = (int) (screenWidth * (1 - safeWidthRate) / 2);
        }

        // The window background is the server's "window_bg_img", else the default one.
        ImageView background = new ImageView(getContext());
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(background, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String bgKey = KGGiftStore.get().getConfig().getWindowBgImage();
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(bgKey)).setCustomKey(bgKey)
                .placeholder("android_asset://kg-gift-store/sdk__window_bg.png")
                .error("android_asset://kg-gift-store/sdk__window_bg.png")
                .into(background);

        createTitleBarFirst(screenWidth, screenHeight);
        createEmptyAndErrorViewParent(screenWidth, screenHeight);
        createContentAreaParent(screenWidth, screenHeight);
        createLeftTabViewParent(screenWidth, screenHeight);
        createRightContentParent(screenWidth, screenHeight);
        initMainView(screenWidth, screenHeight);
        createTitleBarLast(screenWidth, screenHeight);
        initLoading();
    }

    public static BaseGiftStoreView create(float safeWidthRate) {
        return new KGGiftStoreViewImpl(safeWidthRate);
    }

    /** The store opened on the page with this window id. */
    public static BaseGiftStoreView create(float safeWidthRate, String windowId) {
        return new KGGiftStoreViewImpl(safeWidthRate, windowId);
    }

    /** The store opened on the page with this window key, else on the first page of type goToType. */
    public static BaseGiftStoreView create(float safeWidthRate, String goToType, String windowKey) {
        return new KGGiftStoreViewImpl(safeWidthRate, goToType, windowKey);
    }

    public abstract void updateGoldCount();

    public abstract void createTitleBarFirst(int screenWidth, int screenHeight);

    protected abstract void createEmptyAndErrorViewParent(int screenWidth, int screenHeight);

    protected abstract void createContentAreaParent(int screenWidth, int screenHeight);

    protected abstract void createLeftTabViewParent(int screenWidth, int screenHeight);

    protected abstract void createRightContentParent(int screenWidth, int screenHeight);

    protected abstract void initMainView(int screenWidth, int screenHeight);

    public abstract void createTitleBarLast(int screenWidth, int screenHeight);

    protected abstract void initLoading();

    public abstract void notifyLeftTabUI();

    public abstract void layoutViewAndUpdateData(boolean needFindTabIndex, String from);

    public abstract void switchTabInfo(int position);

    @Override
    public abstract void showLoading();

    @Override
    public abstract void hideLoading();

    public abstract void loadErrorView();

    public abstract void notifyUIDataChanged();

    /** Fills the window with the store's data, selecting the tab to open. */
    @Override
    protected void onAttached() {
        layoutViewAndUpdateData(true, actionFrom);
    }

    @Override
    public void startBuy(GiftWindowParams params) {
        PurchaseFlow.startBuy(this, params);
    }

    /** Marks the page's groups as seen: its dots are cleared here and on the server. */
    protected void requestSetGiftPkgChainRead(GiftWindow window) {
        PurchaseFlow.setPageRead(window);
    }
}
