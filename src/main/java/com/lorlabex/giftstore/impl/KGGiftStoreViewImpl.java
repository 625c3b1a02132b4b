/*
 * Builds and runs the full-screen gift store window. A title bar holds the gold and diamond
 * counters, a close button and a mall-mode switch. A left tab list shows the pages of the shared
 * GiftStoreConfig, and a right area shows either a horizontal list of package groups (window type
 * 1) or a single activity view (window type 2). The config's selectedIndex and page list, plus
 * mLastWindowId, decide which page shows and carry that choice across data refreshes. Clicks from
 * adapters and activity views are debounced, routed by holder type, turned into GiftWindowParams
 * and passed to startBuy, while BI reports follow tab opens, leaves and visible ranges.
 */
package com.lorlabex.giftstore.impl;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.common.view.KGLoadingView;
import com.lorlabex.giftstore.GiftStoreConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.helper.BiReporter;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftBiEvent;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
import com.lorlabex.giftstore.impl.adapter.GiftDetailHolder;
import com.lorlabex.giftstore.impl.adapter.GiftListAdapter;
import com.lorlabex.giftstore.impl.adapter.GiftPackageHolder;
import com.lorlabex.giftstore.impl.adapter.GiftViewHolder;
import com.lorlabex.giftstore.impl.adapter.MixedAdapter;
import com.lorlabex.giftstore.impl.adapter.TabHolder;
import com.lorlabex.giftstore.impl.views.ActivitySingleBuyNSendMViewImpl;
import com.lorlabex.giftstore.impl.views.ActivitySingleGiftPkgViewImpl;
import com.lorlabex.giftstore.impl.views.AccumulatedSpendView;
import com.lorlabex.giftstore.impl.views.CumulativeProgressView;
import com.lorlabex.giftstore.impl.views.DailyPackageView;
import com.lorlabex.giftstore.impl.views.FirstChargeView;
import com.lorlabex.giftstore.impl.views.GrowthFundView;
import com.lorlabex.giftstore.impl.views.SupplyPackageView;
import com.lorlabex.giftstore.impl.views.TaskCardView;
import com.lorlabex.giftstore.impl.views.cumulative.CumulativePackView;
import com.lorlabex.giftstore.interfaces.OnGiftStoreCallback;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.ActivityTask;
import com.lorlabex.giftstore.model.GiftGroup;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.ui.BaseGiftStoreView;
import com.lorlabex.giftstore.ui.BaseGiftView;
import com.lorlabex.giftstore.ui.ToastUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.Request;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.IToast;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class KGGiftStoreViewImpl extends BaseGiftStoreView implements OnItemClickListener, BaseGiftView.OnMaxItemPositionChangedListener, BaseGiftView.OnActivityViewClickListener {
    /**
     * Half-transparent black: alpha 127 of 255 with zero red, green and blue.
     */
    public static int SHADOW_COLOR = Color.argb(127, 0, 0, 0);
    private RecyclerView       rv_tabs;
    /**
     * Horizontal list of the current page's groups for window type 1 pages. It is null until
     * createGiftPkgChainRecyclerViewAndShow first builds it, and is then reused for every later
     * type 1 page.
     */
    public  RecyclerView       rv_gift_pkg_chain;
    private GiftListAdapter    leftAdapter;
    private MixedAdapter       rightGiftPkgAdapter;
    private LinearLayoutManager llm_gift_pkg_chain;
    private ImageView          iv_left_parent_bg;
    private LinearLayout       ll_content;
    /**
     * Shared by all three click entry points, so a click anywhere within 400 ms of the last
     * accepted one is dropped, whichever view it came from.
     */
    private long               lastClickTime;
    private RelativeLayout     rl_left_parent; //包含左边的Tab和图片
    private RelativeLayout     rl_right_parent; //表示右边的礼包列表
    private RelativeLayout     rl_empty, rl_error;
    private KGLoadingView      kg_loading;
    /**
     * Holds {windowId, groupId} of the group whose description panel is open, or null when none is
     * open; cancelShowGiftPkgChainDesc uses the pair to find the group again and re-enable it.
     */
    private String[]           showGiftPkgChainDescInfo; // 显示Item描述文本
    /**
     * Row height of the tab list, set in initMainView from leftTabHeight.
     */
    private int                itemHeight;
    /**
     * Scaled 574 units, set in createContentAreaParent. It sizes the tab list, the Space beside
     * it, the right group list and its adapter, so it must be set before initMainView or any
     * right-side list is built.
     */
    private int                leftTabHeight;

    private ImageView iv_icon_coupon; // 优化券的Icon
    private ImageView iv_icon_gold, switchIconView; // 金币的Icon
    private TextView tv_gold_count, tv_diamond_count, tv_coupon_count, switchTextView;
    private RelativeLayout diamondRl, switchStoreRl; // 钻石的布局

    /**
     * One-second ticker. It refreshes the config clock, then rebinds every right-list item with
     * the "update_time" payload so countdowns redraw without a full rebind, and it reposts itself
     * only while attached.
     */
    private Runnable delayUpdateTask = new Runnable() {
        @Override
        public void run() {
            KGGiftStore.get().getConfig().updateCurrentTime();
            // With no group adapter yet, or no page selected (negative index), only the clock is
            // advanced.
            if (rightGiftPkgAdapter != null && KGGiftStore.get().getConfig().selectedIndex >= 0) {
                rightGiftPkgAdapter.notifyItemRangeChanged(0, rightGiftPkgAdapter.getItemCount(), "update_time");
            }
            // Without this check the task would keep reposting itself after the window leaves the
            // screen; onDetached also removes any pending run.
            if (!isDetached()) {
                KGGiftStoreViewImpl.this.postDelayed(this, 1000);
            }
        }
    };
    private ImageView        ivCriticalBg;
    private TextView         tv_error_text;
    private TextView         tv_empty_hint;
    /**
     * Highest group position seen on the current tab. It is sent with reportTabLeave and reset to
     * 0 on attach and on every tab switch.
     */
    private int              maxVisibleItemPosition = 0;
    private Set<Integer>     visibleItemSet         = new HashSet<>();
    /**
     * windowId of the selected page. findCurrentTabIndex uses it to find the same page again after
     * the page list is rebuilt; null or empty means the config's default selection is used.
     */
    private String mLastWindowId;

    /**
     * Opens on the config's default page, because mLastWindowId stays null; child clipping is
     * turned off so children may draw past this view's bounds.
     */
    public KGGiftStoreViewImpl(float scale) {
        super(scale);
        setClipChildren(false);
    }

    /**
     * Opens on the page with this windowId if it is still present when findCurrentTabIndex runs,
     * else on the default page.
     */
    public KGGiftStoreViewImpl(float scale, String mLastWindowId) {
        super(scale);
        this.mLastWindowId = mLastWindowId;
    }

    /**
     * Opens on the page whose window key is windowKey, else on the first page whose window type is
     * goToType ("1" gift packages, "2" activities); with neither, on the default page.
     */
    public KGGiftStoreViewImpl(float scale, String goToType, String windowKey) {
        super(scale);
        // The two loops run in order, so a windowKey match always wins over a type match; when
        // neither matches, mLastWindowId stays null and the default page is used.
        List<GiftWindow> pages = KGGiftStore.get().getConfig().getPageList();
        for (GiftWindow page : pages) {
            if (!TextUtils.isEmpty(windowKey) && windowKey.equals(page.windowKey)) {
                mLastWindowId = page.windowId;
                return;
            }
        }
        for (GiftWindow page : pages) {
            // windowType is compared as text, so goToType "2" matches the first page whose
            // windowType is 2.
            if (String.valueOf(page.windowType).equals(goToType)) {
                mLastWindowId = page.windowId;
                return;
            }
        }
    }

    @Override
    public void updateGoldCount() {
        // Posted so the text is fitted on the UI thread after pending layout work. The paint size
        // is reset to its base before each fit so shrinking starts from full size and not from the
        // last fitted size.
        post(new Runnable() {
            @Override
            public void run() {
                GiftStoreConfig config = KGGiftStore.get().getConfig();
                ViewGroup.LayoutParams layoutParams = tv_gold_count.getLayoutParams();
                tv_gold_count.getPaint().setTextSize(KGGiftStore.realSizeF(22));
                TvUtil.autoFitText(tv_gold_count, config.getGoldCount(), layoutParams.width, layoutParams.height);

                layoutParams = tv_diamond_count.getLayoutParams();
                tv_diamond_count.getPaint().setTextSize(KGGiftStore.realSizeF(20));
                // The diamond counter shows config.deadline as text.
                TvUtil.autoFitText(tv_diamond_count, String.valueOf(config.deadline), layoutParams.width, layoutParams.height);
            }
        });
    }

    @Override
    protected void createEmptyAndErrorViewParent(int screenWidth, int screenHeight) {
        rl_empty = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(rl_empty, layoutParams);

        rl_error = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams errorLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(rl_error, errorLayoutParams);
    }

    @Override
    protected void createContentAreaParent(int screenWidth, int screenHeight) {
        // Horizontal row holding the left tab area and then the right content; it starts below a
        // 60-unit title strip and spans the screen width minus the cutout.
        ll_content = new LinearLayout(KGTools.getActivity());
        ll_content.setOrientation(LinearLayout.HORIZONTAL);
        ll_content.setGravity(Gravity.CENTER_VERTICAL);
        ll_content.setClipChildren(false);
        int titleHeight = KGGiftStore.realSize(60);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(UIUtil.scWidth() - mCutout, screenHeight - titleHeight);
        layoutParams.topMargin = titleHeight;
        addView(ll_content, layoutParams);
        // Set here because initMainView and the right-side lists read it for their heights.
        leftTabHeight = KGGiftStore.realSize(574);
    }

    @Override
    protected void createLeftTabViewParent(int screenWidth, int screenHeight) {
        rl_left_parent = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll_content.addView(rl_left_parent, layoutParams);
    }

    @Override
    protected void createRightContentParent(int screenWidth, int screenHeight) {
        rl_right_parent = new RelativeLayout(getContext());
        rl_right_parent.setClipChildren(false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll_content.addView(rl_right_parent, layoutParams);
    }

    @Override
    public void createTitleBarFirst(int screenWidth, int screenHeight) {
        // The left background spans the tab column plus the cutout so it also covers the cutout
        // strip at the left edge.
        int leftWidth = KGGiftStore.realSize(162) + mCutout;

        iv_left_parent_bg = new ImageView(getContext());
        iv_left_parent_bg.setScaleType(ImageView.ScaleType.FIT_XY);

        // Full-screen background used only by pay_progress and task_card activity pages; it stays
        // hidden until createActivityTypeViewAndShow shows it, and it is added before the left
        // background so that one draws over it.
        ivCriticalBg = new ImageView(KGTools.getActivity());
        ivCriticalBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams criticalLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(ivCriticalBg, criticalLayoutParams);
        ivCriticalBg.setVisibility(GONE);

        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(leftWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(iv_left_parent_bg, imageLayoutParams);
        // The 9-patch stretch region is the single middle column and row, so the corners keep
        // their size while the image grows. For a 40-pixel-wide asset, only pixels 20 to 21
        // stretch.
        ImgLoader.load("android_asset://kg-gift-store/sdk__left_tabs_bg.png").transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                     @Override
                     public int[] getDivX(int w) {
                         return new int[]{w / 2, w / 2 + 1};
                     }

                     @Override
                     public int[] getDivY(int h) {
                         return new int[]{h / 2, h / 2 + 1};
                     }
                 }).into(iv_left_parent_bg);
    }

    @Override
    public void createTitleBarLast(int screenWidth, int screenHeight) {
        Activity mActivity = KGTools.getActivity();
        // 关闭按钮
        int width = KGGiftStore.realSize(160);
        int height = KGGiftStore.realSize(61);
        ImageView closeImageView = new ImageView(mActivity);
        closeImageView.setId(VTools.getId());
        closeImageView.setBackground(null);
        closeImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        int fix = KGGiftStore.realSize(36);
        if (mCutout > fix) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width + mCutout - fix, height);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addView(closeImageView, layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addView(closeImageView, layoutParams);
        }
        int rightMargin = mCutout - fix;
        final Request request = ImgLoader.load("android_asset://kg-gift-store/sdk__close.png");
        // With extra width, the stretch region is the last pixel column over the full height, so
        // the widened area repeats the asset's right edge and the icon itself keeps its size.
        if (rightMargin > 0) {
            request.transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                @Override
                public int[] getDivX(int w) {
                    return new int[]{w - 1, w};
                }

                @Override
                public int[] getDivY(int h) {
                    return new int[]{0, h};
                }
            }).skipMemoryCache().asDrawable().into(closeImageView);
        } else {
            request.skipMemoryCache().into(closeImageView);
        }
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
        // 金币图标
        int goldIconSize = KGGiftStore.realSize(30);
        // Gold counter left of the close button. Half an icon of padding on each side keeps the
        // text clear of the coin icon that overlaps its left edge.
        tv_gold_count = new TextView(mActivity);
        tv_gold_count.setId(VTools.getId());
        tv_gold_count.setTextColor(Color.rgb(224, 214, 181));
        tv_gold_count.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(22));
        tv_gold_count.setGravity(Gravity.CENTER);
        tv_gold_count.setSingleLine();
        tv_gold_count.setPadding(goldIconSize / 2, 0, goldIconSize / 2, 0);
        tv_gold_count.setTypeface(FontHelper.getTypeface());
        RelativeLayout.LayoutParams layoutParams_gold_count = new RelativeLayout.LayoutParams(KGGiftStore.realSize(140), KGGiftStore.realSize(26));
        layoutParams_gold_count.addRule(RelativeLayout.LEFT_OF, closeImageView.getId());
        layoutParams_gold_count.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams_gold_count.topMargin = KGGiftStore.realSize(15);
        addView(tv_gold_count, layoutParams_gold_count);
        ImgLoader.load("android_asset://kg-gift-store/sdk__gold_count_bg.png").transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                     @Override
                     public int[] getDivX(int w) {
                         return new int[]{w / 2, w / 2 + 1};
                     }

                     @Override
                     public int[] getDivY(int h) {
                         return new int[]{h / 2, h / 2 + 1};
                     }
                 }).asDrawable().skipMemoryCache().into(tv_gold_count);

        iv_icon_gold = new ImageView(mActivity);
        iv_icon_gold.setId(VTools.getId());
        iv_icon_gold.setScaleType(ImageView.ScaleType.FIT_XY);
        iv_icon_gold.setBackground(null);
        RelativeLayout.LayoutParams layoutParams_gold_for_icon_title = new RelativeLayout.LayoutParams(goldIconSize, goldIconSize);
        layoutParams_gold_for_icon_title.addRule(RelativeLayout.ALIGN_LEFT, tv_gold_count.getId());
        layoutParams_gold_for_icon_title.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams_gold_for_icon_title.topMargin = KGGiftStore.realSize(15);
        // A negative margin of half the icon size centres the coin icon on the counter's left
        // edge.
        layoutParams_gold_for_icon_title.leftMargin = -goldIconSize / 2;
        addView(iv_icon_gold, layoutParams_gold_for_icon_title);
        ImgLoader.load("android_asset://kg-gift-store/sdk__icon_small_gold.png").size(goldIconSize).skipMemoryCache().into(iv_icon_gold);

        // Diamond block left of the coin icon. It starts hidden; updateTitleUiStatus shows it only
        // in single-mall mode.
        diamondRl = new RelativeLayout(mActivity);
        diamondRl.setId(VTools.getId());
        RelativeLayout.LayoutParams diamondRlLayoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(162), KGGiftStore.realSize(33));
        diamondRlLayoutParams.addRule(RelativeLayout.LEFT_OF, iv_icon_gold.getId());
        diamondRlLayoutParams.rightMargin = KGGiftStore.realSize(26);
        diamondRlLayoutParams.topMargin = KGGiftStore.realSize(11);
        addView(diamondRl, diamondRlLayoutParams);
        diamondRl.setVisibility(GONE);

        tv_diamond_count = new TextView(mActivity);
        tv_diamond_count.setId(VTools.getId());
        tv_diamond_count.setTextColor(Color.rgb(224, 214, 181));
        tv_diamond_count.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20));
        tv_diamond_count.setGravity(Gravity.CENTER);
        tv_diamond_count.setSingleLine();
        // The diamond count uses a font loaded from the asset fonts folder, not the shared
        // FontHelper typeface used by the gold counter.
        tv_diamond_count.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "fonts/CALIST.TTF"));
        RelativeLayout.LayoutParams tv_diamond_count_layoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(130), KGGiftStore.realSize(28));
        tv_diamond_count_layoutParams.bottomMargin = KGGiftStore.realSize(2);
        tv_diamond_count_layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tv_diamond_count_layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        diamondRl.addView(tv_diamond_count, tv_diamond_count_layoutParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__gold_count_bg.png").transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                     @Override
                     public int[] getDivX(int w) {
                         return new int[]{w / 2, w / 2 + 1};
                     }

                     @Override
                     public int[] getDivY(int h) {
                         return new int[]{h / 2, h / 2 + 1};
                     }
                 }).asDrawable().into(tv_diamond_count);

        ImageView diamondIcon = new ImageView(mActivity);
        diamondIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams diamondIconLayoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(33), KGGiftStore.realSize(33));
        diamondIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        diamondRl.addView(diamondIcon, diamondIconLayoutParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__gift_diamond.png").into(diamondIcon);

        ImageView diamondAddIcon = new ImageView(mActivity);
        diamondAddIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams diamondAddIconLayoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(30), KGGiftStore.realSize(30));
        diamondAddIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        diamondAddIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        diamondRl.addView(diamondAddIcon, diamondAddIconLayoutParams);
        ImgLoader.load("android_asset://kg-gift-store/kg_gift_store__add_icon.png").into(diamondAddIcon);

        // Asks the host, through the store callback, to open its pay flow with {code:0,
        // message:"ok", data:{type:"openObterexPay"}}. Without a registered callback the click
        // does nothing.
        diamondAddIcon.setOnClickListener(v -> {
            OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
            if (callback != null) {
                JSONObject result = new JSONObject();
                JsonUtil.put(result, "code", 0);
                JsonUtil.put(result, "message", "ok");
                JSONObject data = new JSONObject();
                JsonUtil.put(data, "type", "openObterexPay");
                JsonUtil.put(result, "data", data);
                callback.onGiftStoreCallback(result);
            }
        });

        // Mall-type switch left of the diamond block. It starts INVISIBLE so it still takes up
        // layout space until updateTitleUiStatus shows or removes it.
        switchStoreRl = new RelativeLayout(mActivity);
        switchStoreRl.setId(VTools.getId());
        RelativeLayout.LayoutParams switchStoreLp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(120), KGGiftStore.realSize(30));
        switchStoreLp.rightMargin = KGGiftStore.realSize(11);
        switchStoreLp.addRule(RelativeLayout.LEFT_OF, diamondRl.getId());
        switchStoreLp.topMargin = KGGiftStore.realSize(12);
        addView(switchStoreRl, switchStoreLp);
        switchStoreRl.setVisibility(INVISIBLE);
        ImgLoader.load("android_asset://kg-gift-store/kg_gift_store__switch_store_type_bg.png").asDrawable().into(switchStoreRl);

        switchIconView = new ImageView(mActivity);
        switchIconView.setId(VTools.getId());
        switchIconView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams switchIconLp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(30), KGGiftStore.realSize(30));
        switchIconLp.leftMargin = KGGiftStore.realSize(2);
        switchIconLp.addRule(RelativeLayout.CENTER_VERTICAL);
        switchStoreRl.addView(switchIconView, switchIconLp);
        ImgLoader.load("android_asset://kg-gift-store/kg_gift_store__switch_store_diamond_icon.png").asDrawable().into(switchIconView);

        switchTextView = new TextView(mActivity);
        switchTextView.setTextColor(Color.parseColor("#FFFFFFCF"));
        switchTextView.setGravity(Gravity.CENTER);
        // The label takes the button width minus the icon width plus 3 units; with scale 1 that is
        // 120 - 30 + 3 = 93 pixels.
        RelativeLayout.LayoutParams switchTextViewLp = new RelativeLayout.LayoutParams(switchStoreLp.width - switchIconLp.width + KGGiftStore.realSize(3), switchStoreLp.height);
        switchTextViewLp.rightMargin = KGGiftStore.realSize(2);
        switchTextViewLp.addRule(RelativeLayout.RIGHT_OF, switchIconView.getId());
        switchStoreRl.addView(switchTextView, switchTextViewLp);

        switchStoreRl.setOnClickListener(v -> {
            GiftStoreConfig config = KGGiftStore.get().getConfig();
            // Mode 1 becomes 0, and any other value becomes 1.
            config.setMode(config.getMode() == 1 ? 0 : 1);
            // If a store window is open, its layout is rebuilt for the new mode before listeners
            // hear about the change. The toast then tells which mall is now active and is 70% of
            // the screen wide.
            BaseGiftStoreView activity = KGWindowManager.getNativeWindow(BaseGiftStoreView.class);
            if (activity != null) {   // 窗口存在切换页面数据
                activity.layoutViewAndUpdateData(false, "web");
            }
            config.notifyMallTypeChanged(config.getMode());
            ToastUtil.show(mActivity, UIUtil.getString(getContext(), config.getMode() == 1 ? R.string.kg_gift_store__diamond_shop_replace_tip : R.string.kg_gift_store__diamond_to_cash_shop_tip), Toast.LENGTH_SHORT, UIUtil.getDrawableId(mActivity, "sdk__toast_bg"), (int) (UIUtil.scWidth() * 0.7), KGGiftStore.realSize(90));
        });

        // Coupon counter, hidden at first. updateTitleUiStatus later rewrites its LEFT_OF anchor
        // and margin to follow whichever title item is visible.
        tv_coupon_count = new TextView(mActivity);
        tv_coupon_count.setId(VTools.getId());
        tv_coupon_count.setTextColor(Color.rgb(224, 214, 181));
        tv_coupon_count.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(22));
        tv_coupon_count.setGravity(Gravity.CENTER);
        tv_coupon_count.setSingleLine();
        tv_coupon_count.setPadding(goldIconSize / 2, 0, goldIconSize / 2, 0);
        tv_coupon_count.setTypeface(FontHelper.getTypeface());
        RelativeLayout.LayoutParams tv_coupon_count_layoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(140), KGGiftStore.realSize(26));
        tv_coupon_count_layoutParams.addRule(RelativeLayout.LEFT_OF, iv_icon_gold.getId());
        tv_coupon_count_layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tv_coupon_count_layoutParams.topMargin = KGGiftStore.realSize(15);
        tv_coupon_count_layoutParams.rightMargin = KGGiftStore.realSize(11);
        addView(tv_coupon_count, tv_coupon_count_layoutParams);
        tv_coupon_count.setVisibility(GONE);

        ImgLoader.load("android_asset://kg-gift-store/sdk__gold_count_bg.png").transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                     @Override
                     public int[] getDivX(int w) {
                         return new int[]{w / 2, w / 2 + 1};
                     }

                     @Override
                     public int[] getDivY(int h) {
                         return new int[]{h / 2, h / 2 + 1};
                     }
                 }).asDrawable().skipMemoryCache().into(tv_coupon_count);

        iv_icon_coupon = new ImageView(mActivity);
        iv_icon_coupon.setScaleType(ImageView.ScaleType.FIT_XY);
        iv_icon_coupon.setBackground(null);
        final RelativeLayout.LayoutParams couponIconLp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(34), KGGiftStore.realSize(39));
        couponIconLp.addRule(RelativeLayout.ALIGN_LEFT, tv_coupon_count.getId());
        couponIconLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        couponIconLp.topMargin = KGGiftStore.realSize(8);
        // Minus half of the 34-unit icon width, so the coupon icon sits centred on the counter's
        // left edge.
        couponIconLp.leftMargin = -KGGiftStore.realSize(17);
        addView(iv_icon_coupon, couponIconLp);
        iv_icon_coupon.setVisibility(GONE);
        ImgLoader.load("android_asset://kg-gift-store/sdk__icon_small_coupon.png").skipMemoryCache().into(iv_icon_coupon);

        // Runs last because it reads the layout params of both counters created above.
        updateGoldCount();
    }

    @Override
    protected void initLoading() {
        // The loading overlay is placed inside this view and not in the window manager, with a
        // clear background so the store shows through.
        kg_loading = KGLoadingView.create(KGGiftStore.SCALE);
        kg_loading.setIsAddToWindowManager(false);
        kg_loading.setBackgroundColor(Color.TRANSPARENT);
        addView(kg_loading, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void initMainView(int screenWidth, int screenHeight) {
        // 添加一个Space占位
        Space space = new Space(getContext());
        RelativeLayout.LayoutParams spaceLayoutParams = new RelativeLayout.LayoutParams(mCutout, leftTabHeight);
        spaceLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_left_parent.addView(space, spaceLayoutParams);

        Activity mActivity = KGTools.getActivity();
        // 创建Tab布局层
        int width = KGGiftStore.realSize(162) + mCutout;
        int offset = KGGiftStore.realSize(30);
        int padding_width = KGGiftStore.realSize(155) + mCutout;

        rv_tabs = new RecyclerView(mActivity);
        rv_tabs.setHasFixedSize(true);
        rv_tabs.setItemAnimator(null);
        rv_tabs.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv_tabs.setLayoutManager(new LinearLayoutManager(mActivity));
        // Right padding is width - padding_width, 7 units, giving a gap between the tab rows and
        // the content.
        rv_tabs.setPadding(0, offset, width - padding_width, offset);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, leftTabHeight);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_left_parent.addView(rv_tabs, layoutParams);
        // The tab height minus top and bottom padding is divided by 6.5, so six and a half rows
        // fit and the half row hints at more; with scale 1, (574 - 60) / 6.5 gives 79.
        itemHeight = (int) ((leftTabHeight - offset * 2) / 6.5f);
        leftAdapter = new GiftListAdapter(padding_width, itemHeight, mCutout);
        leftAdapter.setOnItemClickListener(this);
        rv_tabs.setAdapter(leftAdapter);
    }

    /**
     * Only shows the tab list when it already exists. Otherwise it builds a new one and inserts it
     * at the front of the content row, not in the left parent.
     */
    private void createLeftTabs() {
        if (rv_tabs != null) {
            rv_tabs.setVisibility(View.VISIBLE);
            return;
        }
        Activity mActivity = KGTools.getActivity();
        // 创建Tab布局层
        int width = KGGiftStore.realSize(162) + mCutout;
        int offset = KGGiftStore.realSize(30);
        int padding_width = KGGiftStore.realSize(155) + mCutout;

        rv_tabs = new RecyclerView(mActivity);
        rv_tabs.setHasFixedSize(true);
        rv_tabs.setItemAnimator(null);
        rv_tabs.setOverScrollMode(OVER_SCROLL_NEVER);
        rv_tabs.setLayoutManager(new LinearLayoutManager(mActivity));

        rv_tabs.setPadding(0, offset, width - padding_width, offset);
        LinearLayout.LayoutParams rv_tabs_layoutParams = new LinearLayout.LayoutParams(width, leftTabHeight);
        ll_content.addView(rv_tabs, 0, rv_tabs_layoutParams);
        int tabItemH = (int) ((leftTabHeight - offset * 2) / 6.5f);
        leftAdapter = new GiftListAdapter(padding_width, tabItemH, mCutout);
        leftAdapter.setOnItemClickListener(this);
        rv_tabs.setAdapter(leftAdapter);
    }

    @Override
    public void notifyLeftTabUI() {
        if (leftAdapter != null) {
            if (!isDetached()) {
                leftAdapter.notifyDataSetChanged();
            }
        }
    }

    // 从数据（当前页签）中查找现在应当显示的的Window中的tab的position，是否在leftTabs中的index发生变化
    private void findCurrentTabIndex() {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        List<GiftWindow> leftTabs = config.getPageList();

        // No remembered page: the config picks its default selection.
        if (TextUtils.isEmpty(mLastWindowId)) {
            config.updateSelectedIndex();
            return;
        }

        GiftWindow window = null;
        // Scans from the last page down. window is reset to null on each miss, so after the loop
        // it is non-null only when a page matched; with pages [A, B, C] and id B, selectedIndex
        // becomes 1.
        int index = leftTabs.size() - 1;
        for (; index >= 0; index--) {
            window = leftTabs.get(index);
            if (window.windowId.equals(mLastWindowId)) {
                config.selectedIndex = index;
                break;
            }
            window = null;
        }
        // 没有相同 WindowId 说明重新更新数据了
        if (window == null) {
            config.updateSelectedIndex();
            showToastIfCurrentWindowChanged();
        }
    }

    @Override
    public void layoutViewAndUpdateData(boolean needFindTabIndex, String from) {
        this.setWindowTitle();
        this.showErrorView(false);
        this.showEmptyViewIfNeed();
        List<GiftWindow> leftTabs = KGGiftStore.get().getConfig().getPageList();
        final int leftTabsSize = leftTabs.size();
        // With no pages, the tab area, its background and the right area are all hidden, leaving
        // only the empty layer over the title bar.
        if (leftTabsSize == 0) {
            setLastWindowId();
            rl_left_parent.setVisibility(GONE);
            iv_left_parent_bg.setVisibility(GONE);
            rl_right_parent.setVisibility(GONE);
        } else {
            // findCurrentTabIndex must run first, because setCurrentTabSelected and
            // setLastWindowId both read the selectedIndex it sets.
            findCurrentTabIndex();
            setCurrentTabSelected();
            setLastWindowId();
            // Two or more pages show the tab column and its background. A single page hides the
            // tabs and background but keeps the left parent visible so the cutout Space still
            // takes its width.
            if (leftTabsSize != 1) {
                createLeftTabs();
                rv_tabs.setVisibility(View.VISIBLE);
                leftAdapter.updateAllData(leftTabs);
                leftAdapter.notifyDataSetChanged();
                rl_left_parent.setVisibility(VISIBLE);
                iv_left_parent_bg.setVisibility(VISIBLE);
                rl_right_parent.setVisibility(VISIBLE);
                handleSwitchLayout(false);
            } else {
                rv_tabs.setVisibility(GONE);
                rl_left_parent.setVisibility(VISIBLE);
                iv_left_parent_bg.setVisibility(GONE);
                rl_right_parent.setVisibility(VISIBLE);
                // true is passed on as isOnResume when a single activity page builds its view.
                handleSwitchLayout(true);
            }
        }
        // Only on request is the selected tab scrolled to the top and the open event reported, so
        // plain refreshes do not report a new tab open.
        if (needFindTabIndex) {
            this.scrollTabPosition(rv_tabs.getLayoutManager(), KGGiftStore.get().getConfig().getSelectedIndex());
            initOpenTabWindowBI();
        }
        // Runs on every call, empty or not, so the title switch, diamond block and coupon anchor
        // always match the current mall mode.
        updateTitleUiStatus();
    }

    private void initOpenTabWindowBI() {
        List<GiftWindow> list = KGGiftStore.get().getConfig().getPageList();
        // Reports the currently selected page as opened; an empty page list reports nothing.
        if (!list.isEmpty()) {
            // 打开界面上报当前选中的商城
            BiReporter.getInstance().reportTabOpen(list.get(KGGiftStore.get().getConfig().selectedIndex), true);
        }
    }

    @Override
    protected void onAttached() {
        // Called directly, so the clock and countdowns update at once and the next tick follows
        // one second later.
        delayUpdateTask.run();
        maxVisibleItemPosition = 0;
        super.onAttached();
        // Loading is shown and a fresh init is requested ("event") when data is marked loaded or
        // any countdown has ended.
        boolean needRequest = checkIsNeedRequestInit();
        if (needRequest) {
            showLoading();
            KGGiftStore.get().requestInit(false, "event");
        }
    }

    @Override
    protected void onDetached() {
        // The leave and visible-range reports run before the ticker is removed and the description
        // panel closed, so they see the page and positions as the user left them.
        List<GiftWindow> pageList = KGGiftStore.get().getConfig().getPageList();
        if (pageList.size() > 0) {
            GiftWindow window = pageList.get(KGGiftStore.get().getConfig().selectedIndex);
            BiReporter.getInstance().reportTabLeave(window, maxVisibleItemPosition, actionFrom);
            biCurrentShowGiftPkgChain(window);
        }
        removeCallbacks(delayUpdateTask);
        super.onDetached();
        // false skips notifying the adapter, since the window is already leaving the screen.
        cancelShowGiftPkgChainDesc(false);
    }

    @Override
    public void onItemClick(KGHolder holder, final View childView, final int position) {
        // elapsedRealtime counts from boot and ignores wall-clock changes, so the 400 ms gap
        // cannot be upset by a clock change.
        long curTimestamp = SystemClock.elapsedRealtime();
        if (curTimestamp - lastClickTime < 400) {
            return;
        }
        // The time is stored before dispatch, so even a click on a holder type that matches no
        // branch blocks the next click for 400 ms.
        lastClickTime = curTimestamp;
        // The first matching holder type wins, and holders of other types are ignored.
        if (holder instanceof TabHolder) {
            handleLeftTabItemClickEvent((TabHolder) holder, childView, position);
        } else if (holder instanceof GiftDetailHolder) {
            handleBigGiftPkgItemClickEvent((GiftDetailHolder) holder, childView, position);
        } else if (holder instanceof GiftPackageHolder) {
            handleSmallGiftPkgItemClickEvent((GiftPackageHolder) holder, childView, position);
        } else if (holder instanceof GiftViewHolder) {
            handleActivityGiftPkgItemEvent((GiftViewHolder) holder, childView, position);
        }
    }

    @Override
    public void onClick(Object holder, View childView, int parentPosition, int position) {
        // Entry point for activity views that report a parent row and a child position; it uses
        // the same 400 ms debounce as the other click handlers.
        long curTimestamp = SystemClock.elapsedRealtime();
        if (curTimestamp - lastClickTime < 400) {
            return;
        }
        lastClickTime = curTimestamp;
        if (holder instanceof AccumulatedSpendView) {
            handleAccumulatedGiftPkgEvent((AccumulatedSpendView) holder, childView, parentPosition, position);
        } else if (holder instanceof CumulativeProgressView) {
            handleCumulativePurchaseViewImpl((CumulativeProgressView) holder, childView, parentPosition, position);
        } else if (holder instanceof TaskCardView || holder instanceof SupplyPackageView || holder instanceof GrowthFundView) {
            handleActivityClaimEvent(parentPosition, position);
        }
    }

    /**
     * A task's reward (task card, supply package) or a growth-fund level's reward is claimed; the
     * params carry the task list, so their task id names what is claimed.
     */
    private void handleActivityClaimEvent(int parentPosition, int position) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        // The cast expects the selected page to be an activity page.
        ActivityInfo activityInfo = (ActivityInfo) config.getPageList().get(config.selectedIndex);
        GiftWindowParams build = new GiftWindowParams()
                .setWindow(activityInfo)
                .setChainIndex(parentPosition)
                .setGiftPkgIndex(position)
                .setActionFrom(actionFrom);
        StoreGroup storeGroup;
        // Growth-fund pages take the group from the growth-fund gift list and send the fund levels
        // as free items. Other pages turn the task at parentPosition into a group and send the
        // whole task list.
        if ("growth_fund".equals(activityInfo.activityType)) {
            storeGroup = activityInfo.getGrowthFundGifts().get(parentPosition);
            build.setFreeItems(activityInfo.growthFunds);
        } else {
            storeGroup = activityInfo.tasks.get(parentPosition).toStoreGroup();
            build.setItems(activityInfo.tasks);
        }
        build.setChain(storeGroup).setGiftPkg(storeGroup.giftPackages.get(position));
        super.startBuy(build);
    }

    /**
     * The buy button of a one-group activity page (single gift package, single buy-n-send-m, first
     * charge, daily package, growth fund, task card, supply package) buys package position of its
     * first group.
     */
    private void handleFirstGroupBuyEvent(int position) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        ActivityInfo activityInfo = (ActivityInfo) config.getPageList().get(config.selectedIndex);
        // The chain index is always 0 because these pages buy only from their first group.
        StoreGroup storeGroup = activityInfo.groups.get(0);
        GiftWindowParams build = new GiftWindowParams()
                .setWindow(activityInfo)
                .setChain(storeGroup)
                .setChainIndex(0)
                .setGiftPkg(storeGroup.giftPackages.get(position))
                .setGiftPkgIndex(position)
                .setActionFrom(actionFrom);
        super.startBuy(build);
    }

    private void handleCumulativePurchaseViewImpl(CumulativeProgressView holder, View childView, int parentPosition, int position) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        ActivityInfo activityInfo = (ActivityInfo) config.getPageList().get(config.selectedIndex);
        List<ActivityTask> activityTasks = activityInfo.tasks;
        // The clicked child's type decides the source. A CumulativePackView buys from the task at
        // parentPosition, sending the tasks and the index; a RecyclerView buys from
        // groups[parentPosition]. Any other child is ignored.
        if (childView instanceof CumulativePackView) {
            StoreGroup storeGroup = activityTasks.get(parentPosition).toStoreGroup();
            GiftWindowParams build = new GiftWindowParams()
                    .setWindow(activityInfo)
                    .setChain(storeGroup)
                    .setChainIndex(parentPosition)
                    .setGiftPkg(storeGroup.giftPackages.get(position))
                    .setGiftPkgIndex(position)
                    .setItems(activityTasks)
                    .setIndex(parentPosition)
                    .setActionFrom(actionFrom);
            super.startBuy(build);
        } else if (childView instanceof RecyclerView) {
            StoreGroup storeChain = activityInfo.groups.get(parentPosition);
            GiftWindowParams build = new GiftWindowParams()
                    .setWindow(activityInfo)
                    .setChain(storeChain)
                    .setChainIndex(parentPosition)
                    .setGiftPkg(storeChain.giftPackages.get(position))
                    .setGiftPkgIndex(position)
                    .setActionFrom(actionFrom);
            super.startBuy(build);
        }
    }

    private void handleAccumulatedGiftPkgEvent(AccumulatedSpendView holder, View childView, int parentPosition, int position) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        ActivityInfo activityInfo = (ActivityInfo) config.getPageList().get(config.selectedIndex);
        List<ActivityTask> activityTasks = activityInfo.tasks;
        // With no task list there is nothing to buy, so the click is only logged.
        if (activityTasks == null) {
            KGLog.e("[sdk-log-gift-store]", "[handleOptionalGiftFreePkgEvent]==> free_group_data为空");
            return;
        }
        // A click on the progress view, or on the claim text with position 1, buys the first
        // package of that task's group. The claim text with position 0 only sends the two BI
        // reports.
        if (holder.progressView == childView || (holder.claimText == childView && position == 1)) {
            StoreGroup storeGroup = activityTasks.get(parentPosition).toStoreGroup();
            // 数据转换
            GiftWindowParams build = new GiftWindowParams()
                    .setWindow(activityInfo)
                    .setChain(storeGroup)
                    .setChainIndex(parentPosition)
                    .setGiftPkg(storeGroup.giftPackages.get(0))
                    .setGiftPkgIndex(0)
                    .setIndex(parentPosition)
                    .setItems(activityTasks)
                    .setActionFrom(actionFrom);
            super.startBuy(build);
        } else if (holder.claimText == childView && position == 0) {
            BiReporter.getInstance().reportActivityClick(activityInfo, actionFrom);
            new GiftBiEvent().report();
        }
    }

    private void handleAccumulatedGiftFreePkgEvent(AccumulatedSpendView holder, View childView, int position) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        ActivityInfo activityInfo = (ActivityInfo) config.getPageList().get(config.selectedIndex);
        // Only the claim button acts. It wraps the free group's first package in a one-package
        // StoreGroup that copies the group's id, name and description, so startBuy gets the same
        // shape as a normal purchase.
        if (holder.claimButton == childView) {
            GiftGroup freeGroup = activityInfo.freeGroup;
            if (freeGroup == null) {
                KGLog.e("[sdk-log-gift-store]", "[handleOptionalGiftFreePkgEvent]==> free_group_data为空");
                return;
            }
            GiftPackage giftPackage = freeGroup.giftPackages.get(0);
            StoreGroup storeChain = new StoreGroup();
            storeChain.groupId = freeGroup.getGroupId();
            storeChain.name = freeGroup.getName();
            storeChain.desc = freeGroup.getDesc();
            storeChain.giftPackages = new ArrayList<>();
            storeChain.giftPackages.add(giftPackage);
            GiftWindowParams build = new GiftWindowParams()
                    .setWindow(activityInfo)
                    .setChain(storeChain)
                    .setChainIndex(0)
                    .setGiftPkg(giftPackage)
                    .setGiftPkgIndex(0)
                    .setActionFrom(actionFrom);
            super.startBuy(build);
        }
    }

    private void handleSingleBuyNSendMActivity(ActivitySingleBuyNSendMViewImpl holder, View childView, int position) {
        // Only the price area buys; other child clicks are ignored.
        if (holder.rl_price_parent == childView) {
            handleFirstGroupBuyEvent(position);
        }
    }

    private void handleSingleGiftPkgActivity(ActivitySingleGiftPkgViewImpl holder, View childView, int position) {
        // As above, only the price area starts a purchase.
        if (holder.rl_price_parent == childView) {
            handleFirstGroupBuyEvent(position);
        }
    }

    /**
     * 处理Tab切换事件
     */
    private void handleLeftTabItemClickEvent(TabHolder holder, View childView, int position) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        // selectedIndex is written before the comparison, so clicking the tab that is already
        // selected changes nothing else.
        int lastIndex = config.selectedIndex;
        config.selectedIndex = position;
        if (lastIndex != position) {
            ivCriticalBg.setVisibility(GONE);
            final List<GiftWindow> leftTabsList = config.getPageList();
            // The flag moves from the old page to the new one, and both rows are rebound so their
            // selected look updates.
            GiftWindow lastWindow = leftTabsList.get(lastIndex);
            lastWindow.flag = false;
            holder.getAdapter().notifyItemChanged(lastIndex);
            final GiftWindow currentWindow = leftTabsList.get(position);
            currentWindow.flag = true;
            super.requestSetGiftPkgChainRead(currentWindow);
            holder.getAdapter().notifyItemChanged(position);
            // Any open description panel is closed quietly, without an adapter notify, because the
            // list content is about to be replaced.
            cancelShowGiftPkgChainDesc(false);

            // The old tab is reported with its deepest visible position before the counter resets
            // to 0 for the new tab.
            BiReporter.getInstance().reportTabLeave(leftTabsList.get(lastIndex), maxVisibleItemPosition, actionFrom);
            maxVisibleItemPosition = 0;
            BiReporter.getInstance().reportTabOpen(currentWindow, true);

            switch (currentWindow.windowType) {
                case 1:
                    boolean hasCoupon = false;

                    createGiftPkgChainRecyclerViewAndShow();
                    rv_tabs.smoothScrollToPosition(config.selectedIndex);
                    // The groups are set, then cleared if the list is non-empty, then set again in
                    // a post after the layout animation starts. The list is empty for one frame
                    // and the items enter with the animation; five groups go 5, then 0, then 5
                    // again.
                    rightGiftPkgAdapter.updateAllData(currentWindow.groups);
                    rightGiftPkgAdapter.notifyDataSetChanged();
                    if (rightGiftPkgAdapter.getData().size() > 0) {
                        rightGiftPkgAdapter.updateAllData(null);
                        rightGiftPkgAdapter.notifyDataSetChanged();
                    }
                    rv_gift_pkg_chain.post(new Runnable() {
                        @Override
                        public void run() {
                            rv_gift_pkg_chain.startLayoutAnimation();
                            rightGiftPkgAdapter.updateAllData(currentWindow.groups);
                            rightGiftPkgAdapter.notifyDataSetChanged();
                        }
                    });
                    // hasCoupon becomes true as soon as any group of the page carries a coupon.
                    for (StoreGroup storeChain : currentWindow.groups) {
                        if (storeChain.hasCoupon) {
                            hasCoupon = true;
                            break;
                        }
                    }

                    showCouponText(hasCoupon);
                    break;
                case 2:
                    showCouponText(false);
                    // Clearing the right parent makes createActivityTypeViewAndShow build a fresh
                    // activity view, which also replays the layout animation.
                    rl_right_parent.removeAllViews();
                    createActivityTypeViewAndShow((ActivityInfo) currentWindow, false);
                    break;
                default:
                    showCouponText(false);
                    break;
            }
            // The new page's windowId is remembered so a later data refresh keeps this tab, and
            // the empty layer is checked again against the new index.
            this.setLastWindowId();
            this.showEmptyViewIfNeed();
        }
    }

    /**
     * 处理分类页签点击
     */
    @Override
    public void switchTabInfo(int position) {
        // Same switch as a tab click but driven from outside through leftAdapter; it does nothing
        // until the tab adapter exists. Unlike the tab click, it leaves the coupon display
        // untouched.
        if (leftAdapter != null) {
            GiftStoreConfig config = KGGiftStore.get().getConfig();
            int lastIndex = config.selectedIndex;
            config.selectedIndex = position;
            if (lastIndex != position) {
                ivCriticalBg.setVisibility(GONE);
                final List<GiftWindow> leftTabsList = config.getPageList();
                GiftWindow lastWindow = leftTabsList.get(lastIndex);
                lastWindow.flag = false;
                leftAdapter.notifyItemChanged(lastIndex);
                final GiftWindow currentWindow = leftTabsList.get(position);
                currentWindow.flag = true;
                super.requestSetGiftPkgChainRead(currentWindow);
                leftAdapter.notifyItemChanged(position);
                cancelShowGiftPkgChainDesc(false);

                BiReporter.getInstance().reportTabLeave(leftTabsList.get(lastIndex), maxVisibleItemPosition, actionFrom);
                maxVisibleItemPosition = 0;
                BiReporter.getInstance().reportTabOpen(currentWindow, true);

                switch (currentWindow.windowType) {
                    // 分组礼包
                    case 1:
                        createGiftPkgChainRecyclerViewAndShow();
                        rv_tabs.smoothScrollToPosition(config.selectedIndex);
                        rightGiftPkgAdapter.updateAllData(currentWindow.groups);
                        rightGiftPkgAdapter.notifyDataSetChanged();
                        if (rightGiftPkgAdapter.getData().size() > 0) {
                            rightGiftPkgAdapter.updateAllData(null);
                            rightGiftPkgAdapter.notifyDataSetChanged();
                        }
                        rv_gift_pkg_chain.post(new Runnable() {
                            @Override
                            public void run() {
                                rv_gift_pkg_chain.startLayoutAnimation();
                                rightGiftPkgAdapter.updateAllData(currentWindow.groups);
                                rightGiftPkgAdapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    case 2:
                        // 活动礼包
                        rl_right_parent.removeAllViews();
                        createActivityTypeViewAndShow((ActivityInfo) currentWindow, false);
                        break;
                    default:
                        break;
                }
                this.setLastWindowId();
                this.showEmptyViewIfNeed();
            }
        }
    }

    private void handleActivityGiftPkgItemEvent(GiftViewHolder holder, View childView, int position) {
        // Only the buy text acts; it buys the group's defaultIndex package, with the group's row
        // position as the chain index.
        if (holder.buyText == childView) {
            GiftStoreConfig config = KGGiftStore.get().getConfig();
            ActivityInfo activityInfo = (ActivityInfo) config.getPageList().get(config.selectedIndex);
            StoreGroup storeChain = activityInfo.groups.get(position);
            GiftWindowParams build = new GiftWindowParams()
                    .setWindow(activityInfo)
                    .setChain(storeChain)
                    .setChainIndex(position)
                    .setGiftPkg(storeChain.giftPackages.get(storeChain.defaultIndex))
                    .setGiftPkgIndex(storeChain.defaultIndex)
                    .setActionFrom(actionFrom);
            super.startBuy(build);
        }
    }

    /**
     * 处理礼包大图点击事件
     */
    private void handleBigGiftPkgItemClickEvent(GiftDetailHolder holder, View childView, int position) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        GiftWindow currentTab = config.getPageList().get(config.selectedIndex);
        StoreGroup storeChain = currentTab.groups.get(position);
        // Closing re-enables the group and rebinds only the "desc" part of the row.
        if (childView == holder.descCloseButton) {
            showGiftPkgChainDescInfo = null;
            storeChain.enabled = true;
            holder.getAdapter().notifyItemChanged(position, "desc");
        } else if (childView == holder.helpIcon) {
            // Any other open description is closed with a notify first, since only one pair is
            // remembered. The row's left edge is read before the rebind; a negative value means
            // the card is partly scrolled off the left, so the list scrolls it back into view.
            cancelShowGiftPkgChainDesc(true);
            this.showGiftPkgChainDescInfo = new String[]{currentTab.windowId, storeChain.groupId};
            storeChain.enabled = false;
            int offset = holder.itemView.getLeft();
            holder.getAdapter().notifyItemChanged(position, "desc");
            if (offset < 0) {
                this.rv_gift_pkg_chain.smoothScrollToPosition(position);
            }
        } else if (childView == holder.prevArrow) {
            // The arrows move defaultIndex one step inside 0..size-1 with no wrap, so pressing
            // previous at index 0 (giving -1) is ignored.
            int nextIndex = storeChain.defaultIndex - 1;
            if (nextIndex >= 0) {
                storeChain.defaultIndex = nextIndex;
                holder.getAdapter().notifyItemChanged(position);
            }
        } else if (childView == holder.nextArrow) {
            int nextIndex = storeChain.defaultIndex + 1;
            if (nextIndex < storeChain.giftPackages.size()) {
                storeChain.defaultIndex = nextIndex;
                holder.getAdapter().notifyItemChanged(position);
            }
        } else if (childView == holder.buyButton) {
            // Buys the package now shown by the arrows, at defaultIndex.
            GiftWindowParams build = new GiftWindowParams()
                    .setWindow(currentTab)
                    .setChain(storeChain)
                    .setChainIndex(position)
                    .setGiftPkg(storeChain.giftPackages.get(storeChain.defaultIndex))
                    .setGiftPkgIndex(storeChain.defaultIndex)
                    .setActionFrom(actionFrom);
            super.startBuy(build);
        }
    }

    /**
     * 处理礼包小图点击事件
     */
    private void handleSmallGiftPkgItemClickEvent(GiftPackageHolder holder, View view, int position) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        GiftWindow current_tab = config.getPageList().get(config.selectedIndex);
        StoreGroup storeChain = current_tab.groups.get(position);
        // Same handling as the large card, using this holder's own buttons: open or close the
        // description, step through packages, or buy the shown one.
        if (view == holder.alertIcon) {
            cancelShowGiftPkgChainDesc(true);
            this.showGiftPkgChainDescInfo = new String[]{current_tab.windowId, storeChain.groupId};
            storeChain.enabled = false;
            int offset = holder.itemView.getLeft();
            holder.getAdapter().notifyItemChanged(position, "desc");
            if (offset < 0) {
                this.rv_gift_pkg_chain.smoothScrollToPosition(position);
            }
        } else if (view == holder.descCloseButton) {
            showGiftPkgChainDescInfo = null;
            storeChain.enabled = true;
            holder.getAdapter().notifyItemChanged(position, "desc");
        } else if (view == holder.leftArrow) {
            int nextIndex = storeChain.defaultIndex - 1;
            if (nextIndex >= 0) {
                storeChain.defaultIndex = nextIndex;
                holder.getAdapter().notifyItemChanged(position);
            }
        } else if (view == holder.rightArrow) {
            int nextIndex = storeChain.defaultIndex + 1;
            if (nextIndex < storeChain.giftPackages.size()) {
                storeChain.defaultIndex = nextIndex;
                holder.getAdapter().notifyItemChanged(position);
            }
        } else if (view == holder.buyText) {
            GiftWindowParams build = new GiftWindowParams()
                    .setWindow(current_tab)
                    .setChain(storeChain)
                    .setChainIndex(position)
                    .setGiftPkg(storeChain.giftPackages.get(storeChain.defaultIndex))
                    .setGiftPkgIndex(storeChain.defaultIndex)
                    .setActionFrom(actionFrom);
            super.startBuy(build);
        }
    }

    /**
     * 子界面点击回调
     */
    @Override
    public void onClick(View holder, View childView, int position) {
        // Entry point for activity views that report a single position; it shares the 400 ms
        // debounce and lastClickTime with the other entry points.
        long currTimestamp = SystemClock.elapsedRealtime();
        if (currTimestamp - lastClickTime < 400) {
            return;
        }
        lastClickTime = currTimestamp;
        if (holder instanceof ActivitySingleGiftPkgViewImpl) {
            handleSingleGiftPkgActivity((ActivitySingleGiftPkgViewImpl) holder, childView, position);
        } else if (holder instanceof AccumulatedSpendView) {
            handleAccumulatedGiftFreePkgEvent((AccumulatedSpendView) holder, childView, position);
        } else if (holder instanceof ActivitySingleBuyNSendMViewImpl) {
            handleSingleBuyNSendMActivity((ActivitySingleBuyNSendMViewImpl) holder, childView, position);
        } else if (holder instanceof FirstChargeView || holder instanceof DailyPackageView || holder instanceof GrowthFundView
                || holder instanceof TaskCardView || holder instanceof SupplyPackageView) {
            handleFirstGroupBuyEvent(position);
        }
    }

    @Override
    public void showLoading() {
        kg_loading.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        kg_loading.setVisibility(GONE);
    }

    @Override
    public void loadErrorView() {
        this.showErrorView(true);
    }

    @Override
    public void notifyUIDataChanged() {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        List<GiftWindow> tabGroups = config.getPageList();
        // The selection is recomputed first, since refreshed data may have dropped or moved the
        // remembered page.
        findCurrentTabIndex();
        int tabIndex = config.selectedIndex;
        // If the index is past the end, for example 0 with an empty list after a refresh, nothing
        // can be shown and the window closes.
        if (tabIndex < tabGroups.size()) {
            GiftWindow tabGroup = tabGroups.get(config.selectedIndex);
            switch (tabGroup.windowType) {
                case 1:
                    this.rightGiftPkgAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    // An activity page updates its existing view in place when the first child is
                    // an activity view; otherwise nothing is redrawn.
                    View firstChildView = rl_right_parent.getChildAt(0);
                    if (firstChildView instanceof BaseGiftView) {
                        BaseGiftView activityView = (BaseGiftView) firstChildView;
                        activityView.updateData((ActivityInfo) tabGroup);
                        activityView.updateUI();
                    }
                    break;
                default:
                    break;
            }
        } else {
            closeCurrentWindow();
        }
    }

    @Override
    public void onMaxItemPositionChanged(int position) {
        // Only a higher position is kept, so scrolling back does not lower the reported depth.
        if (position > maxVisibleItemPosition) {
            maxVisibleItemPosition = position;
        }
    }

    // 子View依次右移淡入的布局动画
    private void setLayoutAnimation(ViewGroup group) {
        // Each child starts 15% of its own width to the right and slides into place while fading
        // from 0 to 1 over 200 ms. A delay of 0.2 of that duration starts each next child 40 ms
        // after the one before.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.15f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(200L);
        LayoutAnimationController controller = new LayoutAnimationController(animationSet);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        controller.setDelay(0.2f);
        group.setLayoutAnimation(controller);
    }

    /**
     * 创建右边的横向礼包链列表
     */
    private void createGiftPkgChainRecyclerViewAndShow() {
        // Group lists clip their children, while activity pages turn clipping off again in
        // createActivityTypeViewAndShow.
        rl_right_parent.setClipChildren(true);
        if (rv_gift_pkg_chain == null) {
            Activity mActivity = KGTools.getActivity();
            rv_gift_pkg_chain = new RecyclerView(mActivity);
            rv_gift_pkg_chain.setClipToPadding(false);
            rv_gift_pkg_chain.setHasFixedSize(true);
            rv_gift_pkg_chain.setItemAnimator(null);
            rv_gift_pkg_chain.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
            // Right padding of 10 units plus the cutout, with clipToPadding off, lets the last
            // card scroll clear of the cutout while others still draw into the padding.
            rv_gift_pkg_chain.setPadding(0, 0, KGGiftStore.realSize(10) + mCutout, 0);

            llm_gift_pkg_chain = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
            rv_gift_pkg_chain.setLayoutManager(llm_gift_pkg_chain);
            // Cards are 30 units shorter than the list height.
            rightGiftPkgAdapter = new MixedAdapter(leftTabHeight - KGGiftStore.realSize(30));
            rightGiftPkgAdapter.setOnItemClickListener(this);
            rv_gift_pkg_chain.setAdapter(rightGiftPkgAdapter);
            setLayoutAnimation(rv_gift_pkg_chain);
            // When scrolling stops, the last visible position raises maxVisibleItemPosition for
            // the tab-leave report.
            rv_gift_pkg_chain.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int lastVisibleItemPosition = llm_gift_pkg_chain.findLastVisibleItemPosition();
                        if (lastVisibleItemPosition > maxVisibleItemPosition) {
                            maxVisibleItemPosition = lastVisibleItemPosition;
                        }
                    }
                }
            });
        }
        rl_right_parent.setVisibility(View.VISIBLE);
        // An empty right area gets the list plus the compliance tip. An area holding an activity
        // view is cleared first. If the list is already the first child nothing is re-added, so
        // the tip is not duplicated.
        if (rl_right_parent.getChildCount() == 0) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, leftTabHeight);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rl_right_parent.addView(rv_gift_pkg_chain, layoutParams);
            addGiftTip();
        } else if (rl_right_parent.getChildAt(0) != rv_gift_pkg_chain) {
            rl_right_parent.removeAllViews();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, leftTabHeight);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rl_right_parent.addView(rv_gift_pkg_chain, layoutParams);
            addGiftTip();
        }
    }

    private void addGiftTip() {
        // Any Throwable while building the tip is dropped and the page shows without it.
        try {
            TextView tip = new TextView(getContext());
            tip.setGravity(Gravity.CENTER);
            tip.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSize(11));
            tip.setTextColor(Color.parseColor("#FFFFFF"));
            tip.setText(UIUtil.getString(getContext(), "kg_gift_store__compliance_tips"));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, KGGiftStore.realSize(20));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(0, 0, 0, KGGiftStore.realSize(3));
            rl_right_parent.addView(tip, params);
        } catch (Throwable ignore) {
        }
    }

    // 左侧页签列表滚动到指定位置
    private void scrollTabPosition(RecyclerView.LayoutManager layoutManager, int position) {
        // Puts the tab at the very top. Any exception, such as a layout manager that is not a
        // LinearLayoutManager, is logged instead of thrown.
        try {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } catch (Exception e) {
            KGLog.e("[sdk-log-gift-store]", "[scrollTabPosition]", e);
        }
    }

    private void handleSwitchLayout(boolean isSwitchLayout) {
        // Used when the whole layout is rebuilt. Opening the selected page marks it read through
        // the base class.
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        GiftWindow tabGroup = config.getPageList().get(config.selectedIndex);
        super.requestSetGiftPkgChainRead(tabGroup);
        // Shown again below only for the pages that have it.
        ivCriticalBg.setVisibility(GONE);
        switch (tabGroup.windowType) {
            case 1:
                boolean hasCoupon = false;
                createGiftPkgChainRecyclerViewAndShow();
                // Filled directly with no clear-and-refill step, so no entry animation plays here.
                // The post records the last visible card once the list has laid out, as the
                // starting depth for the tab-leave report.
                rightGiftPkgAdapter.updateAllData(tabGroup.groups);
                rightGiftPkgAdapter.notifyDataSetChanged();
                rv_gift_pkg_chain.post(new Runnable() {
                    @Override
                    public void run() {
                        int pos = llm_gift_pkg_chain.findLastVisibleItemPosition();
                        if (pos > maxVisibleItemPosition) {
                            maxVisibleItemPosition = pos;
                        }
                    }
                });
                for (StoreGroup storeChain : tabGroup.groups) {
                    if (storeChain.hasCoupon) {
                        hasCoupon = true;
                        break;
                    }
                }

                this.showCouponText(hasCoupon);
                break;
            case 2:
                showCouponText(false);
                // isSwitchLayout is passed on as isOnResume when the activity view has to be
                // built.
                createActivityTypeViewAndShow((ActivityInfo) tabGroup, isSwitchLayout);
                break;
            default:
                break;
        }
    }

    private void createActivityTypeViewAndShow(final ActivityInfo activityInfo, boolean isOnResume) {
        // Only pay_progress and task_card pages show the full-screen background, and its image
        // loads only when the page gives a non-empty URL.
        if (activityInfo.activityType.equals("pay_progress")
                || activityInfo.activityType.equals("task_card")) {
            ivCriticalBg.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(activityInfo.getBigBackground())) {
                ImageRequestBuilder.load(activityInfo.getBigBackground()).into(ivCriticalBg);
            }
        }
        rl_right_parent.setClipChildren(false);
        rl_right_parent.setVisibility(View.VISIBLE);
        // An activity view of the same activityType is reused, with only its data and UI
        // refreshed. A different type, or a group list, is replaced by a new view that replays the
        // layout animation.
        if (rl_right_parent.getChildCount() == 0) {
            BaseGiftView view = createActivityView(activityInfo, isOnResume);
            rl_right_parent.addView(view);
            setLayoutAnimation(rl_right_parent);
        } else {
            View childView = rl_right_parent.getChildAt(0);
            if (childView instanceof BaseGiftView) {
                BaseGiftView activityView = (BaseGiftView) childView;
                if (activityView.getActivityType().equals(activityInfo.activityType)) {
                    activityView.updateData(activityInfo);
                    activityView.updateUI();
                } else {
                    rl_right_parent.removeAllViews();
                    BaseGiftView view = createActivityView(activityInfo, isOnResume);
                    rl_right_parent.addView(view);
                    setLayoutAnimation(rl_right_parent);
                }
            } else {
                rl_right_parent.removeAllViews();
                BaseGiftView view = createActivityView(activityInfo, isOnResume);
                rl_right_parent.addView(view);
                setLayoutAnimation(rl_right_parent);
            }
        }
    }

    private BaseGiftView createActivityView(ActivityInfo activityInfo, boolean isOnResume) {
        // The factory's view gets this object as its item-click, max-position and activity-click
        // listener, so every click and scroll depth comes back through this class.
        BaseGiftView view = BaseGiftView.create(activityInfo, actionFrom, 0);
        view.setOnItemClickListener(KGGiftStoreViewImpl.this);
        view.setOnMaxItemPositionChangedListener((KGGiftStoreViewImpl.this));
        view.setOnActivityViewClickListener(KGGiftStoreViewImpl.this);
        // The factory's size and margins are copied into RelativeLayout params centred in the
        // parent, so the view keeps its intended box inside the right area. The cast expects the
        // factory to have set margin params.
        final ViewGroup.MarginLayoutParams activityLp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        RelativeLayout.LayoutParams activityViewLp = new RelativeLayout.LayoutParams(activityLp.width, activityLp.height);
        activityViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        activityViewLp.setMargins(activityLp.leftMargin, activityLp.topMargin, activityLp.rightMargin, activityLp.bottomMargin);
        view.setLayoutParams(activityViewLp);
        return view;
    }

    private void showErrorView(boolean isShow) {
        // Loading is hidden in both cases, since either the error or the content is about to show.
        hideLoading();
        if (isShow) {
            // The error content is built once, the first time it is needed: a wifi image above a
            // red message, and a retry button 50 units below it.
            if (tv_error_text == null) {
                Activity activity = KGTools.getActivity();
                Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/CALISTB.TTF");

                tv_error_text = new TextView(activity);
                tv_error_text.setId(VTools.getId());
                tv_error_text.setIncludeFontPadding(false);
                tv_error_text.setTextColor(Color.rgb(212, 42, 42));
                tv_error_text.setTextSize(KGGiftStore.realSize(11));
                tv_error_text.setSingleLine();
                tv_error_text.setGravity(Gravity.CENTER);
                tv_error_text.setTypeface(typeface);
                RelativeLayout.LayoutParams error_tv_layoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(480), KGGiftStore.realSize(60));
                error_tv_layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                rl_error.addView(tv_error_text, error_tv_layoutParams);
                String error_text = UIUtil.getString(activity, R.string.kg_gift_store__conn_failed_please_try_again);
                TvUtil.autoFitText(tv_error_text, error_text, error_tv_layoutParams.width, error_tv_layoutParams.height);

                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                RelativeLayout.LayoutParams image_layoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(101), KGGiftStore.realSize(84));
                image_layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                image_layoutParams.addRule(RelativeLayout.ABOVE, tv_error_text.getId());
                rl_error.addView(image, image_layoutParams);
                ImgLoader.load("android_asset://kg-gift-store/sdk__wifi_error.png").skipMemoryCache().asDrawable().into(image);

                TextView error_btn = new TextView(activity);
                error_btn.setSingleLine();
                error_btn.setIncludeFontPadding(false);
                error_btn.setTextColor(Color.rgb(244, 236, 213));
                error_btn.setTextSize(KGGiftStore.realSize(10));
                error_btn.setGravity(Gravity.CENTER);
                error_btn.setTypeface(typeface);
                int fix = KGGiftStore.realSize(10);
                error_btn.setPadding(fix, fix, fix, fix);
                RelativeLayout.LayoutParams error_btn_layoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(176), KGGiftStore.realSize(54));
                error_btn_layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                error_btn_layoutParams.addRule(RelativeLayout.BELOW, tv_error_text.getId());
                error_btn_layoutParams.topMargin = KGGiftStore.realSize(50);
                rl_error.addView(error_btn, error_btn_layoutParams);
                String btn_text = UIUtil.getString(activity, R.string.kg_gift_store__retry);
                TvUtil.autoFitText(error_btn, btn_text, error_btn_layoutParams.width, error_btn_layoutParams.height);
                ImgLoader.load("android_asset://kg-gift-store/sdk__small_btn_red.png").skipMemoryCache().asDrawable().into(error_btn);

                error_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry shows loading and requests init again with "retry" as the source.
                        showLoading();
                        KGGiftStore.get().requestInit(false, "retry");
                    }
                });
            }
            // The error layer and the content row swap visibility, so only one shows at a time.
            rl_error.setVisibility(View.VISIBLE);
            ll_content.setVisibility(GONE);
        } else {
            rl_error.setVisibility(GONE);
            ll_content.setVisibility(View.VISIBLE);
        }
    }

    // 设置当前选中Tab的状态
    private void setCurrentTabSelected() {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        GiftWindow window = config.getPageList().get(config.selectedIndex);
        // Every page's flag is cleared first, so only the selected page keeps it set, even after
        // the list was rebuilt.
        for (GiftWindow page : config.getPageList()) {
            page.flag = false;
        }
        window.flag = true;
    }

    private void setWindowTitle() {
    }

    private void showCouponText(boolean isShow) {
    }

    /**
     * 记录当前选中窗口的 windowId
     */
    private void setLastWindowId() {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        // A negative index means nothing is selected, so the remembered id is cleared.
        if (config.selectedIndex < 0) {
            mLastWindowId = null;
        } else {
            mLastWindowId = config.getPageList().get(config.selectedIndex).windowId;
            KGLog.i("[sdk-log]", "[KGGiftStoreViewImpl|setLastWindowId]==> currentTabIndex: ", config.selectedIndex);
        }
    }

    /**
     * The switch button shows only when config.mallTypeSwitchOpen is set. The diamond block shows only in
     * single-mall mode. The switch moves 39 units from the gold icon when the diamond block is
     * gone, and 11 units when it sits beside it.
     */
    private void updateTitleUiStatus() {
        boolean isSingleMallState = KGGiftStore.get().getConfig().isSingleMallMode();
        if (KGGiftStore.get().getConfig().mallTypeSwitchOpen) {
            RelativeLayout.LayoutParams tv_type_lp = (RelativeLayout.LayoutParams) switchTextView.getLayoutParams();
            // The paint is reset to 18 units before fitting the HTML label, which names the mall
            // the switch leads to.
            switchTextView.getPaint().setTextSize(KGGiftStore.realSizeF(18));
            TvUtil.autoFitHtml(switchTextView, UIUtil.getString(getContext(), isSingleMallState ? "kg_gift_store__iap_store_switch_cash_button" : "kg_gift_store__iap_store_switch_diamond_button"), tv_type_lp.width, tv_type_lp.height);
            // In single-mall mode the diamond block shows and the switch sits 11 units from it;
            // otherwise the block is removed and the switch sits 39 units from the coupon icon.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) switchStoreRl.getLayoutParams();
            if (isSingleMallState) {
                lp.rightMargin = KGGiftStore.realSize(11);
                diamondRl.setVisibility(View.VISIBLE);
            } else {
                lp.rightMargin = KGGiftStore.realSize(39);
                diamondRl.setVisibility(GONE);
            }
            switchStoreRl.setLayoutParams(lp);
            switchStoreRl.setVisibility(View.VISIBLE);
        } else {
            switchStoreRl.setVisibility(GONE);
            if (!isSingleMallState) {
                diamondRl.setVisibility(GONE);
            } else {
                diamondRl.setVisibility(View.VISIBLE);
            }
        }

        // The coupon counter anchors to the nearest visible item: left of the switch at 11 units,
        // else left of the diamond block at 11, else left of the coin icon at 26. Each addRule
        // with LEFT_OF replaces the earlier anchor.
        RelativeLayout.LayoutParams couponLayoutParams = (RelativeLayout.LayoutParams) tv_coupon_count.getLayoutParams();
        if (switchStoreRl.getVisibility() == View.VISIBLE) {
            couponLayoutParams.rightMargin = KGGiftStore.realSize(11);
            couponLayoutParams.addRule(RelativeLayout.LEFT_OF, switchStoreRl.getId());
        } else {
            if (diamondRl.getVisibility() == View.VISIBLE) {
                couponLayoutParams.addRule(RelativeLayout.LEFT_OF, diamondRl.getId());
                couponLayoutParams.rightMargin = KGGiftStore.realSize(11);
            } else {
                couponLayoutParams.addRule(RelativeLayout.LEFT_OF, iv_icon_gold.getId());
                couponLayoutParams.rightMargin = KGGiftStore.realSize(26);
            }
        }

        tv_coupon_count.setLayoutParams(couponLayoutParams);
    }

    private void showToastIfCurrentWindowChanged() {
        // Tells the user the page list was refreshed; shown when the remembered page is no longer
        // in the list.
        int bgId = UIUtil.getDrawableId(getContext(), "sdk__toast_bg");
        IToast.show(getContext(), UIUtil.getString(getContext(), R.string.kg_gift_store__optional_refresh_data), bgId);
    }

    private void biCurrentShowGiftPkgChain(GiftWindow currentWindow) { //礼包链上报
        // A page with no groups sends no report. Other window types report -1 for both ends.
        if (currentWindow.groups.isEmpty()) return;
        int firstVisibleItemPosition = -1, lastVisibleItemPosition = -1;
        switch (currentWindow.windowType) {
            case 1:
                // Type 1 reads the range from the shared group list. Type 2 asks the activity
                // view, if the first child is one.
                firstVisibleItemPosition = llm_gift_pkg_chain.findFirstVisibleItemPosition();
                lastVisibleItemPosition = llm_gift_pkg_chain.findLastVisibleItemPosition();
                break;
            case 2:
                View firstChildView = rl_right_parent.getChildAt(0);
                if (firstChildView instanceof BaseGiftView) {
                    BaseGiftView activityView = (BaseGiftView) firstChildView;
                    firstVisibleItemPosition = activityView.findFirstVisibleItemPosition();
                    lastVisibleItemPosition = activityView.findLastVisibleItemPosition();
                }
                break;
            default:
                break;
        }
        BiReporter.getInstance().reportChainVisible(currentWindow, firstVisibleItemPosition, lastVisibleItemPosition, actionFrom);
    }

    private void cancelShowGiftPkgChainDesc(boolean isNotify) {
        // The search goes page by windowId, then group by groupId. The first match is re-enabled
        // and optionally rebound with the "desc" payload at its list index.
        if (this.showGiftPkgChainDescInfo == null) {
            return;
        }
        List<GiftWindow> currentTabList = KGGiftStore.get().getConfig().getPageList();
        for (int index = currentTabList.size() - 1; index >= 0; index--) {
            final GiftWindow giftTabInfo = currentTabList.get(index);
            if (giftTabInfo.windowId.equals(this.showGiftPkgChainDescInfo[0])) {
                List<StoreGroup> currentTabGroupList = giftTabInfo.groups;
                for (int ix = 0; ix < currentTabGroupList.size(); ix++) {
                    StoreGroup currItem = currentTabGroupList.get(ix);
                    if (currItem.groupId.equals(this.showGiftPkgChainDescInfo[1])) {
                        currItem.enabled = true;
                        // The rebind happens only when asked for and once the group adapter
                        // exists.
                        if (isNotify && rightGiftPkgAdapter != null) {
                            this.rightGiftPkgAdapter.notifyItemChanged(ix, "desc");
                        }
                        this.showGiftPkgChainDescInfo = null;
                        return;
                    }
                }
            }
        }
        // Reached when the page or group no longer exists; the pair is cleared anyway so a stale
        // pair cannot linger.
        this.showGiftPkgChainDescInfo = null;
    }

    private boolean checkIsNeedRequestInit() { //判断进入商城是否需要请求更新商城数据
        // A set loaded flag is consumed here, so the next attach asks for a request only if a
        // countdown has ended.
        if (KGGiftStore.get().getConfig().loaded) {
            KGGiftStore.get().getConfig().loaded = false;
            return true;
        }
        // The clock is refreshed so the end times are checked against the current time.
        final long curTimestamp = KGGiftStore.get().getConfig().updateCurrentTime();
        List<GiftWindow> currentTabList = KGGiftStore.get().getConfig().getPageList();
        for (int index = 0; index < currentTabList.size(); index++) {
            final GiftWindow giftTabInfo = currentTabList.get(index);
            switch (giftTabInfo.windowType) {
                case 1:
                    List<StoreGroup> currentTabGroupList = giftTabInfo.groups;
                    for (int i = 0; i < currentTabGroupList.size(); i++) {
                        StoreGroup currentGroup = currentTabGroupList.get(i);
                        // 倒计时结束了，表示需要服务器数据了
                        if (currentGroup.endTime > 0 && currentGroup.endTime <= curTimestamp) {
                            return true;
                        }
                    }
                    break;
                case 2:
                    ActivityInfo currentGroup = (ActivityInfo) giftTabInfo;
                    // Activity pages are checked by the activity's own end time and not by their
                    // groups.
                    if (currentGroup.endTime > 0 && currentGroup.endTime <= curTimestamp) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    public void showEmptyViewIfNeed() {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        List<GiftWindow> list = config.getPageList();
        // The empty layer shows when there are no pages or the selected index is past the end;
        // with 3 pages and index 3 it shows.
        if (list.isEmpty() || !(list.size() > config.selectedIndex)) {
            // The empty content is built once: the empty image set as the background of a text
            // view, with a sold-out label below it.
            if (tv_empty_hint == null) {
                Activity activity = KGTools.getActivity();
                tv_empty_hint = new TextView(activity);
                tv_empty_hint.setId(VTools.getId());
                tv_empty_hint.setSingleLine();
                tv_empty_hint.setIncludeFontPadding(false);
                tv_empty_hint.setGravity(Gravity.CENTER);
                tv_empty_hint.setTextColor(Color.rgb(135, 130, 112));
                RelativeLayout.LayoutParams empty_tv_layoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(87), KGGiftStore.realSize(76));
                empty_tv_layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                rl_empty.addView(tv_empty_hint, empty_tv_layoutParams);
                ImgLoader.load("android_asset://kg-gift-store/sdk__empty.png").skipMemoryCache().asDrawable().into(tv_empty_hint);

                TextView soldOutText = new TextView(activity);
                soldOutText.setSingleLine();
                soldOutText.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSize(24));
                soldOutText.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams soldOutLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, KGGiftStore.realSize(30));
                soldOutLayoutParams.addRule(RelativeLayout.BELOW, tv_empty_hint.getId());
                rl_empty.addView(soldOutText, soldOutLayoutParams);
                String soldOutStr = UIUtil.getString(activity, R.string.kg_gift_store__sold_out);
                TvUtil.autoFitText(soldOutText, soldOutStr, soldOutLayoutParams.width, soldOutLayoutParams.height);
            }
            // The empty layer and the content row swap visibility, so only one shows at a time.
            rl_empty.setVisibility(View.VISIBLE);
            ll_content.setVisibility(GONE);
        } else {
            rl_empty.setVisibility(GONE);
            ll_content.setVisibility(View.VISIBLE);
        }
    }
}
