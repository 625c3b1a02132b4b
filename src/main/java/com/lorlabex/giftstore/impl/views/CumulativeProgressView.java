/*
 * Builds and runs a gift-store activity panel of type pay_progress. It has a countdown bar, a
 * two-tab gift list and a vertical score progress column on the right. initView lays out the fixed
 * view tree once. On attach, updateData restarts the one-second countdown chain and updateUI fills
 * the tabs, the list adapter and the progress column from mTabInfo. The two tabs switch the
 * adapter between groups 0 and 1 of mTabInfo, and selectedIndex records which one is shown. Clicks
 * on list items and on progress rows go to mOnActivityViewClickListener with a group index and a
 * position.
 */
package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.BiReporter;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
import com.lorlabex.giftstore.impl.adapter.CumulativeGiftAdapter;
import com.lorlabex.giftstore.impl.views.cumulative.CumulativePackView;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.ActivityTask;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.ui.BaseGiftView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.List;
import java.util.Set;

/**
 * All data is read from mTabInfo, which updateData replaces. The views built in initView must
 * exist before updateData or updateUI run, because both use them without null checks.
 */
public class CumulativeProgressView extends BaseGiftView {
    /**
     * Left tab, bound to group 0 of mTabInfo.groups; it is a ShadowTextView while the right tab is
     * a plain TextView.
     */
    private ShadowTextView dailyTab;
    private TextView weeklyTab;
    private ImageView tipButton;
    private ScrollView scrollView;
    private RelativeLayout progressContainer;
    /**
     * Shared by both tabs; selectDailyTab and selectWeeklyTab replace its title and data instead
     * of creating a new adapter.
     */
    private CumulativeGiftAdapter adapter;
    private TextView tipView;
    private View hourglassIcon;
    private TextView countdownText;
    /**
     * 0 while the left tab (group 0) is shown and 1 for the right tab (group 1). updateUI reads it
     * to restore the same tab, and list clicks pass it on as the group index.
     */
    private int selectedIndex = 0;
    /**
     * Localised prefix of the countdown text, read once from the current activity's resources when
     * the view is created.
     */
    private String endsLabel = UIUtil.getString(KGTools.getActivity(), "kg_gift_store__optional_event_ends");

    /**
     * Reused by every countdown tick; its length is reset to zero before each rebuild, so no new
     * builder is made each second.
     */
    private StringBuilder timeBuilder;

    public CumulativeProgressView(ActivityInfo activityInfo, String actionFrom, int offsetGiftPkg, float scale) {
        super(activityInfo, actionFrom, offsetGiftPkg, scale);
        setId(VTools.getId());
        // The panel's own size is 970 x 577 in design units, scaled by realSizeSelf, the same size
        // as the root layout that initView adds.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(realSizeSelf(970), realSizeSelf(577));
        setLayoutParams(params);
        timeBuilder = new StringBuilder();
    }

    public CumulativeProgressView(ActivityInfo activityInfo, String actionFrom, int offsetGiftPkg) {
        // Same as the main constructor with a scale of 1.0.
        this(activityInfo, actionFrom, offsetGiftPkg, 1.0f);
    }

