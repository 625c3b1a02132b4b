/*
 * Shows a cumulative-purchase activity as a centered pop-up. initView builds a content box sized
 * from a CumulativeProgressView's own layout params: a remote background image, an auto-fitted
 * title strip above it, the list along its bottom, a hidden error overlay over the same area and,
 * one message-loop pass later, a close button. updateData re-reads the store's current page and
 * either adopts it or closes the pop-up, while updateUI and loadErrorView switch between the list
 * and the overlay. Clicks, debounced to 400 ms, become GiftWindowParams for startBuy, and
 * detaching reports which list rows were visible.
 */
package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.helper.BiReporter;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
import com.lorlabex.giftstore.impl.views.cumulative.CumulativePackView;
import com.lorlabex.giftstore.impl.views.cumulative.RoundImageView;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.ActivityTask;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.ui.BaseGiftView;
import com.lorlabex.giftstore.ui.GiftPopViewBase;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.List;

public class CumulativePopView extends GiftPopViewBase
    implements
        BaseGiftView.OnMaxItemPositionChangedListener,
        BaseGiftView.OnActivityViewClickListener,
        OnItemClickListener {

    /**
     * The gift-pack list. Its layout params are the basis for every size in initView, and its
     * visible range feeds the exposure report on detach.
     */
    private CumulativeProgressView goodsView;
    /**
     * Box holding the background, title and list. It carries a generated id so the error overlay
     * and close button can align to it.
     */
    private RelativeLayout contentLayout;
    /**
     * Error overlay stacked on contentLayout. It starts GONE and gets its children on the first
     * loadErrorView call.
     */
    private RelativeLayout errorLayout;
    /**
     * elapsedRealtime of the last click that passed the 400 ms debounce, zero until the first
     * click.
     */
    private long lastClickTime;

    public CumulativePopView(ActivityInfo activityInfo) {
        super(activityInfo);
    }

    @Override
    protected void initView() {
        goodsView = new CumulativeProgressView((ActivityInfo) mTabInfo, actionFrom, 0, 0.9F);
        goodsView.setOnMaxItemPositionChangedListener(this);
        goodsView.setIsAddToWindowManager(false);
        // Read right after construction, and every width and height below is derived from these
        // params, so the goods view must have set them by the time its constructor returns.
        ViewGroup.LayoutParams goodsLayoutParams = goodsView.getLayoutParams();
        contentLayout = new RelativeLayout(getContext());
        // The ALIGN_TOP, ALIGN_LEFT and ALIGN_RIGHT rules of the error overlay and close button
        // refer to this generated id.
        contentLayout.setId(VTools.getId());
        // Extra room around the list: 40 units wider (20 per side once the list is centered) and
        // 54 taller, which is the background's 10 extra units plus the 44-unit title strip; all
        // units go through KGGiftStore.realSize.
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
                goodsLayoutParams.width + KGGiftStore.realSize(40.0F),
                goodsLayoutParams.height + KGGiftStore.realSize(54.0F));
        contentLayoutParams.addRule(CENTER_IN_PARENT);
        addView(contentLayout, contentLayoutParams);

        ImageView bgIv = new RoundImageView(getContext(), KGGiftStore.realSize(10.0F));
        bgIv.setId(VTools.getId());
        bgIv.setScaleType(ImageView.ScaleType.FIT_XY);
        // Full content width and 10 units taller than the list, pinned to the bottom, so the
        // background shows 10 units above the list's top edge.
        RelativeLayout.LayoutParams bgLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                goodsLayoutParams.height + KGGiftStore.realSize(10.0F));
        bgLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        contentLayout.addView(bgIv, bgLayoutParams);
        // The background URL is the activity's pay-progress value under the big_background key.
        ImageRequestBuilder.load(
                        ((ActivityInfo) mTabInfo).getPayProgress("big_background"))
                .asDrawable()
                .into(bgIv);

        ShadowTextView titleTv = new ShadowTextView(getContext());
        titleTv.setId(VTools.getId());
        titleTv.setGravity(Gravity.CENTER);
        // 356 units of padding on each side leave the text only the middle band of a strip that is
        // as wide as the list.
        titleTv.setPadding(KGGiftStore.realSize(356.0F), 0, KGGiftStore.realSize(356.0F), KGGiftStore.realSize(4.0F));
        titleTv.setSingleLine();
        titleTv.setTextColor(Color.parseColor("#E5D17F"));
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSize(26.0F));
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
                goodsLayoutParams.width,
                KGGiftStore.realSize(44.0F));
        // The strip sits directly above the background, and the negative bottom margin pulls it 4
        // units down over the background's top. The 4-unit bottom padding keeps the text above
        // that overlap.
        titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleLayoutParams.addRule(RelativeLayout.ABOVE, bgIv.getId());
        titleLayoutParams.bottomMargin = -KGGiftStore.realSize(4.0F);
        contentLayout.addView(titleTv, titleLayoutParams);
        TvUtil.autoFitText(
                titleTv,
                ((ActivityInfo) mTabInfo).title,
                titleLayoutParams.width,
                titleLayoutParams.height);
        // The strip's backdrop is a bundled asset loaded as a drawable onto the title view.
        ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_pop_title_bg.png").asDrawable().into(titleTv);

        // The list keeps its own size and is centered on the bottom edge, so 20 units of
        // background show on each side of it.
        RelativeLayout.LayoutParams listViewLayoutParams =
                new RelativeLayout.LayoutParams(goodsLayoutParams.width, goodsLayoutParams.height);
        listViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        listViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentLayout.addView(goodsView, listViewLayoutParams);
        // This view receives both the activity-view clicks that start purchases and the plain item
        // clicks, which it ignores.
        goodsView.setOnActivityViewClickListener(this);
        goodsView.setOnItemClickListener(this);

        errorLayout = new RelativeLayout(getContext());
        errorLayout.setVisibility(GONE);
        // Same size as contentLayout and aligned to its top-left corner, so the overlay covers
        // exactly the content box when shown.
        RelativeLayout.LayoutParams errorLayoutLayoutParams = new RelativeLayout.LayoutParams(
                contentLayoutParams.width,
                contentLayoutParams.height);
        errorLayoutLayoutParams.addRule(RelativeLayout.ALIGN_TOP, contentLayout.getId());
        errorLayoutLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, contentLayout.getId());
        addView(errorLayout, errorLayoutLayoutParams);

        // Deferred to the next message-loop pass, after initView has returned; as the last child
        // added, the close button draws above both contentLayout and the overlay.
        post(new Runnable() {
            @Override
            public void run() {
                addCloseButton();
            }
        });
    }

    private void addCloseButton() {
        int buttonSize = KGGiftStore.realSize(40.0F);
        ImageView closeIv = new ImageView(getContext());
        closeIv.setScaleType(ImageView.ScaleType.FIT_XY);
        // A 40-unit square aligned to the content box's top-right corner, 23 units down and pushed
        // 20 units past the right edge, so half the button hangs outside the box.
        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        closeLayoutParams.addRule(ALIGN_TOP, contentLayout.getId());
        closeLayoutParams.addRule(ALIGN_RIGHT, contentLayout.getId());
        closeLayoutParams.topMargin = KGGiftStore.realSize(23.0F);
        closeLayoutParams.rightMargin = -KGGiftStore.realSize(20.0F);
        addView(closeIv, closeLayoutParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_pop_close.png")
                .size(buttonSize)
                .into(closeIv);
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
        // Each attach starts in the list state (loading hidden, overlay hidden, list shown),
        // whatever state the previous attachment ended in.
        hideLoading();
        errorLayout.setVisibility(GONE);
        goodsView.setVisibility(VISIBLE);
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        // No report for a missing window or one without groups; otherwise the first and last
        // visible list positions bound the exposed range.
        if (mTabInfo == null || mTabInfo.groups.isEmpty()) {
            return;
        }
        int firstPosition = goodsView.findFirstVisibleItemPosition();
        int lastPosition = goodsView.findLastVisibleItemPosition();
        //曝光统计
        BiReporter.get().reportItemExposure(mTabInfo, firstPosition, lastPosition, actionFrom);
    }

    /**
     * Adopts the store's current activity window, or closes the pop-up when that window is
     * missing, not type 2, has an empty first group, or has another activity id or type.
     */
    @Override
    public void updateData() {
        ActivityInfo oldActivityInfo = (ActivityInfo) mTabInfo;
        GiftWindow windowInfo = KGGiftStore.get().getConfig().getCurrentPage();
        // The order matters: groups.get(0) is only reached on a non-null window with groups. The
        // short-circuit below keeps activityId from being read when noContent is true.
        boolean noContent = windowInfo == null
                || windowInfo.windowType != 2
                || windowInfo.groups.isEmpty()
                || windowInfo.groups.get(0).giftPackages.isEmpty();
        // The ActivityInfo casts on windowInfo run only when noContent is false, that is on a
        // non-null type-2 window. A changed id or type closes the pop-up rather than swapping its
        // content.
        if (noContent
                || !oldActivityInfo.activityId.equals(((ActivityInfo) windowInfo).activityId)
                || !oldActivityInfo.activityType.equals(((ActivityInfo) windowInfo).activityType)) {
            closeCurrentWindow();
        } else {
            // mTabInfo is replaced before the list is refreshed, so the next onClick and
            // onDetached read the same window the list shows.
            mTabInfo = windowInfo;
            goodsView.updateData((ActivityInfo) windowInfo);
        }
    }

    @Override
    public void updateUI() {
        // Leaves any error state (loading and overlay hidden, list shown), then has the list
        // redraw.
        hideLoading();
        errorLayout.setVisibility(GONE);
        goodsView.setVisibility(VISIBLE);
        goodsView.updateUI();
    }

    @Override
    public void notifyUIDataChanged() {
        // The store is re-read first, and updateUI runs after whichever branch updateData took,
        // including after closeCurrentWindow.
        updateData();
        updateUI();
    }

    @Override
    public boolean isActivityView() {
        return true;
    }

    @Override
    public void loadErrorView() {
        // The overlay's children are built only on the first call; later calls go straight to the
        // visibility switch at the end.
        if (errorLayout.getChildCount() == 0) {
            ViewGroup.LayoutParams contentParams = contentLayout.getLayoutParams();
            ImageView backIv = new ImageView(getContext());
            backIv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The backdrop takes contentLayout's size and top-left corner, so it fills the
            // overlay.
            RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                    contentParams.width,
                    contentParams.height);
            backParams.addRule(RelativeLayout.ALIGN_TOP, contentLayout.getId());
            backParams.addRule(RelativeLayout.ALIGN_LEFT, contentLayout.getId());
            errorLayout.addView(backIv, backParams);

            // The window background loads from the URL GiftImageUrlUtil builds, cached under the
            // raw config value as its key and bypassing the memory cache. The bundled window
            // background is shown both while loading and on failure.
            ImgLoader.load(GiftImageUrlUtil.getUrl(KGGiftStore.get().getConfig().getWindowBgImage()))
                    .setCustomKey(KGGiftStore.get().getConfig().getWindowBgImage())
                    .skipMemoryCache()
                    .size(backParams.width, backParams.height)
                    .placeholder("android_asset://kg-gift-store/sdk__window_bg.png")
                    .error("android_asset://kg-gift-store/sdk__window_bg.png")
                    .into(backIv);

            // One typeface read from the app assets is shared by the tip and the retry label.
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/CALISTB.TTF");
            TextView tipTv = new TextView(getContext());
            tipTv.setId(VTools.getId());
            tipTv.setIncludeFontPadding(false);
            tipTv.setTextColor(Color.rgb(212, 42, 42));
            tipTv.setTextSize(KGGiftStore.realSize(11.0F));
            tipTv.setSingleLine();
            tipTv.setGravity(Gravity.CENTER);
            tipTv.setTypeface(typeface);
            // The message is centered in the overlay. The wifi image stacks above it and the retry
            // button below it, both anchored by its generated id.
            RelativeLayout.LayoutParams tipLayoutParams =
                    new RelativeLayout.LayoutParams(KGGiftStore.realSize(480.0F), KGGiftStore.realSize(60.0F));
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
            // 50 units separate the retry button from the message above it.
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

            // Retry shows loading and asks the store to initialise again with the retry source.
            // Nothing here hides the overlay; updateUI or onAttached do that later.
            retryTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLoading();
                    KGGiftStore.get().requestInit(false, "retry");
                }
            });
        }
        // Runs on every call, the first included: loading hidden, overlay shown, list hidden.
        hideLoading();
        errorLayout.setVisibility(VISIBLE);
        goodsView.setVisibility(GONE);
    }

    /**
     * This listener callback does nothing in this view.
     */
    @Override
    public void onMaxItemPositionChanged(int position) {

    }

    /**
     * The three-argument click is a no-op; purchases come through the four-argument overload.
     */
    @Override
    public void onClick(View rootView, View itemView, int position) {

    }

    /**
     * Plain item clicks from goodsView are ignored as well.
     */
    @Override
    public void onItemClick(KGHolder viewHolder, View view, int position) {

    }

    @Override
    public void onClick(Object rootView, View itemView, int position, int itemPosition) {
        // 400ms 内的重复点击忽略
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 400) {
            return;
        }
        // The time is recorded before the view-type check, so even a click that starts no purchase
        // opens a new 400 ms window. A click at 1000 ms blocks one at 1300 ms but not one at 1400
        // ms, since 400 is not below 400.
        lastClickTime = now;
        ActivityInfo windowInfo = (ActivityInfo) mTabInfo;
        List<ActivityTask> tasks = windowInfo.tasks;
        if(itemView instanceof CumulativePackView){
           // 进度view的点击
            StoreGroup chain = tasks.get(position).toStoreGroup();
            GiftWindowParams chainParams = new GiftWindowParams();
            chainParams
                    .setWindow(windowInfo)
                    .setChain(chain)
                    .setChainIndex(position)
                    .setGiftPkg(chain.giftPackages.get(itemPosition))
                    .setGiftPkgIndex(itemPosition)
                    .setIndex(position)
                    .setItems(tasks)
                    .setActionFrom(actionFrom);
            super.startBuy(chainParams);
        }else if (itemView instanceof RecyclerView) {
            //下面RecyclerView的点击
            StoreGroup chain = windowInfo.groups.get(position);
            GiftWindowParams chainParams = new GiftWindowParams();
            chainParams
                    .setWindow(windowInfo)
                    .setChain(chain)
                    .setChainIndex(position)
                    .setGiftPkg(chain.giftPackages.get(itemPosition))
                    .setGiftPkgIndex(itemPosition)
                    .setActionFrom(actionFrom);
            super.startBuy(chainParams);
        }
    }
}
