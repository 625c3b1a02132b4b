package com.lorlabex.giftstore.impl.views;

import android.view.View;

import com.lorlabex.giftstore.helper.BiReporter;
import com.lorlabex.giftstore.impl.adapter.GiftViewHolder;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

/**
 * Pop-up around one ActivityBuyNSendMViewImpl ("buy_n_send_m"), whose gift banner overflows its
 * top. A card's buy button buys the package the card shows, as the store does for that page.
 */
public class PopViewBuyNSendMActivityImpl extends ActivityPopView<ActivityBuyNSendMViewImpl>
        implements OnItemClickListener {

    public PopViewBuyNSendMActivityImpl(ActivityInfo info) {
        super(info);
    }

    @Override
    protected ActivityBuyNSendMViewImpl createActivityView() {
        ActivityBuyNSendMViewImpl page = new ActivityBuyNSendMViewImpl((ActivityInfo) mTabInfo, actionFrom, 0, 0.9F);
        page.setOnItemClickListener(this);
        return page;
    }

    /** The page's content is its first group's packages. */
    @Override
    protected boolean hasContent(GiftWindow window) {
        return !window.groups.isEmpty() && !window.groups.get(0).giftPackages.isEmpty();
    }

    /** Besides the view exposure, the cards in sight are reported when there are groups. */
    @Override
    protected void onDetached() {
        super.onDetached();

        if (mTabInfo == null || mTabInfo.groups.isEmpty()) {
            return;
        }
        BiReporter.get().reportItemExposure(mTabInfo, activityView.findFirstVisibleItemPosition(),
                activityView.findLastVisibleItemPosition(), actionFrom);
    }

    /**
     * A card's buy button buys the package the card shows (its defaultIndex) from group position.
     */
    @Override
    public void onItemClick(KGHolder holder, View view, int position) {
        if (isRepeatedClick()) {
            return;
        }
        if (holder instanceof GiftViewHolder && view == ((GiftViewHolder) holder).buyText) {
            ActivityInfo info = (ActivityInfo) mTabInfo;
            StoreGroup chain = info.groups.get(position);
            GiftWindowParams params = new GiftWindowParams()
                    .setWindow(info)
                    .setChain(chain)
                    .setChainIndex(position)
                    .setGiftPkg(chain.giftPackages.get(chain.defaultIndex))
                    .setGiftPkgIndex(chain.defaultIndex)
                    .setActionFrom(actionFrom);
            super.startBuy(params);
        }
    }
}