    /**
     * Self-rescheduling ticker that posts itself again one second later on the UI thread while
     * refreshCountdown returns true. The chain ends once the panel is detached or the end time has
     * passed. updateData removes any pending post before running it, so only one chain is live.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (!isDetached()) {
                if (refreshCountdown()) {
                    ThreadUtil.runOnUI(this, 1000);
                }
            }
        }
    };

    /**
     * Rewrites the countdown label from mTabInfo.endTime and the config's current time, and
     * returns whether time is left. With a null mTabInfo nothing is touched and false stops the
     * ticker. Example: an end time 65,500 ms ahead gives 65 seconds, since the integer division
     * drops the remainder, and the method returns true. At 999 ms ahead it gives 0 and returns
     * false, which ends the chain.
     */
    private boolean refreshCountdown() {
        ActivityInfo tabInfo = mTabInfo;
        if (tabInfo != null) {
            timeBuilder.setLength(0);
            timeBuilder.append(endsLabel).append(":");
            long now = KGGiftStore.get().getConfig().updateCurrentTime();
            int seconds = (int) ((tabInfo.endTime - now) / 1000L);
            GiftStoreHelper.appendCountdown(timeBuilder, seconds, Integer.MAX_VALUE, true);

            // The hourglass visibility is only changed when it differs from the wanted state, so a
            // steady tick does not set it again each second.
            if (timeBuilder.length() == 0 && hourglassIcon.getVisibility() == VISIBLE) {
                hourglassIcon.setVisibility(INVISIBLE);
            } else if (timeBuilder.length() > 0 && hourglassIcon.getVisibility() != VISIBLE) {
                hourglassIcon.setVisibility(VISIBLE);
            }

            int height = countdownText.getLayoutParams().height;
            // Resetting the paint size to 14 on every tick gives each fit the same starting size,
            // not the size left by the previous fit.
            countdownText.getPaint().setTextSize(realSizeFSelf(14));
            TvUtil.autoFitText(countdownText, timeBuilder.toString(), countdownText.getLayoutParams().width, height);

            // Zero or negative seconds mean the event has ended, so the ticker is not posted
            // again.
            return seconds > 0;
        } else {
            return false;
        }
    }

    @Override
    public String getActivityType() {
        // Fixed activity type key for this panel.
        return "pay_progress";
    }

    @Override
    public int findFirstVisibleItemPosition() {
        // This panel has no scrolling item list of its own to report, so both position queries
        // return 0.
        return 0;
    }

    @Override
    public int findLastVisibleItemPosition() {
        return 0;
    }

    @Override
    public Set<Integer> findVisibleItemIndexSet() {
        // Returns null rather than an empty set, so callers must handle null.
        return null;
    }

