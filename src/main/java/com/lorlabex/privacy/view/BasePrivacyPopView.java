package com.lorlabex.privacy.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.privacy.util.ScaleUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.List;

/**
 * The privacy popup's flow: a title, a scrolling message, a list of items that the player ticks
 * or unticks by tapping their box, one or two buttons and a close button. The subclass builds the
 * views in the hooks: the constructor calls initView, createCloseButton, then createBtnView for
 * each button; show calls layoutViews once the texts and the items are set. A button's listener
 * reads the player's ticks from getSelectPrivacyData.
 */
public abstract class BasePrivacyPopView extends KGHintView {

    protected RelativeLayout rl_btns;
    protected ScrollView scrollView;
    protected RelativeLayout.LayoutParams scrollLp;
    protected RecyclerView privacyRv;
    protected List<SelectPrivacyAdapter.SelectPrivacyData> selectPrivacyData;
    private final SelectPrivacyAdapter mAdapter;

    public BasePrivacyPopView() {
        super(KGTools.getActivity());
        // Taps on the backdrop stay in the popup and don't reach the game.
        setClickable(true);
        ScaleUtil.INSTANCE().setScale(currentScale());
        mAdapter = new SelectPrivacyAdapter() {
            @Override
            public SelectPrivacyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return getPrivacyHolder(parent, viewType, this);
            }
        };
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View view, int position) {
                SelectPrivacyAdapter.SelectPrivacyData data = selectPrivacyData.get(position);
                data.setSelectStatus(!data.getSelectStatus());
                mAdapter.notifyItemChanged(position);
            }
        });
        selectPrivacyData = mAdapter.getData();

        initView();
        createCloseButton();
        iv_close.setOnClickListener(choiceListener);
        firstBtn = createBtnView();
        firstBtn.setOnClickListener(choiceListener);
        secondBtn = createBtnView();
        secondBtn.setOnClickListener(choiceListener);
        setFirstBtnBackground(FIRST_BTN_BG);
        setSecondBtnBackground(SECOND_BTN_BG);
        privacyRv.setAdapter(mAdapter);
    }

    /** The items to tick, shown below the message; the player's ticks are set on these objects. */
    public BasePrivacyPopView setSelectPrivacyData(List<SelectPrivacyAdapter.SelectPrivacyData> data) {
        mAdapter.updateAllData(data);
        mAdapter.notifyDataSetChanged();
        return this;
    }

    /** The items, each ticked or not (getSelectStatus). */
    public List<SelectPrivacyAdapter.SelectPrivacyData> getSelectPrivacyData() {
        return selectPrivacyData;
    }

    @Override
    public void show() {
        layoutViews();
        super.show();
    }

    protected abstract int getTitleHeight();

    /** Creates the window with tv_title, tv_message, rl_btns, scrollView, scrollLp and privacyRv. */
    protected abstract void initView();

    /** A row of the item list, bound to its item by the adapter. */
    protected abstract SelectPrivacyAdapter.SelectPrivacyHolder getPrivacyHolder(ViewGroup parent, int viewType, SelectPrivacyAdapter adapter);

    /** A button with its RelativeLayout.LayoutParams; layoutViews places it in rl_btns. */
    protected abstract TextView createBtnView();

    /** Creates and adds iv_close. */
    protected abstract void createCloseButton();

    /**
     * Puts the buttons that have a text into rl_btns, two at its sides or one in its middle, and
     * hides the item list when there are no items.
     */
    protected void layoutViews() {
        rl_btns.removeAllViews();
        boolean both = firstBtn.length() > 0 && secondBtn.length() > 0;
        for (TextView btn : new TextView[]{firstBtn, secondBtn}) {
            if (btn.length() == 0) {
                continue;
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) btn.getLayoutParams());
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(!both ? RelativeLayout.CENTER_HORIZONTAL
                    : btn == firstBtn ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
            rl_btns.addView(btn, lp);
        }
        privacyRv.setVisibility(selectPrivacyData.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
