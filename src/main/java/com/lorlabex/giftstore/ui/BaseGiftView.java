/*
 * Base for the views that render one activity tab of the gift store, with create picking the
 * concrete view from the activity's type string. Both constructors store the tab data and action
 * source, then call the subclass's initView. A subclass therefore builds its layout during
 * construction, before its own field initializers have run. Subclasses report visible item
 * positions and refresh through updateUI and updateData.
 */
package com.lorlabex.giftstore.ui;

import android.view.View;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.giftstore.impl.views.AccumulatedSpendView;
import com.lorlabex.giftstore.impl.views.ActivityBuyNSendMViewImpl;
import com.lorlabex.giftstore.impl.views.ActivitySingleBuyNSendMViewImpl;
import com.lorlabex.giftstore.impl.views.ActivitySingleGiftPkgViewImpl;
import com.lorlabex.giftstore.impl.views.CumulativeProgressView;
import com.lorlabex.giftstore.impl.views.DailyPackageView;
import com.lorlabex.giftstore.impl.views.FirstChargeView;
import com.lorlabex.giftstore.impl.views.GrowthFundView;
import com.lorlabex.giftstore.impl.views.OptionalPackageView;
import com.lorlabex.giftstore.impl.views.SupplyPackageView;
import com.lorlabex.giftstore.impl.views.TaskCardView;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.Set;

public abstract class BaseGiftView extends KGViewGroup {

    protected ActivityInfo mTabInfo;

    protected String actionFrom;
    protected boolean isPopup;
    /**
     * Size multiplier applied by realSizeSelf and realSizeFSelf; it stays 1 unless the
     * four-argument constructor sets it.
     */
    protected float scale = 1f;

    protected OnItemClickListener mItemClickListener;
    protected OnActivityViewClickListener mOnActivityViewClickListener;
    protected OnMaxItemPositionChangedListener mMaxItemPositionChangedListener;

    public BaseGiftView(ActivityInfo tabInfo, String actionFrom, int offsetGiftPkg) {
        super(KGTools.getActivity());
        this.mTabInfo = tabInfo;
        this.actionFrom = actionFrom;
        // Set before initView so the subclass builds its layout with this flag in place.
        setIsAddToWindowManager(false);
        initView(offsetGiftPkg);
    }

    public BaseGiftView(ActivityInfo tabInfo, String actionFrom, int offsetGiftPkg, float scale) {
        super(KGTools.getActivity());
        this.mTabInfo = tabInfo;
        this.actionFrom = actionFrom;
        setIsAddToWindowManager(false);
        // scale must be assigned before initView, or the subclass would size its layout with the
        // default of 1.
        this.scale = scale;
        initView(offsetGiftPkg);
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public String getBgImagePath() {
        return null;
    }

    /**
     * Scales the store's realSize by this view's scale and truncates: if realSize gives 100 and
     * scale is 0.85, the result is 85.
     */
    protected int realSizeSelf(float value) {
        return (int) (KGGiftStore.realSize(value) * scale);
    }

    /**
     * Same as realSizeSelf but starts from the float realSizeF, so only the final product is
     * truncated; for example, 10.6 times 1.5 gives 15.
     */
    protected int realSizeFSelf(float value) {
        return (int) (KGGiftStore.realSizeF(value) * scale);
    }

    /**
     * Called from the constructors with offsetGiftPkg, after mTabInfo, actionFrom and scale are
     * set.
     */
    protected abstract void initView(int offsetGiftPkg);

    public abstract void updateUI();

    public abstract void updateData(ActivityInfo info);

    public abstract Set<Integer> findVisibleItemIndexSet();

    public abstract int findFirstVisibleItemPosition();

    public abstract int findLastVisibleItemPosition();

    public abstract String getActivityType();

    /**
     * Gives an empty string when there is no tab info.
     */
    public String getTabWindowId() {
        return mTabInfo != null ? mTabInfo.windowId : "";
    }

    /**
     * On detach, clears GiftImageUrlUtil and sets enabled back to true on every group of the tab's
     * window, so no card stays turned to its description.
     */
    @Override
    protected void onDetached() {
        GiftImageUrlUtil.clear();
        if (mTabInfo != null) {
            for (int i = mTabInfo.groups.size() - 1; i >= 0; i--)
                mTabInfo.groups.get(i).enabled = true;
        }
    }

    public void setOnActivityViewClickListener(OnActivityViewClickListener onActivityViewClickListener) {
        mOnActivityViewClickListener = onActivityViewClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mItemClickListener = onItemClickListener;
    }

    public void setOnMaxItemPositionChangedListener(OnMaxItemPositionChangedListener maxPositionChangedListener) {
        mMaxItemPositionChangedListener = maxPositionChangedListener;
    }

    /**
     * Maps the activity type to its view; any other type returns null, so callers must check the
     * result. A null info or activityType throws NullPointerException, since a switch on a null
     * String does.
     */
    public static BaseGiftView create(ActivityInfo info, String actionFrom, int offsetGiftPkg) {
        BaseGiftView view = null;
        switch (info.activityType) {
            case "single_group_sales":
                view = new ActivitySingleGiftPkgViewImpl(info, actionFrom, offsetGiftPkg);
                break;
            case "buy_n_send_m":
                view = new ActivityBuyNSendMViewImpl(info, actionFrom, offsetGiftPkg);
                break;
            case "single_buy_n_send_m":
                view = new ActivitySingleBuyNSendMViewImpl(info, actionFrom, offsetGiftPkg);
                break;
            case "pay_progress":
                view = new CumulativeProgressView(info, actionFrom, offsetGiftPkg);
                break;
            case "accumulated_spend_n":
                view = new AccumulatedSpendView(info, actionFrom, offsetGiftPkg);
                break;
            case "optional_package":
                view = new OptionalPackageView(info, actionFrom, offsetGiftPkg);
                break;
            case "supply_package":
                view = new SupplyPackageView(info, actionFrom, offsetGiftPkg);
                break;
            case "task_card":
                view = new TaskCardView(info, actionFrom, offsetGiftPkg);
                break;
            case "first_charge":
                view = new FirstChargeView(info, actionFrom, offsetGiftPkg);
                break;
            case "daily_package":
                view = new DailyPackageView(info, actionFrom, offsetGiftPkg);
                break;
            case "growth_fund":
                view = new GrowthFundView(info, actionFrom, offsetGiftPkg);
                break;
        }
        return view;
    }

    public interface OnMaxItemPositionChangedListener {
        void onMaxItemPositionChanged(int maxItemPosition);
    }

    /**
     * Two click forms: one with the clicked view and a sub-view, one with an event object and an
     * item position; both carry a viewType.
     */
    public interface OnActivityViewClickListener {
        void onClick(View targetView, View subView, int viewType);

        void onClick(Object event, View targetView, int viewType, int position);
    }

}
