package com.lorlabex.giftstore.impl.views;

import static com.lorlabex.giftstore.KGGiftStore.realSize;
import static com.lorlabex.giftstore.KGGiftStore.realSizeF;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.impl.adapter.GiftPackageHolder;
import com.lorlabex.giftstore.impl.adapter.MixedAdapter;
import com.lorlabex.giftstore.model.DefaultGiftGroup;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.model.WindowIcon;
import com.lorlabex.giftstore.ui.PurchaseFlow;
import com.lorlabex.giftstore.ui.TriggerPopWindow;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.Collections;
import java.util.List;

/**
 * The trigger pop-up: one tab per trigger entry (shown when there are several), and the selected
 * entry's gift group as a store card (GiftPackageHolder) with its description, package arrows and
 * buy button. A tab that is shown counts as seen: its dot is cleared and its group reported as
 * visited.
 */
public class TriggerTabGroupView extends TriggerPopWindow implements OnItemClickListener {

    private final List<WindowIcon> mTabs;
    private final String actionFrom;
    private final TextView[] mTabViews;
    private final MixedAdapter mAdapter;
    private int mSelected = -1;

    /** Rebinds the card's countdown once a second while the window is open. */
    private final Runnable mTimeTask = new Runnable() {
        @Override
        public void run() {
            KGGiftStore.get().getConfig().updateCurrentTime();
            mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount(), "update_time");
            if (!isDetached()) {
                postDelayed(this, 1000);
            }
        }
    };

    /**
     * @param fromShowPopupWindow true when the game asked for the pop-up (showPopupWindow), false
     *                            when an event or the server opened it
     */
    public TriggerTabGroupView(List<WindowIcon> tabs, boolean fromShowPopupWindow) {
        mTabs = tabs;
        actionFrom = fromShowPopupWindow ? "popup" : "trigger";

        // Centred: the tab bar (50 units) above the card (544 units).
        int cardHeight = realSize(544);
        int barHeight = realSize(50);
        RelativeLayout frame = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams frameLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, barHeight + cardHeight);
        frameLp.addRule(CENTER_VERTICAL);
        addView(frame, frameLp);

        RecyclerView cardList = new RecyclerView(getContext());
        cardList.setId(VTools.getId());
        cardList.setItemAnimator(null);
        cardList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        cardList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        RelativeLayout.LayoutParams listLp = new RelativeLayout.LayoutParams(realSize(380), cardHeight);
        listLp.addRule(CENTER_HORIZONTAL);
        listLp.addRule(ALIGN_PARENT_BOTTOM);
        frame.addView(cardList, listLp);
        mAdapter = new MixedAdapter(cardHeight);
        mAdapter.setOnItemClickListener(this);
        cardList.setAdapter(mAdapter);

        // The card's background starts 30 units below its top; the close button sits wholly right of
        // the card, level with that top, clear of the card's "!" button.
        ImageView close = new ImageView(getContext());
        close.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(realSize(42), realSize(34));
        closeLp.addRule(ALIGN_TOP, cardList.getId());
        closeLp.addRule(ALIGN_RIGHT, cardList.getId());
        closeLp.topMargin = realSize(30);
        closeLp.rightMargin = -closeLp.width;
        frame.addView(close, closeLp);
        ImgLoader.load("android_asset://kg-gift-store/sdk__pop_close.png").into(close);
        close.setOnClickListener(v -> closeCurrentWindow());

        LinearLayout tabBar = new LinearLayout(getContext());
        tabBar.setGravity(Gravity.CENTER);
        frame.addView(tabBar, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
        mTabViews = new TextView[tabs.size()];
        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextColor(Color.rgb(244, 236, 213));
            tab.setTypeface(FontHelper.getTypeface());
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(20));
            LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(realSize(150), realSize(46));
            tabLp.leftMargin = tabLp.rightMargin = realSize(4);
            tabBar.addView(tab, tabLp);
            TvUtil.autoFitText(tab, tabs.get(i).iconName, tabLp.width, tabLp.height);
            tab.setOnClickListener(v -> selectTab(index));
            mTabViews[i] = tab;
        }
        tabBar.setVisibility(tabs.size() > 1 ? VISIBLE : GONE);

        // Opens on the first dotted entry (the one the pop-up is for), else on the first.
        int first = 0;
        for (int i = tabs.size() - 1; i >= 0; i--) {
            if (tabs.get(i).dot) {
                first = i;
            }
        }
        selectTab(first);
    }

    private void selectTab(int index) {
        if (index == mSelected) {
            return;
        }
        mSelected = index;
        for (int i = 0; i < mTabViews.length; i++) {
            ImgLoader.load(i == index ? "android_asset://kg-gift-store/sdk__cumulative_tab_selected.png"
                    : "android_asset://kg-gift-store/sdk__cumulative_tab_unselected.png").asDrawable().into(mTabViews[i]);
        }
        WindowIcon tab = mTabs.get(index);
        mAdapter.updateAllData(Collections.singletonList(tab.group));
        mAdapter.notifyDataSetChanged();
        if (tab.dot) {
            tab.dot = false;
            PurchaseFlow.setGroupsVisited(Collections.singletonList(tab.group.groupId));
        }
    }

    @Override
    public void onItemClick(KGHolder holder, View view, int position) {
        if (!(holder instanceof GiftPackageHolder)) {
            return;
        }
        GiftPackageHolder card = (GiftPackageHolder) holder;
        StoreGroup group = mTabs.get(mSelected).group;
        if (view == card.alertIcon) {
            group.enabled = false;
            mAdapter.notifyItemChanged(position, "desc");
        } else if (view == card.descCloseButton) {
            group.enabled = true;
            mAdapter.notifyItemChanged(position, "desc");
        } else if (view == card.leftArrow) {
            if (group.defaultIndex > 0) {
                group.defaultIndex--;
                mAdapter.notifyItemChanged(position);
            }
        } else if (view == card.rightArrow) {
            if (group.defaultIndex < group.giftPackages.size() - 1) {
                group.defaultIndex++;
                mAdapter.notifyItemChanged(position);
            }
        } else if (view == card.buyText) {
            startBuy(new GiftWindowParams()
                    .setWindow(toWindow(mTabs.get(mSelected)))
                    .setChain(group)
                    .setChainIndex(0)
                    .setGiftPkg(group.giftPackages.get(group.defaultIndex))
                    .setGiftPkgIndex(group.defaultIndex)
                    .setActionFrom(actionFrom));
        }
    }

    /** The trigger entry as the page a purchase names: its trigger id is the window id. */
    private static GiftWindow toWindow(WindowIcon tab) {
        GiftWindow window = new DefaultGiftGroup();
        window.windowId = tab.triggerId;
        window.windowKey = "";
        window.title = tab.iconName;
        window.groups = Collections.singletonList(tab.group);
        return window;
    }

    @Override
    protected void onAttached() {
        mTimeTask.run();
    }

    /** An open description is closed, so the entry shows its card when the pop-up opens again. */
    @Override
    protected void onDetached() {
        removeCallbacks(mTimeTask);
        for (WindowIcon tab : mTabs) {
            tab.group.enabled = true;
        }
    }
}