    @Override
    protected void initView(int offsetGiftPkg) {
        // Root of the whole layout: 970 x 577 scaled and centred in this view. The time bar and
        // list area are pinned to its left side and the progress column to its right.
        RelativeLayout root = new RelativeLayout(getContext());
        root.setId(VTools.getId());
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(realSizeSelf(970), realSizeSelf(577));
        rootParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(root, rootParams);

        {
            RelativeLayout timeBar = new RelativeLayout(getContext());
            timeBar.setId(VTools.getId());
            // The time bar is 26 units tall and only as wide as its content, so the tip button
            // placed to its right moves with the length of the countdown text.
            RelativeLayout.LayoutParams timeBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, realSizeFSelf(26));
            timeBarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            timeBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            root.addView(timeBar, timeBarParams);

            ImgLoader.load("android_asset://kg-gift-store/sdk__time_bg.png")
                    .asDrawable().into(timeBar);

            // A TextView used only as an image holder; the hourglass drawable is loaded into it as
            // a background, with the shadow asset shown while loading and on error.
            hourglassIcon = new TextView(getContext());
            hourglassIcon.setId(VTools.getId());
            RelativeLayout.LayoutParams hourglassParams = new RelativeLayout.LayoutParams(realSizeSelf(10), realSizeSelf(13));
            hourglassParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            hourglassParams.addRule(RelativeLayout.CENTER_VERTICAL);
            hourglassParams.leftMargin = realSizeSelf(3);
            timeBar.addView(hourglassIcon, hourglassParams);

            ImageRequestBuilder
                    .load(mTabInfo.getPayProgress("time_hourglass"))
                    .placeholder("android_asset://kg-gift-store/sdk__cumulative_shadow.png")
                    .error("android_asset://kg-gift-store/sdk__cumulative_shadow.png")
                    .asDrawable().into(hourglassIcon);

            countdownText = new TextView(getContext());
            countdownText.setId(VTools.getId());
            countdownText.setGravity(Gravity.CENTER);
            countdownText.setSingleLine();
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeSelf(15));
            countdownText.setTextColor(Color.parseColor("#78C83D"));
            RelativeLayout.LayoutParams countdownParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, realSizeFSelf(26));
            // The countdown sits right of the hourglass. This id rule only works because the
            // hourglass got its id from VTools.getId before this line.
            countdownParams.addRule(RelativeLayout.RIGHT_OF, hourglassIcon.getId());
            countdownParams.leftMargin = realSizeSelf(8);
            timeBar.addView(countdownText, countdownParams);

            tipButton = new ImageView(getContext());
            tipButton.setId(VTools.getId());
            tipButton.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams tipButtonParams = new RelativeLayout.LayoutParams(realSizeSelf(24), realSizeSelf(24));
            tipButtonParams.addRule(RelativeLayout.RIGHT_OF, timeBar.getId());
            tipButtonParams.addRule(RelativeLayout.ALIGN_TOP, timeBar.getId());
            tipButtonParams.leftMargin = realSizeSelf(8);
            root.addView(tipButton, tipButtonParams);

            // Opens a hint dialog with the rules title and mTabInfo.detail read as HTML. updateUI
            // hides this button when detail is empty, so the dialog is only reachable when there
            // is text to show.
            tipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GiftHintView hintView = new GiftHintView(KGTools.getActivity())
                            .setTitle(UIUtil.getString(KGTools.getActivity(), "kg_gift_store__cumulative_rules"))
                            .setContent(Html.fromHtml(mTabInfo.detail));
                    KGTools.showKGView(hintView);
                }
            });

            ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_tip_button.png")
                    .asDrawable().into(tipButton);


            // The left-hand list area (836 x 524) sits 6 units below the time bar. It holds the
            // tab strip, the gift list and the tip text.
            RelativeLayout listArea = new RelativeLayout(getContext());
            listArea.setId(VTools.getId());
            RelativeLayout.LayoutParams listAreaParams = new RelativeLayout.LayoutParams(realSizeSelf(836), realSizeSelf(524));
            listAreaParams.addRule(RelativeLayout.BELOW, timeBar.getId());
            listAreaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            listAreaParams.topMargin = realSizeSelf(6);
            root.addView(listArea, listAreaParams);

            {

                ImageView tabStrip = new ImageView(getContext());
                tabStrip.setId(VTools.getId());
                tabStrip.setScaleType(ImageView.ScaleType.FIT_XY);
                // The strip is 312 wide and each tab is 156, so the left tab (ALIGN_LEFT) and the
                // right tab (ALIGN_RIGHT) fill it side by side with no overlap.
                RelativeLayout.LayoutParams tabStripParams = new RelativeLayout.LayoutParams(realSizeSelf(312), realSizeSelf(44));
                tabStripParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                tabStripParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                listArea.addView(tabStrip, tabStripParams);

                dailyTab = new ShadowTextView(getContext());
                dailyTab.setId(VTools.getId());
                dailyTab.setGravity(Gravity.CENTER);
                dailyTab.setPadding(realSizeSelf(5), 0, realSizeSelf(5), 0);
                dailyTab.setTextColor(Color.parseColor("#FFFFFF"));

                dailyTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeSelf(24));
                RelativeLayout.LayoutParams dailyTabParams = new RelativeLayout.LayoutParams(realSizeSelf(156), realSizeSelf(44));
                dailyTabParams.addRule(RelativeLayout.ALIGN_LEFT, tabStrip.getId());
                dailyTabParams.addRule(RelativeLayout.ALIGN_TOP, tabStrip.getId());
                listArea.addView(dailyTab, dailyTabParams);

                // The left tab starts with the selected image and the right tab with the
                // unselected one. This matches selectedIndex's start value of 0; selectDailyTab
                // and selectWeeklyTab load these again on each switch.
                ImageRequestBuilder
                        .load(mTabInfo.getTagTrue())
                        .error("android_asset://kg-gift-store/sdk__cumulative_tab_selected.png")
                        .placeholder("android_asset://kg-gift-store/sdk__cumulative_tab_selected.png")
                        .asDrawable().into(dailyTab);
                dailyTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectDailyTab();
                    }
                });

                weeklyTab = new TextView(getContext());
                weeklyTab.setId(VTools.getId());
                weeklyTab.setPadding(realSizeSelf(5), 0, realSizeSelf(5), 0);
                weeklyTab.setGravity(Gravity.CENTER);
                weeklyTab.setTextColor(Color.parseColor("#FFFFFF"));
                weeklyTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeSelf(24));
                RelativeLayout.LayoutParams weeklyTabParams = new RelativeLayout.LayoutParams(realSizeSelf(156), realSizeSelf(44));
                weeklyTabParams.addRule(RelativeLayout.ALIGN_RIGHT, tabStrip.getId());
                weeklyTabParams.addRule(RelativeLayout.ALIGN_TOP, tabStrip.getId());
                listArea.addView(weeklyTab, weeklyTabParams);

                ImageRequestBuilder
                        .load(mTabInfo.getTagFalse())
                        .error("android_asset://kg-gift-store/sdk__cumulative_tab_unselected.png")
                        .placeholder("android_asset://kg-gift-store/sdk__cumulative_tab_unselected.png")
                        .asDrawable().into(weeklyTab);
                weeklyTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectWeeklyTab();
                    }
                });


                RecyclerView recyclerView = new RecyclerView(getContext());
                // Nested scrolling and item animations are turned off, and the decoration below
                // sets every item offset to zero, so rows sit edge to edge.
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setItemAnimator(null);
                recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        outRect.set(0, 0, 0, 0);
                    }
                });
                adapter = new CumulativeGiftAdapter(mTabInfo, scale);
                adapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(KGHolder holder, View parent, int position) {
                        // A list item click passes the current tab index and the row position. The
                        // same row position therefore points into group 0 or group 1, depending on
                        // the tab that is shown.
                        mOnActivityViewClickListener.onClick(CumulativeProgressView.this, recyclerView, selectedIndex, position);
                    }
                });
                recyclerView.setAdapter(adapter);
                // MATCH_PARENT under the tab strip lets the list take the rest of the 524-unit
                // list area.
                RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                listParams.addRule(RelativeLayout.BELOW, tabStrip.getId());
                listArea.addView(recyclerView, listParams);

            }


            // Right-hand column, 131 x 570, pinned top-right of the root. It scrolls vertically
            // and holds progressContainer, which buildProgressItems clears and fills again on
            // every updateUI.
            scrollView = new ScrollView(getContext());
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setId(VTools.getId());
            RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(realSizeSelf(131), realSizeSelf(570));
            scrollViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            scrollViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            root.addView(scrollView, scrollViewParams);

            ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_box_bg.png")
                    .asDrawable().into(scrollView);

            progressContainer = new RelativeLayout(getContext());
            progressContainer.setId(VTools.getId());
            RelativeLayout.LayoutParams progressContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            scrollView.addView(progressContainer, progressContainerParams);


            // The tip text is placed in the list area's top-right corner, on the same row as the
            // tabs. selectDailyTab and selectWeeklyTab set its text for the active tab.
            tipView = new TextView(getContext());
            tipView.setId(VTools.getId());
            tipView.setGravity(Gravity.CENTER);
            tipView.setTextColor(Color.parseColor("#F0B95B"));
            tipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeSelf(15));
            RelativeLayout.LayoutParams tipViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, realSizeSelf(26));
            tipViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tipViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            tipViewParams.topMargin = realSizeSelf(10);
            listArea.addView(tipView, tipViewParams);

            ImgLoader.load("android_asset://kg-gift-store/sdk__time_bg.png")
                    .asDrawable().into(tipView);

        }


    }

    @Override
    protected void onAttached() {
        // The data is refreshed before the UI, so updateUI works from the latest mTabInfo and the
        // countdown is already running.
        updateData(mTabInfo);
        updateUI();
    }


    /**
     * Rebuilds the progress column from the first task only. The list must not be empty and that
     * task must have at least one package, or the get calls throw. The track, then the fill, then
     * the score label are added first. The fill is added after the track, so it draws above it
     * inside the same 5-unit-wide centred strip.
     */
    private void buildProgressItems(List<ActivityTask> activityTasks) {

        // All old children are removed first, so calling this again from updateUI does not stack a
        // second set of rows.
        progressContainer.removeAllViews();

        // Height of the progress line up to the first package row; each further package adds one
        // row height (140) to it.
        final int minimum_add_height = realSizeSelf(100);

        {
            ImageView track = new ImageView(getContext());
            track.setId(VTools.getId());
            track.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams trackParams = new RelativeLayout.LayoutParams(realSizeSelf(5), RelativeLayout.LayoutParams.MATCH_PARENT);
            trackParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            trackParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            trackParams.topMargin = realSizeSelf(22);
            progressContainer.addView(track, trackParams);

            ImageView fill = new ImageView(getContext());
            fill.setId(VTools.getId());
            fill.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams(realSizeSelf(5), RelativeLayout.LayoutParams.MATCH_PARENT);
            fillParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            fillParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            fillParams.topMargin = realSizeSelf(22);
            progressContainer.addView(fill, fillParams);


            ShadowTextView scoreLabel = new ShadowTextView(getContext());
            scoreLabel.setId(VTools.getId());
            scoreLabel.setSingleLine();
            scoreLabel.setPadding(realSizeSelf(26), 0, realSizeSelf(10), 0);
            scoreLabel.setTypeface(FontHelper.getTypeface());
            scoreLabel.setGravity(Gravity.CENTER);
            scoreLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeSelf(15));
            scoreLabel.setTextColor(Color.parseColor("#FCF4C3"));


            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(realSizeSelf(126), realSizeSelf(29));
            labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            labelParams.topMargin = realSizeSelf(5);


            progressContainer.addView(scoreLabel, labelParams);

            scoreLabel.setKgShader(new LinearGradient(0, 0, 0, realSizeSelf(50), Color.parseColor("#FCF4C3"), Color.parseColor("#EAC58A"), Shader.TileMode.CLAMP));

            ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_progress_top.png")
                    .asDrawable().into(scoreLabel);


            // The label shows the task's total score against the last package's target, e.g.
            // "250/600" for a total of 250 and targets 100, 300, 600.
            ActivityTask activityTask = activityTasks.get(0);
            List<GiftPackage> giftPackages = activityTask.getGiftPackages();
            GiftPackage giftPackage = giftPackages.get(giftPackages.size() - 1);
            TvUtil.autoFitText(scoreLabel, activityTask.totalScore + "/" + giftPackage.targetScore, labelParams.width, labelParams.height);


            CumulativePackView target = null;
            CumulativePackView last = null;

            int reachedCount = 0;
            int current_add_height = realSizeSelf(126);

            int item_margin_top = realSizeSelf(140);

            // Counts the packages whose target the total reaches and adds one row per package. The
            // count is later used for the fill height.
            for (int i = 0, len = giftPackages.size(); i < len; i++) {
                final GiftPackage rowPackage = giftPackages.get(i);

                if (activityTask.totalScore >= rowPackage.targetScore) {
                    ++reachedCount;
                }

                final CumulativePackView view = new CumulativePackView(getContext(), i, rowPackage, activityTask, scale);
                final int pos = i;
                view.setOnClicker(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BiReporter.getInstance().reportPackageClick(mTabInfo.windowKey, rowPackage.targetScore + "", rowPackage.packageId, rowPackage.packageId, rowPackage);
                        mOnActivityViewClickListener.onClick(CumulativeProgressView.this, view, 0, pos);
                    }
                });
                RelativeLayout.LayoutParams rowParams = null;
                int margin = 0;

                // The first row is 126 tall at the top. Each later row i is 140 tall at top 140 *
                // (i - 1) + 126, so row 1 starts at 126 and row 2 at 266, right after the row
                // above.
                if (i == 0) {
                    rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, current_add_height);
                    rowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, item_margin_top);
                    rowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    margin = item_margin_top * (i - 1) + current_add_height;
                }

                rowParams.topMargin = margin;


                progressContainer.addView(view, rowParams);

                // Scroll target: the first package with status 1, or the one before the first with status 0
                if (rowPackage.recStatus == 1) {
                    if (target == null) {
                        target = view;
                    }
                }

                // The target is only set once, so the first match of either rule wins. Example:
                // statuses 2, 2, 0, 1 pick row 1, the row before the first 0. A first row with
                // status 0 picks itself, because last is still null there.
                if (rowPackage.recStatus == 0) {
                    if (target == null) {
                        target = (last != null ? last : view);
                    }
                }

                last = view;
            }

            // The track spans 100 + 140 * (packages - 1) units, e.g. 380 for three packages, which
            // is the same height the fill reaches once every target is met.
            int target_add_height = minimum_add_height + (item_margin_top * (activityTasks.get(0).getGiftPackages().size() - 1));
            trackParams.height = target_add_height;
            track.setLayoutParams(trackParams);

            int total = activityTasks.get(0).getGiftPackages().size() - 1;
            int current_height = minimum_add_height;

            // The fill height interpolates between the last reached threshold and the next one
            if (reachedCount >= activityTasks.get(0).getGiftPackages().size()) {
                // Every target is reached, so the fill is as tall as the track.
                current_height = minimum_add_height + (item_margin_top * total);
            } else if (reachedCount > 0) {
                // The count of reached packages is used as an index, so this only lines up with
                // the rows when targetScore rises with the package order. Example: targets 100,
                // 300, 600 and a total of 200 give a count of 1, prevIndex 0 and fraction =
                // (200 - 100) / (300 - 100) = 0.5, so the height is 100 + 140 * 0.5 = 170.
                int prevIndex = reachedCount - 1;
                int nextIndex = prevIndex + 1;

                GiftPackage prevPackage = activityTasks.get(0).getGiftPackages().get(prevIndex);
                GiftPackage nextPackage = activityTasks.get(0).getGiftPackages().get(nextIndex);
                int score = prevPackage.targetScore;
                int scoreSpan = nextPackage.targetScore - score;
                int current_score = activityTask.totalScore - score;
                float fraction = (float) current_score / (float) scoreSpan;

                float current = item_margin_top * (prevIndex + fraction);

                current_height = (int) (minimum_add_height + current);


            } else {
                // With nothing reached, the fill covers a share of the first 100 units equal to
                // the score's share of the first target. Example: 50 of 200 gives 100 * 0.25 = 25.
                int score = activityTasks.get(0).getGiftPackages().get(reachedCount).targetScore;
                int current_score = activityTask.totalScore;

                float current = minimum_add_height * ((float) current_score / score);
                current_height = (int) current;

            }

            fillParams.height = current_height;
            fill.setLayoutParams(fillParams);


            // The track keeps a plain resource background, while the fill is loaded from an asset
            // through a nine-patch transform.
            track.setBackground(UIUtil.getDrawable(getContext(), "kg_sdk_giftstore__cumulative_progress_bg"));

            ImgLoader.load("android_asset://kg-gift-store/sdk__cumulative_progress_content.png")
                    .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE * scale) {
                        @Override
                        public int[] getDivX(int scaledWidth) {
                            return new int[]{0, scaledWidth};
                        }

                        @Override
                        public int[] getDivY(int scaledHeight) {
                            return new int[]{
                                    scaledHeight / 2,
                                    scaledHeight / 2 + 1
                            };
                        }
                    })
                    .asDrawable().into(fill);

            final CumulativePackView finalTarget = target;
            // The scroll is posted so it runs after the new rows are laid out and getTop holds
            // their real position. With no target row, the column scrolls to the bottom.
            scrollView.post(() -> {
                if (finalTarget != null) {
                    scrollView.scrollTo(0, finalTarget.getTop());
                } else {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }


    }

    @Override
    public void updateData(ActivityInfo info) {
        // The tab info is replaced first so the countdown run below reads the new end time. The
        // pending tick is dropped first, so each refresh keeps a single one-second chain.
        this.mTabInfo = info;
        // Runs the first tick at once on the calling thread, so the label shows the new time
        // before the next one-second post.
        ThreadUtil.UIHandler().removeCallbacks(countdownTask);
        countdownTask.run();

    }

    @Override
    public void updateUI() {
        // Selecting the remembered tab again reloads the adapter and the tab images from the new
        // mTabInfo.
        if (selectedIndex == 0) {
            selectDailyTab();
        } else {
            selectWeeklyTab();
        }

        ViewGroup.LayoutParams dailyParams = dailyTab.getLayoutParams();
        dailyTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeSelf(24f));
        // Each tab title starts from size 24 again before fitting into the tab's fixed 156 x 44
        // box, so an earlier, smaller fit does not carry over.
        TvUtil.autoFitText(dailyTab, mTabInfo.activityTitle, dailyParams.width, dailyParams.height);


        ViewGroup.LayoutParams weeklyParams = weeklyTab.getLayoutParams();
        weeklyTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeSelf(24f));
        TvUtil.autoFitText(weeklyTab, mTabInfo.subtitle, weeklyParams.width, weeklyParams.height);


        // Rebuilds the right-hand column from mTabInfo.tasks each time the UI is refreshed.
        buildProgressItems(mTabInfo.tasks);

        if (TextUtils.isEmpty(mTabInfo.detail)) {
            tipButton.setVisibility(GONE);
        } else {
            tipButton.setVisibility(VISIBLE);
        }

    }

    /**
     * Shows group 0 in the list, brings the left tab to the front and gives it the selected image.
     * Any Throwable is swallowed, so steps done before a failure stay applied. For example, an
     * empty groups list throws on the first line and changes nothing.
     */
    private void selectDailyTab() {
        try {
            StoreGroup group = mTabInfo.groups.get(0);
            // The selection is reported each time the tab is applied, including calls from
            // updateUI that do not come from a user tap.
            BiReporter.getInstance().reportGroupSelected(group.groupId, KGGiftStore.get().getConfig().getCacheKey());
            adapter.setTitle(group.name);
            adapter.updateAllData(group.giftPackages);
            adapter.notifyDataSetChanged();
            dailyTab.bringToFront();
            selectedIndex = 0;

            ImageRequestBuilder
                    .load(mTabInfo.getTagTrue())
                    .error("android_asset://kg-gift-store/sdk__cumulative_tab_selected.png")
                    .placeholder("android_asset://kg-gift-store/sdk__cumulative_tab_selected.png")
                    .asDrawable().into(dailyTab);

            ImageRequestBuilder
                    .load(mTabInfo.getTagFalse())
                    .error("android_asset://kg-gift-store/sdk__cumulative_tab_unselected.png")
                    .placeholder("android_asset://kg-gift-store/sdk__cumulative_tab_unselected.png")
                    .asDrawable().into(weeklyTab);

            tipView.setText(UIUtil.getString(getContext(), "kg_gift_store__cumulative_daily_tip"));
        } catch (Throwable throwable) {
        }
    }

    /**
     * Mirror of selectDailyTab for group 1 and the right tab. With fewer than two groups, get(1)
     * throws, the error is swallowed and the view stays on its current tab with selectedIndex
     * unchanged.
     */
    private void selectWeeklyTab() {
        try {
            StoreGroup group = mTabInfo.groups.get(1);
            BiReporter.getInstance().reportGroupSelected(group.groupId, KGGiftStore.get().getConfig().getCacheKey());
            adapter.setTitle(group.name);
            adapter.updateAllData(group.giftPackages);
            adapter.notifyDataSetChanged();
            weeklyTab.bringToFront();
            selectedIndex = 1;

            // The tag images follow the selection, not the tab: tagTrue always goes to the tab
            // being selected and tagFalse to the other one.
            ImageRequestBuilder
                    .load(mTabInfo.getTagTrue())
                    .error("android_asset://kg-gift-store/sdk__cumulative_tab_selected.png")
                    .placeholder("android_asset://kg-gift-store/sdk__cumulative_tab_selected.png")
                    .asDrawable().into(weeklyTab);

            ImageRequestBuilder
                    .load(mTabInfo.getTagFalse())
                    .error("android_asset://kg-gift-store/sdk__cumulative_tab_unselected.png")
                    .placeholder("android_asset://kg-gift-store/sdk__cumulative_tab_unselected.png")
                    .asDrawable().into(dailyTab);

            tipView.setText(UIUtil.getString(getContext(), "kg_gift_store__cumulative_week_tip"));
        } catch (Throwable throwable) {
        }
    }
}
